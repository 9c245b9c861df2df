/*
 * Draws a cached view once: cacheView stores it and requests a redraw, and onDraw paints it onto
 * this view's canvas.
 */
package com.aldevia.gaozhonghuaxue.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * 上一页
 */
class PreviousPageView extends View {

    private View mView;

    public PreviousPageView(Context context) {
        super(context);
    }

    public void cacheView(final View view) {
        mView = view;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mView != null) {
            mView.draw(canvas);
            // Dropping the reference makes later redraws paint nothing until cacheView is called
            // again.
            mView = null;
        }
    }
}
