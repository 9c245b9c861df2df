/*
 * Decides whether ads are shown. A stored VIP level at or above AppConstants.VIP_LEVEL_VIP turns
 * them off; otherwise the app-wide AppConstants.ENABLE_AD flag decides.
 */
package com.aldevia.gaozhonghuaxue.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldevia.gaozhonghuaxue.AppConstants;

public class AdManager {
    public static boolean enableAd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, Context.MODE_PRIVATE);

        // Without a stored login record this reads as level 0, which counts as non-VIP.
        int vipLevel = sharedPreferences.getInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, 0);
        if (vipLevel >= AppConstants.VIP_LEVEL_VIP) {
            return false;
        }

        return AppConstants.ENABLE_AD;
    }
}
