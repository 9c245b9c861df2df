package com.aldevia.gaozhonghuaxue.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Makes the status bar transparent with the content drawn under it.
 */
public class StatusBarUtil {

    /**
     * A non-null view is moved down by the status bar's height, so it is not covered.
     */
    public static void setTransparentForImageView(Activity activity, View needOffsetView) {
        Window window = activity.getWindow();
        // While FLAG_TRANSLUCENT_STATUS is set, the colour below has no effect.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the window paint the bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        // The flags are ORed so earlier flags stay. LAYOUT_FULLSCREEN draws the content under the
        // bar, and LAYOUT_STABLE keeps the insets steady.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The view's layout params must be MarginLayoutParams, or the cast throws. The height is
        // added each call, so calling twice on one view offsets it twice.
        if (needOffsetView != null) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) needOffsetView.getLayoutParams();
            layoutParams.topMargin += getStatusBarHeight(activity);
            needOffsetView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The same for an activity whose fragments draw their own tops.
     */
    public static void setTransparentForImageViewInFragment(Activity activity, View needOffsetView) {
        // Behaves exactly like setTransparentForImageView.
        setTransparentForImageView(activity, needOffsetView);
    }

    private static int getStatusBarHeight(Activity activity) {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A missing platform dimen gives 0, and the view is then not moved.
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }
}
