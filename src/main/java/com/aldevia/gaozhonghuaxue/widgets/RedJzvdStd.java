/*
 * Adds a playback-speed button and a start guard to the JzvdStd player. init hooks up the speed
 * label's clicks. onClick blocks the start button when there is no current URL and reports this
 * through the listener. It also opens a speed popup, whose choice updates the label and the media
 * interface. All other clicks go to the base player.
 */
package com.aldevia.gaozhonghuaxue.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.aldevia.gaozhonghuaxue.R;

import java.util.Locale;

public class RedJzvdStd extends JzvdStd {
    private TextView tvSpeed;
    private Context mContext;
    private VideoSpeedPopup videoSpeedPopup;
    private RedJzvdStdListener mListener;

    public RedJzvdStd(Context context) {
        super(context);
        mContext = context;
    }

    public RedJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setListener(RedJzvdStdListener listener) {
        mListener = listener;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        mContext = context;
        // tv_speed must exist in the layout from getLayoutId, or setting the click listener fails
        // with a NullPointerException.
        tvSpeed = findViewById(R.id.tv_speed);
        tvSpeed.setOnClickListener(this);
    }

    public void dismissSpeedPop() {
        if (videoSpeedPopup != null) {
            videoSpeedPopup.dismiss();
        }
    }

    private void speedChange(float speed) {
        if (speed == 1f) {
            tvSpeed.setText("倍速");
        } else {
            // For example, 1.5 shows as "1.5X", while exactly 1.0 shows the plain label instead.
            tvSpeed.setText(String.format(Locale.getDefault(), "%.1fX", speed));
        }
        mediaInterface.setSpeed(speed);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.start) {
            // Without a usable URL the base start handling is skipped, and with no listener set
            // the tap does nothing.
            if (jzDataSource == null || jzDataSource.urlsMap.isEmpty() || jzDataSource.getCurrentUrl() == null) {
                if (mListener != null) {
                    mListener.onStartPlayErrorUrlEmpty();
                }
            } else {
                super.onClick(v);
            }
        } else if (i == R.id.tv_speed) {
            // The popup is created on the first tap and reused afterwards, keeping its speed
            // listener.
            if (videoSpeedPopup == null) {
                videoSpeedPopup = new VideoSpeedPopup(mContext);
                videoSpeedPopup.setSpeedChangeListener(speed -> speedChange(speed));
            }
            videoSpeedPopup.showAtLocation(v, Gravity.START | Gravity.TOP, (int) v.getX(), (int) v.getY());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_red_jzvd;
    }

    public interface RedJzvdStdListener {
        void onStartPlayErrorUrlEmpty();
    }
}
