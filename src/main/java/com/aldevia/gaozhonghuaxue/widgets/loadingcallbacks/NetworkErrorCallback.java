/*
 * Network-error state for LoadSir: onCreateView gives the library the layout it inflates for this
 * state.
 */
package com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks;

import com.kingja.loadsir.callback.Callback;

import com.aldevia.gaozhonghuaxue.R;

/**
 * LoadSir page: 网络错误.
 */
public class NetworkErrorCallback extends Callback {
    @Override
    protected int onCreateView() {
        return R.layout.layout_loading_network_error;
    }
}
