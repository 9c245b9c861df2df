/*
 * Runs the launch screen. It goes full screen and, when ads are enabled and the stored agreement
 * flag is false, fetches a splash ad into the container layout; otherwise it schedules a move on
 * after 500 ms. Every path, ad callbacks and fallback alike, posts a message to the one shared
 * handler, and handleMsg then closes this screen and opens MainActivity.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.utils.StatusBarUtil;

import java.lang.ref.WeakReference;

/**
 * 开屏Activity
 */
public class SplashActivity extends Activity {

    /**
     * Holds the activity weakly so a delayed message waiting in the queue does not keep a
     * destroyed splash alive; if the activity was collected, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SplashActivity> reference;

        MyHandler(SplashActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

    /**
     * Both message IDs end the same way: the splash is finished and MainActivity started, with
     * overridePendingTransition(0, 0) turning off the switch animation.
     */
    public void handleMsg(Message msg)
    {
        switch(msg.what)
        {
            case MSG_ID_SPLASH_TIMEOUT:
            case MSG_ID_START_MAIN_ACTIVITY:
                finish();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    private final MyHandler mHandler;

    private final int MSG_ID_SPLASH_TIMEOUT = 0;
    private final int MSG_ID_START_MAIN_ACTIVITY = 1;

    /** 最长显示开屏的时间 */
    private final int SPLASH_MAX_TIME_MS = 5 * 1000;
    private final int SPLASH_PREF_TIME_MS = 1 * 1000;

    private LinearLayout mLayoutAdContainer;

    /**
     * The handler is built here, on the thread that constructs the activity, so its messages run
     * on that thread's looper.
     */
    public SplashActivity()
    {
        super();
        mHandler = new MyHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        StatusBarUtil.setTransparentForImageView(this, null);
        mLayoutAdContainer = findViewById(R.id.layout_splash_ad_container);

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The flag defaults to true, so on a first run with nothing stored no ad is requested and
        // the 500 ms fallback below is taken.
        SharedPreferences preferences = getSharedPreferences("APP_SETTING", MODE_PRIVATE);
        boolean needShowAgreement = preferences.getBoolean("NEED_SHOW_AGREEMENT", true);
        if (AppConstants.ENABLE_AD && !needShowAgreement) {
            // mHasGDTInited is a static flag on MyApplication, so the ad SDK is initialised once
            // per process however often the splash opens.
            if (!MyApplication.mHasGDTInited)
            {
                GDTAdSdk.init(getApplicationContext(), AppConstants.GDT_APP_ID);
                MyApplication.mHasGDTInited = true;
            }
            SplashAD splashAD = new SplashAD(this, AppConstants.GDT_SPLASH_ID, new SplashADListener() {
                @Override
                public void onADDismissed() {
                    // Closing the ad moves on at once; a failed load (onNoAD) waits 500 ms first.
                    mHandler.sendEmptyMessageDelayed(MSG_ID_START_MAIN_ACTIVITY, 0);
                }

                @Override
                public void onNoAD(AdError adError) {
                    mHandler.sendEmptyMessageDelayed(MSG_ID_START_MAIN_ACTIVITY, 500);
                }

                @Override
                public void onADPresent() {

                }

                @Override
                public void onADClicked() {

                }

                @Override
                public void onADTick(long l) {

                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADLoaded(long l) {
                }
            });
            splashAD.fetchAndShowIn(mLayoutAdContainer);
        }
        else
            mHandler.sendEmptyMessageDelayed(MSG_ID_SPLASH_TIMEOUT, 500);
    }

    @Override
    protected void onDestroy() {
        // A screen that is gone opens no main screen; a new splash sends its own message.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true swallows these keys, so Back cannot close the splash before a message
        // opens the main screen.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
