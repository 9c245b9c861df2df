// Stand-in for the GDT ad SDK (not served by any registry here): serves no ad, so there is
// nothing to set up.
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {

    public static void init(Context context, String appId) {
    }
}
