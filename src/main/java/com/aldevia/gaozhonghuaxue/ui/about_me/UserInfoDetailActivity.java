/*
 * Shows the signed-in user's nickname and membership level and offers two buttons, logout and
 * account unregistration, both of which send a "logout" command through RedApi. Each request runs
 * on its own background thread, which turns the JSON reply into one of five message ids and posts
 * it to mHandler. The handler hands each message to handleMsg on the UI thread, where the progress
 * dialog is closed. On success, the stored login info is cleared, a logout broadcast is sent and
 * the activity finishes; on failure, a Snackbar is shown. The worker threads and the UI share
 * mCmdHandle and mIsLogoutCommandInterrupted.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.redsdk.RedApi;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lets a signed-in user view their profile and end their session or remove their
 * account.
 */
public class UserInfoDetailActivity extends SwipeBackBaseActivity{

    private LinearLayout mLayoutRoot;
    /**
     * Taken from the launching Intent and sent in both requests; the profile display instead
     * depends on the session id stored in preferences.
     */
    private String mSessionId;
    private ProgressDialog mProgressDialog;
    private TextView mNickName;
    private TextView mVipLevel ;
    private Button mBtnLogout;
    private Button mBtnUnRegister;

    /**
     * Codes that the worker threads post and that handleMsg switches on; both unregister and
     * logout failures reuse the three LOGOUT_FAIL codes.
     */
    private final int MSG_ID_LOGOUT_SUCCESS = 0;
    private final int MSG_ID_LOGOUT_FAIL_NETWORK_ERROR = 1;
    private final int MSG_ID_LOGOUT_FAIL_SYS_BUSY = 2;
    private final int MSG_ID_LOGOUT_FAIL_UNKNOWN = 3;
    private final int MSG_ID_UNREGISTER_SUCCESS = 4;

    /**
     * Handle of the RedApi command in flight; the worker thread sets it and the progress dialog's
     * cancel listener uses it to interrupt that command.
     */
    private int mCmdHandle = 0;
    /**
     * Set when the user cancels the logout progress dialog, so the worker thread drops the reply
     * instead of posting a result; each new request resets it to false.
     */
    private boolean mIsLogoutCommandInterrupted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_detail);
        super.setToolbarTitle(R.string.about_me_user_info_title);

        mLayoutRoot = findViewById(R.id.layout_user_info_detail_root);
        mNickName = findViewById(R.id.tv_user_info_detail_nick_name);
        mVipLevel = findViewById(R.id.tv_user_info_detail_vip_level);
        mBtnLogout = findViewById(R.id.btn_user_info_detail_logout);
        mBtnUnRegister = findViewById(R.id.btn_user_info_detail_unregister);

        mProgressDialog = new ProgressDialog(this);
        mSessionId = getIntent().getStringExtra("SESSION_ID");
        // The stored session id decides whether a profile is shown; when it is empty, both text
        // views are blanked.
        SharedPreferences sp = getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, MODE_PRIVATE);
        String sessionId = sp.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");
        if(!sessionId.isEmpty()) {
            String nickName = sp.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, "");
            // A missing level reads as 0, so it is shown as an ordinary user.
            int vipLevel = sp.getInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, 0);
            mNickName.setText(nickName);
            // Level 2 or higher is labelled a super member, level 1 an ordinary member, and 0 or
            // below an ordinary user; for example, a stored 3 shows as a super member.
            if(vipLevel >= 2) {
                mVipLevel.setText("超级会员");
            } else if(vipLevel >= 1) {
                mVipLevel.setText("普通会员");
            } else {
                mVipLevel.setText("普通用户");
            }
        } else {
            mNickName.setText("");
            mVipLevel.setText("");
        }

        mBtnLogout.setOnClickListener(mOnClickListener);
        mBtnUnRegister.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog that is still showing from outliving its window when the
        // screen closes mid-request.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mBtnLogout) {
                mIsLogoutCommandInterrupted = false;
                mProgressDialog.setMessage(getString(R.string.user_info_detail_logout_progress));
                // Logout can be cancelled with the back key but not by touching outside, so only a
                // deliberate back press stops the wait.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Cancelling sets the flag before interrupting, so a reply that still arrives is
                // ignored by the check after execCommand.
                mProgressDialog.setOnCancelListener(di -> {
                    mIsLogoutCommandInterrupted = true;
                    RedApi.getInstance().interruptCommand(mCmdHandle);
                });
                mProgressDialog.show();

                // execCommand blocks until the server replies, so it runs off the UI thread; the
                // result goes back only through mHandler.
                new Thread(() -> {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("cmd", "logout");
                        jsonObject.put("appId", AppConstants.RED_APP_ID);
                        jsonObject.put("sessionId", mSessionId);
                        // A fresh handle is stored in the shared field so the cancel listener can
                        // interrupt this exact command.
                        mCmdHandle = RedApi.getInstance().getHandle();
                        String response = RedApi.getInstance().execCommand(mCmdHandle, jsonObject.toString());
                        if(!mIsLogoutCommandInterrupted) {
                            // A null reply is treated as a network failure.
                            if (response == null) {
                                mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_NETWORK_ERROR);
                            } else {
                                jsonObject = new JSONObject(response);
                                int errCode = jsonObject.getInt("errCode");
                                // errCode 0 is success, -5 means the system is busy, and any other
                                // value is reported as unknown; for example, errCode 7 shows the
                                // unknown-failure message.
                                if (errCode == 0) {
                                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_SUCCESS);
                                } else if (errCode == -5) {
                                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_SYS_BUSY);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_UNKNOWN);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without an error code fails like an unknown error.
                        mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_UNKNOWN);
                    }
                }).start();
            } else if(v == mBtnUnRegister) {
                // The confirm dialog states that user info and purchase records will be erased
                // permanently; nothing is sent unless the user confirms.
                SweetAlertDialog dialog = new SweetAlertDialog(UserInfoDetailActivity.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.tips))
                        .setContentText("是否确定要注销账号？如果你注销账号,你的用户信息、购买记录将全部被清除，并且不可恢复")
                        .setConfirmText(getString(R.string.btn_ok))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                mIsLogoutCommandInterrupted = false;
                                mProgressDialog.setMessage("正在注销账号");
                                // Unlike logout, this progress dialog cannot be cancelled, so the
                                // flag stays false and every reply is reported.
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.setCanceledOnTouchOutside(false);
                                mProgressDialog.show();

                                new Thread(() -> {
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        jsonObject.put("cmd", "logout");
                                        jsonObject.put("appId", AppConstants.RED_APP_ID);
                                        jsonObject.put("sessionId", mSessionId);
                                        mCmdHandle = RedApi.getInstance().getHandle();
                                        String response = RedApi.getInstance().execCommand(mCmdHandle, jsonObject.toString());
                                        if(!mIsLogoutCommandInterrupted) {
                                            if (response == null) {
                                                mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_NETWORK_ERROR);
                                            } else {
                                                jsonObject = new JSONObject(response);
                                                int errCode = jsonObject.getInt("errCode");
                                                if (errCode == 0) {
                                                    // A zero errCode here posts the unregister success
                                                    // code, which differs from logout success only in
                                                    // the final toast.
                                                    mHandler.sendEmptyMessage(MSG_ID_UNREGISTER_SUCCESS);
                                                } else if (errCode == -5) {
                                                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_SYS_BUSY);
                                                } else {
                                                    mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_UNKNOWN);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(MSG_ID_LOGOUT_FAIL_UNKNOWN);
                                    }
                                }).start();
                            }
                        })
                        .setCancelText(getString(R.string.btn_cancel))
                        .setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                dialog.show();
            }
        }
    };

    /**
     * Runs on the UI thread through MyHandler and is the single place where request results reach
     * the views and preferences.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_LOGOUT_SUCCESS:
                // The isFinishing check avoids touching the dialog while the activity is closing.
                if(!isFinishing() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                SharedPreferences sp = getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME,
                        MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Only the session id, avatar URL and nickname are blanked; an empty session id is
                // what onCreate reads as signed out on the next visit.
                editor.putString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");
                editor.putString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, "");
                editor.putString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, "");
                editor.apply();

                Intent intent = new Intent();
                intent.setAction(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS);
                // Other components listening for this action can update their signed-in state;
                // finish then closes the screen.
                sendBroadcast(intent);

                finish();
                break;

            case MSG_ID_LOGOUT_FAIL_NETWORK_ERROR:
            case MSG_ID_LOGOUT_FAIL_SYS_BUSY:
            case MSG_ID_LOGOUT_FAIL_UNKNOWN:
                if(!isFinishing() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Defaults to the unknown-failure text and is narrowed to network or busy by
                // message id; for example, MSG_ID_LOGOUT_FAIL_SYS_BUSY picks the busy text.
                int resId = R.string.user_info_detail_logout_fail_unknown;
                if(msg.what == MSG_ID_LOGOUT_FAIL_NETWORK_ERROR) {
                    resId = R.string.user_info_detail_logout_fail_network_error;
                } else if(msg.what == MSG_ID_LOGOUT_FAIL_SYS_BUSY) {
                    resId = R.string.user_info_detail_logout_fail_sys_busy;
                }
                // The bar stays until the user presses OK; the action body is empty, so pressing
                // it only dismisses the bar.
                Snackbar.make(mLayoutRoot, resId, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.btn_ok, view -> {

                        })
                        .show();
                break;

            case MSG_ID_UNREGISTER_SUCCESS:
                if(!isFinishing() && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                SharedPreferences spUnregister = getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME,
                        MODE_PRIVATE);
                SharedPreferences.Editor editorUnregister = spUnregister.edit();
                // Same clearing and broadcast as logout success, so the app treats an unregistered
                // account as signed out.
                editorUnregister.putString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");
                editorUnregister.putString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, "");
                editorUnregister.putString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, "");
                editorUnregister.apply();

                Intent unregisterIntent = new Intent();
                unregisterIntent.setAction(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS);
                sendBroadcast(unregisterIntent);

                finish();
                // The toast is shown with this activity as its context even though finish was
                // already called.
                Toast.makeText(this, "你的用户信息已全部清除", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Built while the activity object is constructed, so messages are delivered on the UI thread's
     * looper.
     */
    private final MyHandler mHandler = new MyHandler(this);

    // Holds the activity weakly so pending messages don't leak it
    private static class MyHandler extends Handler {

        private final WeakReference<UserInfoDetailActivity> reference;
        MyHandler(UserInfoDetailActivity context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped and nothing is
            // updated.
            UserInfoDetailActivity activity = reference.get();
            if (activity != null) {
                activity.handleMsg(msg);
            }
        }
    }

}
