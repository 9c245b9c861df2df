/*
 * Unknown-error state for LoadSir: onCreateView gives the library the layout it inflates for this
 * state.
 */
package com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks;

import com.kingja.loadsir.callback.Callback;

import com.aldevia.gaozhonghuaxue.R;

/**
 * LoadSir page: 未知错误.
 */
public class UnknownErrorCallback extends Callback {
    @Override
    protected int onCreateView() {
        return R.layout.layout_loading_unknown_error;
    }
}
