/*
 * Sets up the process at start: the LoadSir page states, the saved day or night theme, the QQ,
 * WeChat and Bugly SDKs, and a lifecycle hook that keeps the last resumed activity. showLoginDlg
 * shows a sign-in dialog over that activity and remembers the caller's listener. A QQ sign-in
 * comes back through mQQLoginListener. It runs execLoginCommand on a new thread, which turns the
 * QQ token into a server session saved in LOGIN_INFO. The result then returns to the main thread
 * through mHandler, which calls the listener or shows a failure toast. For WeChat, the code here
 * goes only as far as sending the auth request.
 */
package com.aldevia.gaozhonghuaxue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.danikula.videocache.HttpProxyCacheServer;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.bugly.Bugly;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.aldevia.gaozhonghuaxue.utils.ITencentLoginListener;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    // 广点通SDK只初始化一次
    public static boolean mHasGDTInited = false;

    /**
     * Made on first call by getHttpProxy, then shared for the life of the process.
     */
    private static HttpProxyCacheServer mHttpProxy;

    /**
     * Message codes that mHandler switches on; any other code is consumed and ignored.
     */
    private static final int MSG_ID_QQ_LOGIN_SUCCESS = 0;
    private static final int MSG_ID_QQ_LOGIN_FAIL = 1;

    private Tencent mTencent;
    private IWXAPI mWxApi;
    private Activity mResumedActivity;
    private ITencentLoginListener mLoginListener;

    /**
     * Runs on the main thread; reached from the QQ login worker when the login command is done.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case MSG_ID_QQ_LOGIN_SUCCESS:
                // Null until showLoginDlg has stored a listener; in that case a successful login
                // is still saved, but nobody is told.
                if (mLoginListener != null) {
                    mLoginListener.onLoginSuccess();
                }
                break;
            case MSG_ID_QQ_LOGIN_FAIL:
                Toast.makeText(this, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Returning true marks every message as handled, so the Handler does no further handling
        // of it.
        return true;
    });

    /**
     * QQ登录回调。The activities hand their results to it through Tencent.onActivityResultData.
     */
    public IUiListener mQQLoginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // The cast assumes the QQ SDK hands back a JSONObject. optString gives "" for a
            // missing openid or token, and that "" is then sent as is.
            JSONObject jsonObject = (JSONObject) response;
            String openId = jsonObject.optString("openid");
            String accessToken = jsonObject.optString("access_token");
            // execLoginCommand blocks, so it runs on a new thread. The outcome comes back through
            // mHandler because the listener and the toast must run on the main thread.
            new Thread(() -> {
                JSONObject cmdJson = new JSONObject();
                boolean success = false;
                try {
                    cmdJson.put("cmd", "qqLogin");
                    cmdJson.put("appId", AppConstants.RED_APP_ID);
                    cmdJson.put("openid", openId);
                    cmdJson.put("access_token", accessToken);
                    // A JSONException, including one thrown inside execLoginCommand for a
                    // malformed or incomplete answer, leaves success false and so ends in the
                    // failure toast.
                    success = execLoginCommand(MyApplication.this, cmdJson);
                } catch (JSONException e) {
                    Log.e("xiao", "qq login fail:" + e.getMessage());
                }
                mHandler.sendEmptyMessage(success ? MSG_ID_QQ_LOGIN_SUCCESS : MSG_ID_QQ_LOGIN_FAIL);
            }).start();
        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(MyApplication.this, "QQ登录失败：" + uiError.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(MyApplication.this, "已取消QQ登录", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers the four page states once for the whole process; a page registered with
        // LoadSir starts in LoadingCallback until it is switched to another state.
        LoadSir.beginBuilder()
                .addCallback(new LoadingCallback())
                .addCallback(new NetworkErrorCallback())
                .addCallback(new SysBusyCallback())
                .addCallback(new UnknownErrorCallback())
                .setDefaultCallback(LoadingCallback.class)
                .commit();

        // Same mapping as the settings screen: 0 follows the system, 1 is day, 2 is night.
        int themeMode = getSharedPreferences("APP_SETTINGS", MODE_PRIVATE).getInt("THEME", 0);
        if (themeMode == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (themeMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        // showLoginDlg uses these QQ and WeChat objects, so it works only after onCreate has run.
        // Registering the WeChat id lets sendReq reach the WeChat app.
        mTencent = Tencent.createInstance(AppConstants.QQ_APP_ID, this);
        mWxApi = WXAPIFactory.createWXAPI(this, AppConstants.WEAPP_ID, true);
        mWxApi.registerApp(AppConstants.WEAPP_ID);
        Bugly.init(getApplicationContext(), AppConstants.BUGLY_APP_ID, false);

        // The login dialog is shown over the activity in front.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mResumedActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The field is cleared only when the destroyed activity is the stored one, so
                // finishing a background activity does not lose the front one.
                if (mResumedActivity == activity) {
                    mResumedActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * The process's one video cache proxy, created on first use.
     */
    public static HttpProxyCacheServer getHttpProxy(Context context) {
        // Only the application context is kept, so the proxy does not hold on to whichever
        // activity asked first.
        if (mHttpProxy == null) {
            mHttpProxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return mHttpProxy;
    }

    public String getRedSessionId() {
        SharedPreferences sp = getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, MODE_PRIVATE);
        return sp.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");
    }

    /**
     * Sends a login command (qqLogin or wechatLogin) and, when it succeeds, stores the session and
     * profile it answers. Blocks, so it is called on a worker thread.
     */
    public static boolean execLoginCommand(Context context, JSONObject cmdJson) throws JSONException {
        // A null answer or a nonzero errCode returns false. A missing errCode or cmdResult field
        // throws before apply. In every such case the saved session stays as it was.
        String result = RedApi.getInstance().execCommand(RedApi.getInstance().getHandle(), cmdJson.toString());
        if (result == null) {
            return false;
        }
        JSONObject resultJson = new JSONObject(result);
        if (resultJson.getInt("errCode") != 0) {
            return false;
        }
        // Example:
        // {"errCode":0,"cmdResult":{"sessionId":"s1","nickName":"n","avatar":"u","vipLevel":1}}
        // stores those four values under the LOGIN_INFO keys and returns true.
        JSONObject cmdResult = resultJson.getJSONObject("cmdResult");
        SharedPreferences.Editor editor = context.getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, cmdResult.getString("sessionId"));
        editor.putString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, cmdResult.getString("nickName"));
        editor.putString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, cmdResult.getString("avatar"));
        editor.putInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, cmdResult.getInt("vipLevel"));
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values, so getRedSessionId sees them at once.
        editor.apply();
        return true;
    }

    /**
     * Offers QQ and WeChat sign-in over the activity in front. A QQ login ends in the listener's
     * onLoginSuccess; a WeChat login ends in the ACTION_ID_WECHAT_LOGIN_SUCCESS broadcast.
     */
    public void showLoginDlg(ITencentLoginListener listener) {
        // This is the most recently resumed activity that has not been destroyed, so it can be one
        // that is paused or stopped, as when the app is in the background.
        Activity activity = mResumedActivity;
        if (activity == null) {
            Log.e("xiao", "No activity to show the login dialog on");
            return;
        }
        // Each call replaces the previous listener, so only the latest caller hears of a QQ
        // success; when there is no activity, nothing is stored.
        mLoginListener = listener;

        @SuppressLint("InflateParams") View dlgLayout = LayoutInflater.from(activity).inflate(R.layout.layout_login_dlg, null);
        AlertDialog dlg = new AlertDialog.Builder(activity).setView(dlgLayout).create();
        dlgLayout.findViewById(R.id.btn_login_dlg_qq).setOnClickListener(view -> {
            dlg.dismiss();
            // The dialog is closed before the QQ sign-in starts, so it does not stay open behind
            // it.
            mTencent.login(activity, "all", mQQLoginListener);
        });
        dlgLayout.findViewById(R.id.btn_login_dlg_wechat).setOnClickListener(view -> {
            dlg.dismiss();
            // Without WeChat installed, no request is sent and only a toast is shown; the dialog
            // is already closed by then.
            if (!mWxApi.isWXAppInstalled()) {
                Toast.makeText(this, "您还没有安装微信，请先安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            // snsapi_userinfo asks for the user's profile, and the WeChat answer echoes back the
            // fixed state string.
            req.scope = "snsapi_userinfo";
            req.state = "gaozhonghuaxue_login";
            mWxApi.sendReq(req);
        });
        dlg.show();
    }
}
