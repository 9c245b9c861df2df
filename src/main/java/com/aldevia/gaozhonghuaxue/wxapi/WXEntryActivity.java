/*
 * Handles the sign-in answer in two stages: onResp checks it and starts a worker thread that sends
 * the login command, and the thread reports back through a main-looper handler, which broadcasts
 * on success and closes the screen.
 */
package com.aldevia.gaozhonghuaxue.wxapi;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录回调: WeChat starts it with the sign-in answer. The code is exchanged for a session by
 * the wechatLogin command; on success the login broadcast goes out. It always closes itself.
 */
public class WXEntryActivity extends WXCallbackActivity {
    private static final int MSG_ID_LOGIN_SUCCESS = 0;
    private static final int MSG_ID_LOGIN_FAIL = 1;

    /**
     * Bound to the main looper, so the broadcast and finish() run on the UI thread even though the
     * worker posts; both message ids end in finish().
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == MSG_ID_LOGIN_SUCCESS) {
            sendBroadcast(new Intent(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS));
        }
        finish();
        return true;
    });

    @Override
    public void onResp(BaseResp resp) {
        // An answer that is not a sign-in, carries any error code or has no code closes the screen
        // at once with nothing sent.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK
                || ((SendAuth.Resp) resp).code == null) {
            finish();
            return;
        }

        String code = ((SendAuth.Resp) resp).code;
        // The login command runs off the main thread; if building the JSON throws, success stays
        // false and the fail message is still posted, so the screen always closes.
        new Thread(() -> {
            JSONObject cmdJson = new JSONObject();
            boolean success = false;
            try {
                cmdJson.put("cmd", "wechatLogin");
                cmdJson.put("appId", AppConstants.RED_APP_ID);
                cmdJson.put("code", code);
                success = MyApplication.execLoginCommand(this, cmdJson);
            } catch (JSONException e) {
                Log.e("xiao", "wechat login fail:" + e.getMessage());
            }
            mHandler.sendEmptyMessage(success ? MSG_ID_LOGIN_SUCCESS : MSG_ID_LOGIN_FAIL);
        }).start();
    }
}
