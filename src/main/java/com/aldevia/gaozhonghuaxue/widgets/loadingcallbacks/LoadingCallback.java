/*
 * Loading state for LoadSir: onCreateView gives the library the layout it inflates while content
 * loads.
 */
package com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks;

import com.kingja.loadsir.callback.Callback;

import com.aldevia.gaozhonghuaxue.R;

/**
 * LoadSir page: 加载中.
 */
public class LoadingCallback extends Callback {
    @Override
    protected int onCreateView() {
        return R.layout.layout_loading_callback;
    }
}
