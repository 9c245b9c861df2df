/*
 * Runs the purchase screen for one video course: it shows the course and its prices, loads the
 * user's usable coupons, and pays through WeChat Pay or Alipay. Each server request (coupons,
 * WeChat prepay order, Alipay order string) runs on its own worker thread through RedApi. The
 * worker stores its result in fields and posts a message ID to the handler, and handleMsg then
 * updates the UI or starts the payment SDK on the main thread. A WeChat payment ends when a local
 * broadcast arrives, and an Alipay payment ends with the SDK's result message. Both paths finish
 * the activity with result code 2.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;
import com.aldevia.gaozhonghuaxue.utils.AliPayResult;
import com.aldevia.gaozhonghuaxue.utils.ITencentLoginListener;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频课程购买界面
 */
public class VideoCoursePurchaseActivity extends SwipeBackBaseActivity {

    /**
     * Registered in onCreate and unregistered in onDestroy. It turns a WeChat payment or login
     * broadcast into a handler message or a coupon reload.
     */
    private MyBroadcastReceiver mBroadcastReceiver;
    private ImageView mIvCourseThumb;
    private TextView mTvCourseName;
    private ImageView mIvCouponIcon;
    private TextView mTvCoupons;
    private TextView mTvOriPrice;
    private TextView mTvPrice;
    private TextView mTvPrice1;
    private TextView mTvDiscount;
    private RelativeLayout mLayoutCoupons;
    private TextView mTvServiceAgreement;
    private TextView mTvPrivacyPolicy;

    private CheckBox mCbAgree;
    private Button mBtnPayByWeChat;
    private Button mBtnPayByAli;

    /**
     * The name, cover, prices and goods id all come from the launching intent in onCreate. If an
     * extra is missing, the string fields stay null and the prices stay 0.
     */
    private String mCourseName;
    private String mCoverURL;
    private String mGoodsId;
    /**
     * Prices are kept as integers in hundredths and divided by 100 only for display, so 1990 shows
     * as 19.90.
     */
    private int mPrice;
    private int mOriPrice;

    private LoadService mLoadService;

    /**
     * Written by the prepay worker thread from the server reply and read on the main thread in
     * startWeChatPay. The timestamp is the exception: the click handler sets it before the
     * request.
     */
    private String mWechatPayPrepayId;
    private String mWechatPaySign;
    private String mWechatPayNonceStr;
    private String mWechatPayTimestamp;

    /**
     * Tells the LoadSir reload callback which order request to repeat after an error.
     */
    private int     mPayType;
    /**
     * Starts true and is never changed in this class. As a result, the reload callback always
     * reaches the coupon branch.
     */
    private boolean mIsGettingCoupons = true;

    /**
     * Each slot holds the most recent worker of its kind. A new request of the same kind first
     * interrupts and joins the old one.
     */
    private Thread  mGetMyCouponsCmdThread;
    private Thread  mGetWechatPrePayIdCmdThread;
    private Thread  mGetAliPayOrderInfoCmdThread;

    // 支付宝支付订单
    private String  mAliPayOrderString;

    /**
     * The one RedApi handle shared by all three request kinds. It is overwritten by each new
     * request, so interruptCommand always targets the most recently issued command.
     */
    private int     mCmdHandle = 0;

    // 我的优惠卷
    private List<CouponsInfo>   mMyCouponsValid = new ArrayList<>();
    /**
     * Index into mMyCouponsValid, or -1 for no coupon. The value comes back from
     * CouponSelectActivity and turns into an empty couponId in the order requests.
     */
    private int                 mSelectedCoupon = -1;

    private static final int    REQUEST_CODE_SELECT_COUPON                  = 256;
    /**
     * Message IDs that the worker threads and the receiver post to mHandler. handleMsg switches on
     * them.
     */
    private static final int    MSG_ID_GET_WECHAT_PREPAY_ID_SUCCESS         = 0;
    private static final int    MSG_ID_GET_ALIPAY_ORDER_STRING_SUCCESS      = 1;
    private static final int    MSG_ID_GET_COUPONS_SUCCESS                  = 2;
    private static final int    MSG_ID_CMD_FAIL_NETWORK_ERROR               = 3;
    private static final int    MSG_ID_CMD_FAIL_SYS_BUSY                    = 4;
    private static final int    MSG_ID_CMD_FAIL_UNKNOWN_ERROR               = 5;
    private static final int    MSG_ID_CMD_FAIL_ALREADY_PURCAHSED           = 6;
    private static final int    MSG_ID_CMD_PAY_COMPLETE                     = 7;
    private static final int    MSG_ID_ALI_PAY_RESULT                       = 8;
    private static final int    MSG_ID_CMD_FAIL_NEED_LOGIN                  = 9;

    /**
     * Values of mPayType.
     */
    private static final int    PAY_TYPE_WECHAT                             = 0;
    private static final int    PAY_TYPE_ALI                                = 1;

    /**
     * Built during field initialization, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private final MyHandler mHandler = new MyHandler(this);

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_course_purchase);

        mIvCourseThumb = findViewById(R.id.iv_video_course_thumb);
        mTvCourseName = findViewById(R.id.tv_video_course_purchase_course_name);
        mLayoutCoupons = findViewById(R.id.layout_video_course_purchase_coupons);
        mIvCouponIcon = findViewById(R.id.tv_video_course_purchase_coupon_icon);
        mTvCoupons = findViewById(R.id.tv_video_course_purchase_coupon);
        mTvOriPrice = findViewById(R.id.tv_video_course_purchase_ori_price);
        mTvPrice = findViewById(R.id.tv_video_course_purchase_price);
        mTvPrice1 = findViewById(R.id.tv_video_course_purchase_price1);
        mTvDiscount = findViewById(R.id.tv_video_course_purchase_discount);
        mTvServiceAgreement = findViewById(R.id.tv_video_course_purchase_service_agreement);
        mTvPrivacyPolicy = findViewById(R.id.tv_video_course_purchase_privacy_policy);
        mCbAgree = findViewById(R.id.cb_video_course_purchase_agree);
        mBtnPayByWeChat = findViewById(R.id.btn_video_course_purchase_pay_by_wechat);
        mBtnPayByAli = findViewById(R.id.btn_video_course_purchase_pay_by_ali);

        // Reads the extras that the caller must supply. GOODS_ID is passed unchanged to both order
        // requests.
        mCourseName = getIntent().getStringExtra("COURSE_NAME");
        mCoverURL = getIntent().getStringExtra("COURSE_COVER");
        mPrice = getIntent().getIntExtra("PRICE", 0);
        mOriPrice = getIntent().getIntExtra("ORI_PRICE", 0);
        mGoodsId = getIntent().getStringExtra("GOODS_ID");

        super.setToolbarTitle("立即购买");

        // The cover image is loaded only when a non-empty URL was passed. Otherwise the thumbnail
        // keeps its layout default.
        if (mCoverURL != null && mCoverURL.length() > 0) {
            Glide.with(this).load(mCoverURL).into(mIvCourseThumb);
        }

        mTvCourseName.setText(mCourseName);

        // 先设置一个默认值，选择优惠券后会更新
        mTvOriPrice.setText(Html.fromHtml(
                String.format(Locale.getDefault(), "<small>¥</small>%.2f", mOriPrice * 1.0f / 100)));
        // The final price starts at the undiscounted mPrice. The discount line shows the
        // difference from the original price, e.g. ORI_PRICE 2990 and PRICE 1990 give -¥10.00.
        mTvPrice.setText(Html.fromHtml(
                String.format(Locale.getDefault(), "<small>¥</small>%.2f", mPrice * 1.0f / 100)));
        mTvPrice1.setText(Html.fromHtml(
                String.format(Locale.getDefault(), "<small>¥</small>%.2f", mOriPrice * 1.0f / 100)));
        mTvDiscount.setText(Html.fromHtml(
                String.format(Locale.getDefault(), "-<small>¥</small>%.2f",
                        (mOriPrice - mPrice) * 1.0f / 100)));

        mTvServiceAgreement.setOnClickListener(mOnClickListener);
        mTvPrivacyPolicy.setOnClickListener(mOnClickListener);
        mBtnPayByWeChat.setOnClickListener(mOnClickListener);
        mBtnPayByAli.setOnClickListener(mOnClickListener);
        mLayoutCoupons.setOnClickListener(mOnClickListener);

        // Listens only for WeChat pay success and WeChat login success.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_ID_WECHAT_PAY_SUCCESS);
        intentFilter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
        // On Android 13 and later, registerReceiver needs an explicit export flag.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // The reload callback runs when the user taps a LoadSir error page. It shows loading again
        // and repeats the coupon fetch or the order request chosen by mPayType. The three error
        // callbacks do nothing themselves, so the retry happens only through this reload listener.
        mLoadService = LoadSir.getDefault().register(this, view -> {
            mLoadService.showCallback(LoadingCallback.class);
            if (mIsGettingCoupons) {
                getMyCoupons();
            } else {
                // Rebuilds the coupon id from the current selection, so a retried order uses
                // whatever coupon is chosen now.
                String couponsId = mSelectedCoupon == -1 ? "" : mMyCouponsValid.get(mSelectedCoupon).mCouponId;
                if (mPayType == PAY_TYPE_WECHAT) {
                    // Unlike the click handler, this does not refresh mWechatPayTimestamp, so the
                    // retried request sends the timestamp from the last click.
                    getWeChatPrePayId(mGoodsId, couponsId, getRandomString(16));
                } else if (mPayType == PAY_TYPE_ALI) {
                    getAliPayOrderInfo(mGoodsId, couponsId);
                }
            }
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {

        }).setCallBack(SysBusyCallback.class, (context, view) -> {

        }).setCallBack(UnknownErrorCallback.class, (context,view) -> {

        });

        // The first coupon fetch runs right away. Its success or failure message replaces the
        // loading view that LoadSir shows on register.
        getMyCoupons();
    }

    /**
     * Handles every click on the screen. Both pay buttons need the agreement checkbox to be
     * checked. If usable coupons exist but none is chosen, the user first gets a dialog offering
     * to open the coupon picker or to pay without a coupon.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onClick(View v) {
            if (v == mBtnPayByWeChat) {
                if (mCbAgree.isChecked()) {
                    // This prompt appears only when coupons are available and mSelectedCoupon is
                    // -1. Picking a coupon, or having none at all, goes straight to the request.
                    if (mSelectedCoupon == -1 && !mMyCouponsValid.isEmpty()) {
                        new SweetAlertDialog(VideoCoursePurchaseActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText("温馨提示").setContentText("您有可用的现金券，确定不使用吗？")
                                .setConfirmText("去选择").setConfirmClickListener(sDialog -> {
                            sDialog.dismissWithAnimation();

                            // The dialog was opened only with a non-empty list, so this else
                            // branch is reached only if the list was emptied while the dialog was
                            // showing.
                            if (!mMyCouponsValid.isEmpty()) {
                                Intent intent = new Intent(VideoCoursePurchaseActivity.this, CouponSelectActivity.class);
                                intent.putParcelableArrayListExtra("COUPONS", (ArrayList<? extends Parcelable>) mMyCouponsValid);
                                intent.putExtra("SELECTED_COUPON", mSelectedCoupon);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_COUPON);
                            } else {
                                Toast.makeText(VideoCoursePurchaseActivity.this, "没有可用的优惠券", Toast.LENGTH_SHORT).show();
                            }
                        }).setCancelText("不使用").setCancelClickListener(sDialog -> {
                            sDialog.dismissWithAnimation();

                            // The pay type must be set before the request so that a reload after
                            // an error repeats the right order kind.
                            mPayType = PAY_TYPE_WECHAT;

                            // The timestamp is saved before the request because the worker thread
                            // sends it to the server. startWeChatPay later reuses the same value
                            // in PayReq, and the server's sign has to match it.
                            mWechatPayTimestamp = getTimeStamp();
                            // This branch runs only while mSelectedCoupon is -1, so couponId here
                            // is always the empty string.
                            String couponId = mSelectedCoupon == -1 ? "" : mMyCouponsValid.get(
                                    mSelectedCoupon).mCouponId;
                            getWeChatPrePayId(mGoodsId, couponId, getRandomString(16));
                        }).show();
                    } else {
                        mPayType = PAY_TYPE_WECHAT;

                        mWechatPayTimestamp = getTimeStamp();
                        String couponId = mSelectedCoupon != -1 ?
                                mMyCouponsValid.get(mSelectedCoupon).mCouponId : "";
                        getWeChatPrePayId(mGoodsId, couponId, getRandomString(16));
                    }
                } else {
                    Toast.makeText(VideoCoursePurchaseActivity.this, "请先同意服务协议和隐私声明再使用本软件", Toast.LENGTH_SHORT).show();
                }
            } else if (v == mBtnPayByAli) {
                // The Alipay branch mirrors the WeChat branch but sets no timestamp, because the
                // Alipay order string comes from the server whole.
                if (mCbAgree.isChecked()) {
                    if (mSelectedCoupon == -1 && !mMyCouponsValid.isEmpty()) {
                        new SweetAlertDialog(VideoCoursePurchaseActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText("温馨提示").setContentText("您有可用的现金券，确定不使用吗？")
                                .setConfirmText("去选择").setConfirmClickListener(sDialog -> {
                            sDialog.dismissWithAnimation();
                            if (!mMyCouponsValid.isEmpty()) {
                                Intent intent = new Intent(VideoCoursePurchaseActivity.this, CouponSelectActivity.class);
                                intent.putParcelableArrayListExtra("COUPONS", (ArrayList<? extends Parcelable>) mMyCouponsValid);
                                intent.putExtra("SELECTED_COUPON", mSelectedCoupon);
                                startActivityForResult(intent, REQUEST_CODE_SELECT_COUPON);
                            } else {
                                Toast.makeText(VideoCoursePurchaseActivity.this, "没有可用的优惠券", Toast.LENGTH_SHORT).show();
                            }
                        }).setCancelText("不使用").setCancelClickListener(sDialog -> {
                            sDialog.dismissWithAnimation();
                            mPayType = PAY_TYPE_ALI;
                            String couponId = mSelectedCoupon == -1 ? "" : mMyCouponsValid.get(
                                    mSelectedCoupon).mCouponId;
                            getAliPayOrderInfo(mGoodsId, couponId);
                        }).show();
                    } else {
                        mPayType = PAY_TYPE_ALI;

                        String couponId = mSelectedCoupon != -1 ?
                                mMyCouponsValid.get(mSelectedCoupon).mCouponId : "";
                        getAliPayOrderInfo(mGoodsId, couponId);
                    }
                } else {
                    Toast.makeText(VideoCoursePurchaseActivity.this, "请先同意服务协议和隐私声明再使用本软件", Toast.LENGTH_SHORT).show();
                }
            } else if (v == mTvServiceAgreement) {
                Intent intent = new Intent(VideoCoursePurchaseActivity.this, RedWebViewActivity.class);
                intent.putExtra("TITLE", "用户服务协议");
                intent.putExtra("URL", "http://server.example/agreement_gzhx.html?a");
                startActivity(intent);
            } else if (v == mTvPrivacyPolicy) {
                Intent intent = new Intent(VideoCoursePurchaseActivity.this, RedWebViewActivity.class);
                intent.putExtra("TITLE", "隐私声明");
                intent.putExtra("URL", "http://server.example/privacy_gzhx.html?a");
                startActivity(intent);
            } else if (v == mLayoutCoupons) {
                // The coupon row opens the picker with the current list and selection. The picker
                // returns its choice through onActivityResult.
                if (!mMyCouponsValid.isEmpty()) {
                    Intent intent = new Intent(VideoCoursePurchaseActivity.this, CouponSelectActivity.class);
                    intent.putParcelableArrayListExtra("COUPONS", (ArrayList<? extends Parcelable>) mMyCouponsValid);
                    intent.putExtra("SELECTED_COUPON", mSelectedCoupon);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_COUPON);
                } else {
                    Toast.makeText(VideoCoursePurchaseActivity.this, "没有可用的优惠券", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result other than the coupon picker is passed to the Tencent SDK, so that QQ login
        // results reach the application's login listener.
        if (requestCode == REQUEST_CODE_SELECT_COUPON) {
            // 优惠券选择完成
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns an index into the same list it was given, or -1 to drop the
                // coupon. The index is used only while mMyCouponsValid is unchanged.
                mSelectedCoupon = data.getIntExtra("SELECTED_COUPON", -1);
                if (mSelectedCoupon == -1) {
                    mTvCoupons.setText("不使用优惠券");
                    float price = mPrice * 1.0f / 100;
                    mTvPrice.setText(String.format(Locale.getDefault(), "￥%.2f", price));
                } else {
                    // The shown price is the base price minus the coupon amount, e.g. mPrice 1990
                    // with a 500 coupon shows -￥5.00 and ￥14.90. The server recomputes the real
                    // charge from couponId.
                    float amount = mMyCouponsValid.get(mSelectedCoupon).mAmount * 1.0f / 100;
                    mTvCoupons.setText(String.format(Locale.getDefault(), "-￥%.2f", amount));
                    float price = (mPrice - mMyCouponsValid.get(mSelectedCoupon).mAmount) * 1.0f / 100;
                    mTvPrice.setText(String.format(Locale.getDefault(), "￥%.2f", price));
                }
                // Hides the coupon icon once any choice has been made, including "no coupon".
                mIvCouponIcon.setVisibility(View.GONE);
            }
        } else {
            // Needed because some login flows are started through showLoginDlg from this activity.
            Tencent.onActivityResultData(requestCode, resultCode, data, ((MyApplication)getApplication()).mQQLoginListener);
        }
    }

    @SuppressLint("SetTextI18n")
    private void getMyCoupons() {
        // If a previous coupon fetch exists, its RedApi command is interrupted and the main thread
        // blocks in join until that worker ends. Only then is a new handle taken.
        if (mGetMyCouponsCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetMyCouponsCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mCmdHandle = RedApi.getInstance().getHandle();
        // The worker clears and refills mMyCouponsValid and then posts one outcome message. A null
        // reply counts as a network error, errCode -10 as login needed, and any other nonzero code
        // or malformed JSON as an unknown error.
        mGetMyCouponsCmdThread = new Thread(() -> {
            JSONObject cmd = new JSONObject();
            try {
                cmd.put("cmd", "getCoupons");
                cmd.put("appId", AppConstants.RED_APP_ID);
                // The coupon request gets its session id from MyApplication, while both order
                // requests read it from SharedPreferences.
                cmd.put("sessionId", ((MyApplication)getApplication()).getRedSessionId());

                String retString = RedApi.getInstance().execCommand(mCmdHandle, cmd.toString());
                if (retString == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    JSONObject retJson = new JSONObject(retString);
                    int ret = retJson.getInt("errCode");
                    if (ret == 0) {
                        // The list is cleared only after a successful reply. A failed fetch keeps
                        // the previous coupons.
                        mMyCouponsValid.clear();
                        JSONObject cmdResult = retJson.getJSONObject("cmdResult");
                        JSONArray couponArray = cmdResult.getJSONArray("coupon");

                        for (int i = 0; i < couponArray.length(); i++) {
                            CouponsInfo couponsInfo = new CouponsInfo();
                            JSONObject couponJson = couponArray.getJSONObject(i);
                            couponsInfo.mCouponId = couponJson.getString("id");
                            couponsInfo.mType = couponJson.getInt("type");
                            couponsInfo.mName = couponJson.getString("name");
                            couponsInfo.mAmount = couponJson.getInt("amount");
                            couponsInfo.expireDates = couponJson.getInt("expireDates");
                            couponsInfo.reclaimDate = couponJson.getString("reclaimDate");
                            couponsInfo.used = couponJson.getBoolean("used");

                            // 筛选未使用的 && 未过期的
                            if(!couponsInfo.used){
                                // Only unused coupons are checked for age. reclaimDate is parsed
                                // as a local midnight, and a date that fails to parse skips that
                                // coupon without failing the fetch.
                                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    Date date = fmt.parse(couponsInfo.reclaimDate);
                                    Date now = new Date(System.currentTimeMillis());
                                    if (date != null) {
                                        // Age in seconds since reclaimDate. A coupon is kept while
                                        // the age is at most expireDates days, e.g. reclaimed 3
                                        // days ago (about 259200 s) with expireDates 7 (604800 s)
                                        // stays in the list.
                                        int seconds = (int) ((now.getTime() - date.getTime()) / 1000); // s
                                        if (seconds <= couponsInfo.expireDates * 24 * 3600) {
                                            mMyCouponsValid.add(couponsInfo);
                                        }
                                    }
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                        mHandler.sendEmptyMessage(MSG_ID_GET_COUPONS_SUCCESS);
                    } else if(ret == -10) {
                        // errCode -10 is mapped to the login prompt in handleMsg.
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NEED_LOGIN);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetMyCouponsCmdThread.start();
    }

    /**
     * Shows the loading view, cancels and joins any earlier prepay worker, then starts a new one.
     * deviceInfo is sent as nonce_str, but startWeChatPay uses the nonce_str returned by the
     * server.
     */
    private void getWeChatPrePayId(String goodsId, String couponId, String deviceInfo) {
        mLoadService.showCallback(LoadingCallback.class);
        if (mGetWechatPrePayIdCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetWechatPrePayIdCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mCmdHandle = RedApi.getInstance().getHandle();
        mGetWechatPrePayIdCmdThread = new Thread(() -> {
            JSONObject cmd = new JSONObject();
            try {
                // 获取 session id
                SharedPreferences sharedPreferences = getSharedPreferences(
                        AppConstants.SP_LOGIN_INFO_NAME, Context.MODE_PRIVATE);
                // An empty session id is sent when none is stored. The server's error code then
                // decides the outcome.
                String sessionId = sharedPreferences.getString(
                        AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");

                cmd.put("cmd", "genWeChatPrePayId");
                cmd.put("sessionId", sessionId);
                cmd.put("appId", AppConstants.RED_APP_ID);
                cmd.put("goodsId", goodsId);
                cmd.put("couponId", couponId);
                cmd.put("nonce_str", deviceInfo);
                // Reads the field at the moment the worker runs, so callers must set
                // mWechatPayTimestamp before calling.
                cmd.put("timestamp", mWechatPayTimestamp);

                String retString = RedApi.getInstance().execCommand(mCmdHandle, cmd.toString());
                if (retString == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    JSONObject retJson = new JSONObject(retString);
                    int ret = retJson.getInt("errCode");
                    if (ret == 0) {
                        JSONObject cmdResult = retJson.getJSONObject("cmdResult");
                        // All three fields are written before the success message is posted, so
                        // handleMsg reads complete values.
                        mWechatPayPrepayId = cmdResult.getString("prepay_id");
                        mWechatPaySign = cmdResult.getString("sign");
                        mWechatPayNonceStr = cmdResult.getString("nonce_str");
                        mHandler.sendEmptyMessage(MSG_ID_GET_WECHAT_PREPAY_ID_SUCCESS);
                    } else if (ret == -16) {
                        // errCode -16 from either order request leads to the already-purchased
                        // dialog.
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_ALREADY_PURCAHSED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetWechatPrePayIdCmdThread.start();
    }

    /**
     * Same cancel-join-restart pattern as the WeChat request. The only payload it needs from the
     * server is orderString.
     */
    private void getAliPayOrderInfo(String goodsId, String couponId) {
        mLoadService.showCallback(LoadingCallback.class);
        if (mGetAliPayOrderInfoCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetAliPayOrderInfoCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mCmdHandle = RedApi.getInstance().getHandle();
        mGetAliPayOrderInfoCmdThread = new Thread(() -> {
            JSONObject cmd = new JSONObject();
            try {
                // 获取 session id
                SharedPreferences sharedPreferences = getSharedPreferences(
                        AppConstants.SP_LOGIN_INFO_NAME, Context.MODE_PRIVATE);
                String sessionId = sharedPreferences.getString(
                        AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "");

                cmd.put("cmd", "genAliPayOrder");
                cmd.put("sessionId", sessionId);
                cmd.put("appId", AppConstants.RED_APP_ID);
                cmd.put("goodsId", goodsId);
                cmd.put("couponId", couponId);

                String retString = RedApi.getInstance().execCommand(mCmdHandle, cmd.toString());
                if (retString == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    JSONObject retJson = new JSONObject(retString);
                    int ret = retJson.getInt("errCode");
                    if (ret == 0) {
                        JSONObject cmdResult = retJson.getJSONObject("cmdResult");
                        // Stored for handleMsg, which passes it to the Alipay SDK only when it is
                        // non-null and the activity is not finishing.
                        mAliPayOrderString = cmdResult.getString("orderString");
                        mHandler.sendEmptyMessage(MSG_ID_GET_ALIPAY_ORDER_STRING_SUCCESS);
                    } else if (ret == -16) {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_ALREADY_PURCAHSED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetAliPayOrderInfoCmdThread.start();
    }

    /**
     * Builds the WeChat PayReq from the server's prepay id, sign and nonce, plus the timestamp
     * saved at click time, and hands it to the WeChat app. The outcome comes back later as the
     * ACTION_ID_WECHAT_PAY_SUCCESS broadcast, not as a return value.
     */
    private void startWeChatPay(String sign, String prePayId) {
        IWXAPI wxapi= WXAPIFactory.createWXAPI(this, AppConstants.WEAPP_ID);
        PayReq req = new PayReq();
        req.appId = AppConstants.WEAPP_ID;
        req.partnerId = AppConstants.WEPAY_PARTNER_ID;
        req.prepayId = prePayId;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = mWechatPayNonceStr;
        req.timeStamp = mWechatPayTimestamp;
        req.sign = sign;
        // checkArgs and sendReq are only logged. A false result does not change the UI or show an
        // error.
        boolean checkArgsRet = req.checkArgs();
        boolean sendReqRet = wxapi.sendReq(req);
        Log.d("paylog", "checkArgsRet:" + checkArgsRet);
        Log.d("paylog", "sendReqRet:" + sendReqRet);
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map
     * goes back to the main thread as MSG_ID_ALI_PAY_RESULT.
     */
    private void startAliPay(String orderString) {
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(this);
            Map<String, String> result = alipay.payV2(orderString, true);
            Log.i("msp", result.toString());

            Message msg = new Message();
            msg.what = MSG_ID_ALI_PAY_RESULT;
            msg.obj = result;
            mHandler.sendMessage(msg);
        };

        // 在后台线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a destroyed activity in
     * memory. It forwards every message to handleMsg.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<VideoCoursePurchaseActivity> reference;
        MyHandler(VideoCoursePurchaseActivity activity){
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            reference.get().handleMsg(msg);
        }
    }

    /**
     * Runs on the handler's thread and turns each outcome into UI: LoadSir states, dialogs, the
     * payment SDK call or finishing the activity. isFinishing checks keep dialogs and payments
     * from starting while the activity is closing.
     */
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_ID_GET_COUPONS_SUCCESS: {
                // The coupon icon is made visible only here, and only when at least one coupon
                // passed the filter.
                if (mMyCouponsValid.isEmpty()) {
                    mTvCoupons.setText("无可用优惠券");
                } else {
                    mTvCoupons.setText("有可用优惠券");
                    mIvCouponIcon.setVisibility(View.VISIBLE);
                }
                mLoadService.showSuccess();
            } break;
            case MSG_ID_CMD_FAIL_NETWORK_ERROR: {
                mLoadService.showCallback(NetworkErrorCallback.class);
            } break;
            case MSG_ID_CMD_FAIL_SYS_BUSY: {
                mLoadService.showCallback(SysBusyCallback.class);
            } break;
            case MSG_ID_CMD_FAIL_UNKNOWN_ERROR: {
                mLoadService.showCallback(UnknownErrorCallback.class);
            } break;
            // Clears the loading view before the dialog, whose confirm button finishes the
            // activity.
            case MSG_ID_CMD_FAIL_ALREADY_PURCAHSED: {
                if (!isFinishing()) {
                    mLoadService.showSuccess();
                    showAlreadyPurchasedPrompt();
                }
            } break;
            case MSG_ID_GET_ALIPAY_ORDER_STRING_SUCCESS: {
                mLoadService.showSuccess();
                if (!isFinishing() && null != mAliPayOrderString) {
                    startAliPay(mAliPayOrderString);
                }
            } break;
            case MSG_ID_GET_WECHAT_PREPAY_ID_SUCCESS: {
                mLoadService.showSuccess();
                if (!isFinishing()) {
                    startWeChatPay(mWechatPaySign, mWechatPayPrepayId);
                }
            } break;
            case MSG_ID_ALI_PAY_RESULT: {
                // Only status 9000 is acted on. Any other Alipay status leaves the screen as it is
                // with no message.
                AliPayResult aliPayResult = new AliPayResult((Map<String, String>) msg.obj);
                aliPayResult.getResult();

                String resultStatus = aliPayResult.getResultStatus();

                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(MSG_ID_CMD_PAY_COMPLETE);
                }
            } break;
            // The shared exit for both payment paths. Result code 2 is what the caller receives
            // from this screen.
            case MSG_ID_CMD_PAY_COMPLETE: {
                setResult(2);
                finish();
            } break;
            // Reached from errCode -10 on the coupon fetch. Confirming opens the app's login
            // dialog, whose listener reloads the coupons after login.
            case MSG_ID_CMD_FAIL_NEED_LOGIN: {
                mLoadService.showSuccess();
                if (!isFinishing()) {
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getString(R.string.login_alert_title))
                            .setContentText("请先登录再购买课程！")
                            .setConfirmText(getString(R.string.login_alert_button))
                            .setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismissWithAnimation();
                                ((MyApplication)getApplication()).showLoginDlg(mTencentLoginListener);
                            })
                            .setCancelText(getString(R.string.btn_cancel))
                            .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                            .show();
                }
            } break;
            default: break;
        }
    }

    /**
     * The only way out of this dialog is its confirm button, which also closes the purchase
     * screen.
     */
    private void showAlreadyPurchasedPrompt() {
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getString(R.string.tips))
                .setContentText("你已经购买课程，无需重复购买")
                .setConfirmText(getString(R.string.btn_ok))
                .setConfirmClickListener(sDialog -> {
                    sDialog.dismissWithAnimation();
                    finish();
                })
                .show();
    }

    /**
     * A pay-success broadcast completes the purchase. A WeChat login broadcast reloads the
     * coupons, which may have failed earlier for lack of a session.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(action != null){
                if(action.equals(AppConstants.ACTION_ID_WECHAT_PAY_SUCCESS)) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_PAY_COMPLETE);
                } else if(action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)) {
                    retryGetResource();
                }
            }
        }
    }

    /**
     * Builds a string of the given length from the 62 letters and digits. Each index is rounded
     * from a random value in 0 to 61, so it always stays within the alphabet.
     */
    private String getRandomString(int length){
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<length;i++){
            int number=(int) Math.round(Math.random() * 61);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    //获取时间戳
    private String getTimeStamp() {
        // Unix seconds plus 28800 (8*3600), as a decimal string, e.g. 1700000000000 ms gives
        // "1700028800".
        return System.currentTimeMillis() / 1000 + 8*3600 + "";
    }

    /**
     * Passed to showLoginDlg. After a login through the application's dialog it reloads the
     * coupons.
     */
    private final ITencentLoginListener mTencentLoginListener = this::retryGetResource;

    @Override
    protected void onDestroy() {
        // Interrupts and joins both order workers before teardown, then unregisters the receiver.
        // Each interrupt uses the shared mCmdHandle, which belongs to whichever request was issued
        // last.
        if (mGetWechatPrePayIdCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetWechatPrePayIdCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mGetAliPayOrderInfoCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetAliPayOrderInfoCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The receiver is unregistered only once and then set to null.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Shared by both login paths (the broadcast and mTencentLoginListener). It shows loading and
     * starts a fresh coupon fetch, which also tests the new session.
     */
    private void retryGetResource() {
        mLoadService.showCallback(LoadingCallback.class);
        getMyCoupons();
    }
}
