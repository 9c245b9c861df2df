// Stand-in for the QQ open SDK (not served by any registry here): signs in the one local QQ
// account of this machine. login answers onComplete directly (posted on the main looper) with the
// account's openid (system property "tauth.openid", default "QQ-LOCAL-0001"), a fresh random
// access token and its lifetime, so there is no QQ activity and no activity result to handle.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class Tencent {
    private static final long TOKEN_EXPIRES_IN = 7776000; // 90 days, in seconds

    private final SecureRandom mRandom = new SecureRandom();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            JSONObject response = new JSONObject();
            response.put("openid", System.getProperty("tauth.openid", "QQ-LOCAL-0001"));
            response.put("access_token", newToken());
            response.put("expires_in", TOKEN_EXPIRES_IN);
            handler.post(() -> listener.onComplete(response));
        } catch (JSONException e) {
            handler.post(() -> listener.onError(new UiError(-1, e.getMessage(), null)));
        }
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
