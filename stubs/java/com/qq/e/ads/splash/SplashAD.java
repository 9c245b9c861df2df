// Stand-in for the GDT ad SDK (not served by any registry here): serves no ad. A fetch answers
// onNoAD on the main looper, as the real SDK does when it has no ad, and the container stays empty.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private final SplashADListener mListener;

    /**
     * Ignores posId, which the GDT SDK fetches by.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener) {
        mListener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        new Handler(Looper.getMainLooper()).post(
                () -> mListener.onNoAD(new AdError(5004, "no ad: this stand-in serves no ads")));
    }
}
