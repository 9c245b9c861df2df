// Stand-in for LoadSir's Callback (LoadSir is not served by any registry here): one page of a load
// layout (loading, error, ...). A subclass gives the page's layout from onCreateView(); the
// instance given to LoadSir is only a prototype, each LoadService inflates its own page from it.
package com.kingja.loadsir.callback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class Callback {

    /**
     * @return the layout id of this callback's page
     */
    protected abstract int onCreateView();

    /**
     * Inflates a new page of this callback for the given load layout.
     */
    public final View createPage(ViewGroup loadLayout) {
        return LayoutInflater.from(loadLayout.getContext()).inflate(onCreateView(), loadLayout, false);
    }

    public interface OnReloadListener {
        void onReload(View v);
    }
}
