package com.aldevia.gaozhonghuaxue.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.R;

/**
 * 播放倍速选择: one row per speed; a tap hands the speed to the listener and closes the popup.
 */
public class VideoSpeedPopup extends PopupWindow {
    /**
     * The rows appear in this order, slowest first. A tap passes the tapped value unchanged.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private SpeedChangeListener mSpeedChangeListener;

    public interface SpeedChangeListener {
        void onSpeedChange(float speed);
    }

    public VideoSpeedPopup(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because a PopupWindow gives none. The root's layout_ sizes are
        // therefore ignored, and the popup's own width and height set below apply.
        @SuppressLint("InflateParams") LinearLayout layout =
                (LinearLayout) inflater.inflate(R.layout.layout_video_speed_popup, null);
        for (float speed : SPEEDS) {
            TextView row = (TextView) inflater.inflate(R.layout.layout_video_speed_popup_item, layout, false);
            // Float.toString gives "0.5", "0.75", "1.0", ... so the rows read "0.5X" to "2.0X".
            row.setText(speed + "X");
            // Each lambda captures its own loop value, so every row reports its own speed.
            row.setOnClickListener(v -> {
                if (mSpeedChangeListener != null) {
                    mSpeedChangeListener.onSpeedChange(speed);
                }
                // The popup closes even when no listener is set.
                dismiss();
            });
            layout.addView(row);
        }

        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a background, so a touch outside dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setSpeedChangeListener(SpeedChangeListener listener) {
        // Null is allowed. Taps then only close the popup.
        mSpeedChangeListener = listener;
    }
}
