// Stand-in for LoadSir's LoadService (LoadSir is not served by any registry here): a FrameLayout
// takes the place of the registered content and holds it; a callback's page is inflated into it
// the first time it is shown and then shown in place of the content (content INVISIBLE, still laid
// out, so that a pager in it still creates its pages). A tap on a page other than the default callback's (the
// loading page) calls the reload listener.
package com.kingja.loadsir.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadService {
    private final FrameLayout mLoadLayout;
    private final View mContent;
    private final Class<? extends Callback> mDefaultCallback;
    private final Callback.OnReloadListener mOnReloadListener;
    private final Map<Class<? extends Callback>, Callback> mCallbacks = new HashMap<>();
    private final Map<Class<? extends Callback>, View> mPages = new HashMap<>();
    private final Map<Class<? extends Callback>, Transport> mTransports = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    LoadService(Object target, List<Callback> callbacks, Class<? extends Callback> defaultCallback,
                Callback.OnReloadListener onReloadListener) {
        if (target instanceof Activity) {
            ViewGroup contentParent = ((Activity) target).findViewById(android.R.id.content);
            mContent = contentParent.getChildAt(0);
        } else if (target instanceof View) {
            mContent = (View) target;
        } else {
            throw new IllegalArgumentException("LoadSir registers an Activity or a View, not " + target);
        }
        for (Callback callback : callbacks) {
            mCallbacks.put(callback.getClass(), callback);
        }
        mDefaultCallback = defaultCallback;
        mOnReloadListener = onReloadListener;

        // The load layout takes the content's place; a content without parent (a fragment's
        // view) is only wrapped, and the caller puts the load layout where it wants.
        mLoadLayout = new FrameLayout(mContent.getContext());
        ViewGroup parent = (ViewGroup) mContent.getParent();
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        if (parent != null) {
            int index = parent.indexOfChild(mContent);
            parent.removeViewAt(index);
            parent.addView(mLoadLayout, index, lp);
        } else if (lp != null) {
            mLoadLayout.setLayoutParams(lp);
        }
        mLoadLayout.addView(mContent, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (mDefaultCallback != null) {
            show(mDefaultCallback);
        }
    }

    /**
     * Stores the transport of a callback; it is given that callback's page when the page is
     * created, or at once if the page exists already.
     */
    public LoadService setCallBack(Class<? extends Callback> callback, Transport transport) {
        mTransports.put(callback, transport);
        View page = mPages.get(callback);
        if (page != null) {
            transport.order(mLoadLayout.getContext(), page);
        }
        return this;
    }

    public void showCallback(Class<? extends Callback> callback) {
        runOnMainThread(() -> show(callback));
    }

    /**
     * Shows the content again; returns this service, as a register chain may end with it.
     */
    public LoadService showSuccess() {
        runOnMainThread(() -> show(null));
        return this;
    }

    public FrameLayout getLoadLayout() {
        return mLoadLayout;
    }

    /**
     * Shows the page of the given callback, or the content when it is null.
     */
    private void show(Class<? extends Callback> callback) {
        View shown = callback == null ? null : getPage(callback);
        mContent.setVisibility(shown == null ? View.VISIBLE : View.INVISIBLE);
        for (View page : mPages.values()) {
            page.setVisibility(page == shown ? View.VISIBLE : View.GONE);
        }
    }

    private View getPage(Class<? extends Callback> callback) {
        View page = mPages.get(callback);
        if (page != null) {
            return page;
        }
        Callback prototype = mCallbacks.get(callback);
        if (prototype == null) {
            throw new IllegalArgumentException(callback.getName() + " was not added to LoadSir");
        }
        page = prototype.createPage(mLoadLayout);
        // Only error pages are retry pages; the default (loading) page does not reload.
        if (!callback.equals(mDefaultCallback)) {
            page.setOnClickListener(v -> {
                if (mOnReloadListener != null) {
                    mOnReloadListener.onReload(v);
                }
            });
        }
        mLoadLayout.addView(page);
        mPages.put(callback, page);
        Transport transport = mTransports.get(callback);
        if (transport != null) {
            transport.order(mLoadLayout.getContext(), page);
        }
        return page;
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
