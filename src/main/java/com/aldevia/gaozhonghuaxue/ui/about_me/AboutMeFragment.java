/*
 * Runs the account tab: a header with the signed-in user's avatar and nick name, plus rows that
 * open settings, coupons, orders, play history and about screens, copy a support contact, open the
 * store page, share a download link and check for upgrades. updateUserInfo draws the header from
 * the login preferences. updateUserInfoFromServer refreshes those preferences on a worker thread
 * through RedApi, then posts MSG_ID_UPDATE_USER_INFO to the handler, which clears the LoadSir
 * loading state and redraws. A login started from the header reports back through
 * mTencentLoginListener, which redraws and then notifies the host activity.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.bugly.beta.Beta;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.utils.ITencentLoginListener;
import com.aldevia.gaozhonghuaxue.widgets.RoundImageView;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AboutMeFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AboutMeFragment extends Fragment {

    /**
     * Implemented by the host activity; onLoginComplete is called after a login started from this
     * fragment succeeds and the header has been redrawn.
     */
    public interface OnFragmentInteractionListener {
        void onLoginComplete();
    }

    /**
     * Holds the fragment weakly and forwards every message to its handleMsg; it is built in the
     * fragment constructor, so it runs on the creating thread's looper.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<AboutMeFragment> reference;

        MyHandler(AboutMeFragment fragment) {
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    private final MyHandler mHandler;
    /**
     * The only message ID; the worker thread posts it when a user-info request ends, whether it
     * succeeded or not.
     */
    private final int MSG_ID_UPDATE_USER_INFO = 0;

    /**
     * One listener serves every clickable row by comparing the clicked view with the stored
     * fields, so a new row must be assigned in onCreateView and also given a branch here.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mLayoutUserInfo) {
                if (getActivity() != null) {
                    MyApplication application = (MyApplication)getActivity().getApplication();
                    String sessionId = application.getRedSessionId();
                    // The detail screen needs both a session in the application and mHadLoggedIn,
                    // which only updateUserInfo sets, after finding a stored avatar URL and nick
                    // name; otherwise the login dialog opens, and its success returns through
                    // mTencentLoginListener.
                    if (sessionId == null || sessionId.isEmpty() || !mHadLoggedIn) {
                        application.showLoginDlg(mTencentLoginListener);
                    } else {
                        Intent intent = new Intent(AboutMeFragment.this.getContext(), UserInfoDetailActivity.class);
                        intent.putExtra("SESSION_ID", sessionId);
                        startActivity(intent);
                    }
                }
            } else if (view == mBtnAppSetting) {
                Intent intent = new Intent(getActivity(), AppSettingActivity.class);
                startActivity(intent);
            } else if (view == mLayoutMyCoupons) {
                startActivity(new Intent(getActivity(), MyCouponsActivity.class));
            } else if (view == mLayoutMyOrders) {
                startActivity(new Intent(getActivity(), MyOrdersActivity.class));
            } else if (view == mLayoutPlayHistory) {
                startActivity(new Intent(getActivity(), PlayHistoryActivity.class));
            } else if (view == mLayoutAbout) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
            } else if (view == mLayoutService) {
                // The support account is copied before the dialog appears, so it stays on the
                // clipboard even if the user cancels or the messaging app cannot be opened.
                ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("客服微信号", "service_account_01"));
                new SweetAlertDialog(getContext(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText("联系客服")
                        .setContentText("客服微信号已复制，请打开微信查找好友添加客服微信开始对话")
                        .setConfirmText(getString(R.string.btn_ok))
                        .setConfirmClickListener(sweetAlertDialog -> {
                            sweetAlertDialog.dismissWithAnimation();
                            try {
                                // Opens the messaging app's launcher activity by explicit
                                // component; when that package is missing, startActivity throws
                                // ActivityNotFoundException and a toast asks the user to install
                                // it.
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setComponent(cmp);
                                startActivity(intent);
                            }
                            catch(ActivityNotFoundException ex)
                            {
                                Toast.makeText(AboutMeFragment.this.getContext(), "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG).show();
                            }
                        })
                        .setCancelText(getString(R.string.btn_cancel))
                        .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                        .show();
            } else if (view == mLayoutRating) {
                // The market: URI needs an app-store app to resolve it; with none installed,
                // startActivity throws and the catch shows a toast instead.
                try {
                    if (getContext() != null)
                    {
                        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "请先安装应用市场", Toast.LENGTH_SHORT).show();
                }
            } else if (view == mLayoutShareApp) {
                if (getActivity() != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The shared text is a download-page address with this app's package name
                    // filled in for %s.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("https://a.app.qq.com/o/simple.jsp?pkgname=%s", getActivity().getPackageName()));
                    startActivity(sendIntent);
                }
            } else if (view == mLayoutCheckUpdate) {
                // Hands the upgrade check to the Bugly Beta module; any result or dialog comes
                // from that library.
                Beta.checkUpgrade(true, false);
            }
        }
    };

    private final ITencentLoginListener mTencentLoginListener = new ITencentLoginListener() {
        @Override
        public void onLoginSuccess() {
            // The view is refreshed from stored preferences before the host is told, so the host
            // sees the updated login state. A fragment detached meanwhile has no host to tell.
            updateUserInfo();
            if (mListener != null) {
                mListener.onLoginComplete();
            }
        }
    };

    /**
     * mCmdExecThread is the worker of the latest user-info request and mCmdHandle the RedApi
     * handle it runs under; the next request uses the pair to interrupt and wait for it.
     */
    private Thread mCmdExecThread;
    /**
     * The header click uses this flag to choose between the login dialog and the detail screen.
     */
    private boolean mHadLoggedIn;
    private int mCmdHandle;

    private LoadService mLoadService;

    private RelativeLayout mLayoutUserInfo;
    private RoundImageView mAvatar;
    private TextView mNickName;
    private ImageView mIconDetailUserInfo;
    private ImageView mBtnAppSetting;
    private LinearLayout mLayoutMyCoupons;
    private LinearLayout mLayoutMyOrders;
    private LinearLayout mLayoutPlayHistory;
    private RelativeLayout mLayoutAbout;
    private RelativeLayout mLayoutService;
    private RelativeLayout mLayoutRating;
    private RelativeLayout mLayoutCheckUpdate;
    private RelativeLayout mLayoutShareApp;

    private OnFragmentInteractionListener mListener;

    public AboutMeFragment() {
        super();
        mHadLoggedIn = false;
        mCmdHandle = 0;
        mHandler = new MyHandler(this);
    }

    /**
     * Runs after the worker posts. The loading cover is removed first, then the header is redrawn
     * from whatever the worker stored, or from the old values if nothing was saved.
     */
    private void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_UPDATE_USER_INFO:
                mLoadService.showSuccess();
                updateUserInfo();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_about_me, container, false);
        mLayoutUserInfo = root.findViewById(R.id.layout_about_fragment_user_info);
        mAvatar = root.findViewById(R.id.iv_about_fragment_avatar);
        mNickName = root.findViewById(R.id.tv_about_fragment_nick_name);
        mIconDetailUserInfo = root.findViewById(R.id.iv_about_fragment_arrow);
        mBtnAppSetting = root.findViewById(R.id.btn_about_me_app_setting);
        mLayoutMyCoupons = root.findViewById(R.id.layout_about_fragment_my_coupons);
        mLayoutMyOrders = root.findViewById(R.id.layout_about_fragment_my_orders);
        mLayoutPlayHistory = root.findViewById(R.id.layout_about_fragment_play_history);
        mLayoutAbout = root.findViewById(R.id.layout_about_fragment_about);
        mLayoutService = root.findViewById(R.id.layout_about_fragment_service);
        mLayoutRating = root.findViewById(R.id.layout_about_fragment_rate);
        mLayoutCheckUpdate = root.findViewById(R.id.layout_about_fragment_check_update);
        mLayoutShareApp = root.findViewById(R.id.layout_about_fragment_share_app);

        mLayoutUserInfo.setOnClickListener(mOnClickListener);
        mBtnAppSetting.setOnClickListener(mOnClickListener);
        mLayoutMyCoupons.setOnClickListener(mOnClickListener);
        mLayoutMyOrders.setOnClickListener(mOnClickListener);
        mLayoutPlayHistory.setOnClickListener(mOnClickListener);
        mLayoutAbout.setOnClickListener(mOnClickListener);
        mLayoutService.setOnClickListener(mOnClickListener);
        mLayoutRating.setOnClickListener(mOnClickListener);
        mLayoutCheckUpdate.setOnClickListener(mOnClickListener);
        mLayoutShareApp.setOnClickListener(mOnClickListener);

        // LoadSir wraps root in its own layout, and that wrapper, not root, is returned below so
        // status views can cover the content. Reload shows the loading view and refetches; the
        // three error callbacks do nothing extra.
        LoadSir loadSir = LoadSir.getDefault();
        mLoadService = loadSir.register(root, new Callback.OnReloadListener() {
            @Override
            public void onReload(View view) {
                mLoadService.showCallback(LoadingCallback.class);
                updateUserInfoFromServer();
            }
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {

        }).setCallBack(SysBusyCallback.class, (context, view) -> {

        }).setCallBack(UnknownErrorCallback.class, (context, view) -> {

        });

        // Each new view starts a fetch, so the header is refreshed from the server whenever the
        // view is recreated.
        updateUserInfoFromServer();
        return mLoadService.getLoadLayout();
    }

    private void updateUserInfoFromServer() {
        // Without an attached activity it returns and leaves the load state unchanged; without a
        // session there is nothing to fetch, so the loading cover is dropped at once.
        if (getActivity() == null)
            return;
        MyApplication application = (MyApplication)getActivity().getApplication();
        String sessionId = application.getRedSessionId();
        if (sessionId == null || sessionId.length() <= 0)
        {
            mLoadService.showSuccess();
            return;
        }

        // One request runs at a time: the previous command is interrupted through its handle and
        // its thread joined, which blocks the calling thread until that worker finishes.
        if (mCmdExecThread != null)
        {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mCmdExecThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A fresh handle per request, stored before the thread starts so a later call can
        // interrupt this one.
        mCmdHandle = RedApi.getInstance().getHandle();
        mCmdExecThread = new Thread(() -> {
            JSONObject cmdJson = new JSONObject();
            try {
                cmdJson.put("cmd", "userInfo");
                cmdJson.put("appId", AppConstants.RED_APP_ID);
                cmdJson.put("sessionId", sessionId);
                // A usable reply has errCode 0 and a cmdResult with avatar, nickName and vipLevel,
                // e.g. {"errCode":0,"cmdResult":{"avatar":"a.png","nickName":"Nick","vipLevel":2}}
                // stores all three. A missing key throws JSONException, which is caught, and
                // nothing is saved.
                String result = RedApi.getInstance().execCommand(mCmdHandle, cmdJson.toString());
                if (result != null) {
                    JSONObject resultJson = new JSONObject(result);
                    int errCode = resultJson.getInt("errCode");
                    if (errCode == 0) {
                        JSONObject cmdResult = resultJson.getJSONObject("cmdResult");
                        String headImgUrl = cmdResult.getString("avatar");
                        String nickName = cmdResult.getString("nickName");
                        int vipLevel = cmdResult.getInt("vipLevel");
                        // Values are saved only when avatar and nick name are both non-empty and
                        // the fragment still has a context; apply() writes in the background.
                        if (!headImgUrl.isEmpty() && !nickName.isEmpty()) {
                            if (getContext() != null)
                            {
                                SharedPreferences preferences = getContext().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, headImgUrl);
                                editor.putString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, nickName);
                                editor.putInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, vipLevel);
                                editor.apply();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent after the try block, so a null reply, a non-zero errCode or a JSON parse error
            // all still post the message that clears the loading cover.
            mHandler.sendEmptyMessage(MSG_ID_UPDATE_USER_INFO);
        });
        mCmdExecThread.start();
    }

    /**
     * Draws the header from the login preferences, not from the server. A stored session with both
     * avatar URL and nick name shows them and marks the user logged in. A session lacking either
     * leaves the header untouched, and no session shows the default avatar and login prompt.
     */
    private void updateUserInfo() {
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, Context.MODE_PRIVATE);
            String sessionId = preferences.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");
            if (!sessionId.isEmpty()) {
                String headUrl = preferences.getString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, "");
                String nickName = preferences.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, "");
                if (!headUrl.isEmpty() && !nickName.isEmpty()) {
                    mHadLoggedIn = true;
                    mNickName.setText(nickName);
                    mIconDetailUserInfo.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(headUrl).into(mAvatar);
                }
            } else {
                mAvatar.setImageResource(R.drawable.default_avatar);
                mNickName.setText(R.string.about_me_login_account);
                mIconDetailUserInfo.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the stored login data each time the fragment starts, so data saved while it was
        // stopped is shown.
        updateUserInfo();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnFragmentInteractionListener fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host reference so the fragment keeps no activity after detach.
        mListener = null;
    }

}
