/*
 * A ViewPager that turns down every touch, so its pages change only when code picks them.
 */
package com.aldevia.gaozhonghuaxue.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

//不能滑动切换的ViewPager，页面只通过setCurrentItem切换
public class ViewPagerUnSlideable extends ViewPager {
    public ViewPagerUnSlideable(Context context) {
        super(context);
    }

    public ViewPagerUnSlideable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false refuses each touch, so no swipe ever starts.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting leaves each touch to the child views, which still get their own
        // clicks.
        return false;
    }
}
