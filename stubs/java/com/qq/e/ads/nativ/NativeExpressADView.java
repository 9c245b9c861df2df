// Stand-in for the GDT ad SDK (not served by any registry here): serves no ad. The native ad view
// is an empty FrameLayout with nothing to render or free.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }

    public void destroy() {
    }
}
