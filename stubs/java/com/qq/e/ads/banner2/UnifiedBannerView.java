// Stand-in for the GDT ad SDK (not served by any registry here): serves no ad. The banner is an
// empty FrameLayout; a load answers onNoAD on the main looper, as the real SDK does when it has
// no ad, so the banner containers stay as they are.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        this(activity, null, posId, listener);
    }

    /**
     * Ignores appId and posId, which the GDT SDK uses to choose what to load.
     */
    public UnifiedBannerView(Activity activity, String appId, String posId,
                             UnifiedBannerADListener listener) {
        super(activity);
        mListener = listener;
    }

    public void loadAD() {
        mHandler.post(() -> mListener.onNoAD(new AdError(5004, "no ad: this stand-in serves no ads")));
    }

    /** Releases the banner: an answer still pending reaches no listener. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
