/*
 * Shows the user's coupons in three tabs (valid, used and expired) that are filled by one
 * background command. getMyCoupons cancels and joins any earlier command thread, then sends a
 * getCoupons request on a new thread. That thread parses the reply, sorts each coupon into one of
 * three lists and posts a message code to a handler on the main thread. handleMsg turns that code
 * into rebuilt tabs, an error page on the load overlay, or a login prompt. A login through that
 * prompt, or an ACTION_ID_WECHAT_LOGIN_SUCCESS broadcast, leads back into the same request, and
 * onDestroy stops the thread and drops queued messages before unregistering the receiver.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.tencent.tauth.Tencent;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;
import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsActivity extends SwipeBackBaseActivity {
   private MyBroadcastReceiver mBroadcastReceiver;
   private TabLayout mTabLayout;
   private ViewPager mViewPager;
   /**
    * Shared by reference with mPageAdapter, so handleMsg changes the pages by editing this list
    * and then notifying the adapter.
    */
   private List<CouponFragmentInfo> mFragments = new ArrayList<>();
   private TabPageAdapter mPageAdapter;
   private LoadService mLoadService;
   /**
    * The command thread started last; it stays set after the thread ends, so later calls and
    * onDestroy join it, which returns at once for a finished thread.
    */
   private Thread mGetMyCouponsCmdThread;
   /**
    * Values of Message.what that the command thread posts and handleMsg switches on; each failure
    * code picks its own error page.
    */
   private final int MSG_ID_GET_COUPONS_SUCCESS = 0;
   private final int MSG_ID_CMD_FAIL_NETWORK_ERROR = 1;
   private final int MSG_ID_CMD_FAIL_SYS_BUSY = 2;
   private final int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 3;
   private final int MSG_ID_CMD_FAIL_NEED_LOGIN = 4;
   private final int MSG_ID_CMD_RETRY_GET_RESOURCE = 5;
   /**
    * Handle from RedApi for the current command, read by the command thread when it executes and
    * used to interrupt it before a new request or on destroy.
    */
   private int mCmdHandle = 0;
   /**
    * Replaced with fresh lists by the command thread and handed to the tab fragments on the main
    * thread once the success message arrives.
    */
   private List<CouponsInfo> mMyCouponsValid = new ArrayList<>();
   private List<CouponsInfo> mMyCouponsUsed = new ArrayList<>();
   private List<CouponsInfo> mMyCouponsExpired = new ArrayList<>();

   /**
    * Pairs a tab title with the fragment shown for it.
    */
   static class CouponFragmentInfo {
      Fragment mFragment;
      String mName;

      CouponFragmentInfo(String name, Fragment fragment) {
         mName = name;
         mFragment = fragment;
      }
   }

   public static class TabPageAdapter extends FragmentPagerAdapter {

      private final List<CouponFragmentInfo> mFragments;

      TabPageAdapter(FragmentManager fm, List<CouponFragmentInfo> infoList) {
         // Only the page on screen is moved to the resumed state; the other pages stop at started.
         super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
         this.mFragments = infoList;
      }

      @Override
      public Fragment getItem(int position) {
         return mFragments.get(position).mFragment;
      }

      @Override
      public int getCount() {
         return mFragments.size();
      }

      @Override
      public CharSequence getPageTitle(int position) {
         return mFragments.get(position).mName;
      }

      /**
       * A reload brings new fragments, so each is told apart from the one it replaces and every old
       * page is dropped.
       */
      @Override
      public long getItemId(int position) {
         return System.identityHashCode(getItem(position));
      }

      /**
       * Reporting every page as gone makes notifyDataSetChanged destroy and recreate each one, so
       * a second load never shows fragments from the first.
       */
      @Override
      public int getItemPosition(@NonNull Object object) {
         return POSITION_NONE;
      }
   }

   /**
    * Runs after a login started from the need-login dialog: flags the home and my-course fragments
    * to reload their data, then shows the loading page while coupons are fetched again.
    */
   private final ITencentLoginListener mTencentLoginListener = () -> {
      HomeFragment.mNeedUpdateData = true;
      MyCourseFragment.mNeedUpdateData = true;
      retryGetResource();
   };

   /**
    * Messages from the command thread are handled on the thread that built this handler, the main
    * thread, because the activity's fields are set during its construction; the weak reference
    * lets a closed activity be collected while messages wait.
    */
   private static class MyHandler extends Handler {
      private final WeakReference<MyCouponsActivity> reference;

      MyHandler(MyCouponsActivity activity) {
         reference = new WeakReference<>(activity);
      }

      @Override
      public void handleMessage(Message msg) {
         MyCouponsActivity activity = reference.get();
         // Once the activity has been collected, the message is dropped.
         if (activity != null) {
            activity.handleMsg(msg);
         }
      }
   }

   private final MyHandler mHandler = new MyHandler(this);

   /**
    * Runs on the main thread and is where command results reach the views, the fragment list and
    * the load overlay.
    */
   public void handleMsg(Message msg) {
      switch (msg.what) {
         case MSG_ID_GET_COUPONS_SUCCESS:
            // The order added fixes the tab order. The coupon type given to newInstance matches
            // the tab position. A reload replaces the tabs of the previous one.
            mFragments.clear();
            mFragments.add(new CouponFragmentInfo("未使用", CouponsFragment.newInstance(CouponsFragment.COUPON_TYPE_VALID, mMyCouponsValid)));
            mFragments.add(new CouponFragmentInfo("已使用", CouponsFragment.newInstance(CouponsFragment.COUPON_TYPE_USED, mMyCouponsUsed)));
            mFragments.add(new CouponFragmentInfo("已过期", CouponsFragment.newInstance(CouponsFragment.COUPON_TYPE_EXPIRED, mMyCouponsExpired)));
            // The adapter holds this same list, so it picks up the three new entries once
            // notified.
            mPageAdapter.notifyDataSetChanged();
            mLoadService.showSuccess();
            break;
         case MSG_ID_CMD_FAIL_NETWORK_ERROR:
            mLoadService.showCallback(NetworkErrorCallback.class);
            break;
         case MSG_ID_CMD_FAIL_SYS_BUSY:
            mLoadService.showCallback(SysBusyCallback.class);
            break;
         case MSG_ID_CMD_FAIL_UNKNOWN_ERROR:
            mLoadService.showCallback(UnknownErrorCallback.class);
            break;
         case MSG_ID_CMD_FAIL_NEED_LOGIN:
            // The content is shown under the prompt, and no dialog is opened for an activity that
            // is closing.
            mLoadService.showSuccess();
            if (isFinishing()) {
               return;
            }
            // Confirming closes this dialog and opens the application's login dialog, whose
            // listener reloads the coupons after a successful login.
            new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                  .setTitleText(getString(R.string.login_alert_title))
                  .setContentText("请登录查看你的专属优惠券")
                  .setConfirmText(getString(R.string.btn_login))
                  .setConfirmClickListener(sweetAlertDialog -> {
                     sweetAlertDialog.dismissWithAnimation();
                     ((MyApplication) getApplication()).showLoginDlg(mTencentLoginListener);
                  })
                  .show();
            break;
         // Sent by the login broadcast receiver; does the same as mTencentLoginListener.
         case MSG_ID_CMD_RETRY_GET_RESOURCE:
            HomeFragment.mNeedUpdateData = true;
            MyCourseFragment.mNeedUpdateData = true;
            retryGetResource();
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_my_coupons);
      mTabLayout = findViewById(R.id.tb_my_coupons);
      mViewPager = findViewById(R.id.vp_my_coupons);
      super.setToolbarTitle(R.string.about_me_coupons);

      // Listens for ACTION_ID_WECHAT_LOGIN_SUCCESS so that a login finished elsewhere reloads this
      // screen; the receiver is unregistered in onDestroy.
      mBroadcastReceiver = new MyBroadcastReceiver();
      IntentFilter filter = new IntentFilter();
      filter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
      registerReceiver(mBroadcastReceiver, filter);

      // Wraps the content in a load overlay; tapping an error page shows the loading page and
      // sends the request again. The three error pages get empty setup callbacks.
      mLoadService = LoadSir.getDefault().register(this, v -> {
         mLoadService.showCallback(LoadingCallback.class);
         getMyCoupons();
      }).setCallBack(NetworkErrorCallback.class, (context, view) -> {})
            .setCallBack(SysBusyCallback.class, (context, view) -> {})
            .setCallBack(UnknownErrorCallback.class, (context, view) -> {});

      // The adapter starts with an empty list, so no tabs show until the first success message.
      mPageAdapter = new TabPageAdapter(getSupportFragmentManager(), mFragments);
      mViewPager.setAdapter(mPageAdapter);
      mTabLayout.setupWithViewPager(mViewPager);

      getMyCoupons();
   }

   /**
    * Starts one coupon request, first interrupting and joining the previous thread so that two
    * never run at once; the join blocks the calling thread until the old thread returns.
    */
   private void getMyCoupons() {
      if (mGetMyCouponsCmdThread != null) {
         RedApi.getInstance().interruptCommand(mCmdHandle);
         try {
            mGetMyCouponsCmdThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         // Its result is replaced by this request's, whose thread fills the coupon lists anew.
         mHandler.removeMessages(MSG_ID_GET_COUPONS_SUCCESS);
      }
      // Set before the thread starts, so a later getMyCoupons or onDestroy interrupts this
      // request's command.
      mCmdHandle = RedApi.getInstance().getHandle();
      mGetMyCouponsCmdThread = new Thread(() -> {
         JSONObject jsonReq = new JSONObject();
         try {
            jsonReq.put("cmd", "getCoupons");
            jsonReq.put("appId", AppConstants.RED_APP_ID);
            jsonReq.put("sessionId", ((MyApplication) getApplication()).getRedSessionId());
            // Blocks until RedApi replies; null counts as a network failure, and a non-null reply
            // that is not valid JSON throws JSONException and shows the unknown-error page.
            String result = RedApi.getInstance().execCommand(mCmdHandle, jsonReq.toString());
            if (result == null) {
               mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
            } else {
               JSONObject jsonRes = new JSONObject(result);
               // errCode 0 is success, -10 asks for a login, and any other value shows the
               // unknown-error page; a missing errCode throws JSONException, which also leads to
               // the unknown-error page.
               int errCode = jsonRes.getInt("errCode");
               if (errCode == 0) {
                  // New lists, so a retry does not keep coupons from the previous response and
                  // the tabs on screen keep theirs until the new tabs replace them.
                  mMyCouponsValid = new ArrayList<>();
                  mMyCouponsUsed = new ArrayList<>();
                  mMyCouponsExpired = new ArrayList<>();
                  JSONObject jsonCmdResult = jsonRes.getJSONObject("cmdResult");
                  JSONArray coupons = jsonCmdResult.getJSONArray("coupon");
                  CouponsInfo couponInfo;
                  JSONObject couponJsn;
                  // Every field read here must be present with the right type; one bad field
                  // throws JSONException, which drops the whole reply and shows the unknown-error
                  // page.
                  for (int i = 0; i < coupons.length(); i++) {
                     couponInfo = new CouponsInfo();
                     couponJsn = coupons.getJSONObject(i);
                     couponInfo.mCouponId = couponJsn.getString("id");
                     couponInfo.mType = couponJsn.getInt("type");
                     couponInfo.mName = couponJsn.getString("name");
                     couponInfo.mAmount = couponJsn.getInt("amount");
                     couponInfo.expireDates = couponJsn.getInt("expireDates");
                     couponInfo.reclaimDate = couponJsn.getString("reclaimDate");
                     couponInfo.used = couponJsn.getBoolean("used");
                     // Used coupons go to the used tab whatever their dates; only unused ones are
                     // checked for expiry.
                     if (couponInfo.used) {
                        mMyCouponsUsed.add(couponInfo);
                     } else {
                        // A new formatter is made per coupon, and reclaimDate is read as local
                        // midnight of that day.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        try {
                           Date reclaimDate = sdf.parse(couponInfo.reclaimDate);
                           Date nowDate = new Date(System.currentTimeMillis());
                           if (reclaimDate != null) {
                              // expired once more than expireDates days have passed since reclaimDate
                              int left = (int) ((nowDate.getTime() - reclaimDate.getTime()) / 1000);
                              // Compares seconds since reclaimDate with expireDates whole days.
                              // With expireDates 7 the limit is 7 * 24 * 3600 = 604800, so a
                              // coupon 8 days past reclaimDate (691200 seconds) is expired. One
                              // exactly 604800 seconds past stays valid because the test is
                              // strictly greater.
                              if (left > couponInfo.expireDates * 24 * 3600) {
                                 mMyCouponsExpired.add(couponInfo);
                              } else {
                                 mMyCouponsValid.add(couponInfo);
                              }
                           }
                        } catch (ParseException e) {
                           // A reclaimDate that does not parse puts this coupon in no list, and
                           // the rest of the reply still loads.
                           e.printStackTrace();
                        }
                     }
                  }
                  // Sent only after all three lists are complete; handleMsg reads the fields,
                  // which now point to the new lists.
                  mHandler.sendEmptyMessage(MSG_ID_GET_COUPONS_SUCCESS);
               } else if (errCode == -10){
                  mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NEED_LOGIN);
               } else {
                  mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
               }
            }
         } catch (JSONException e) {
            e.printStackTrace();
            // Parsing errors at any step end up on the same unknown-error page as an unexpected
            // errCode.
            mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
         }
      });
      mGetMyCouponsCmdThread.start();
   }

   /**
    * Shows the loading page before requesting again; both login paths go through here.
    */
   private void retryGetResource() {
      mLoadService.showCallback(LoadingCallback.class);
      getMyCoupons();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cancels the current command and waits for its thread before its result is dropped and the
      // receiver is unregistered.
      if (mGetMyCouponsCmdThread != null) {
         RedApi.getInstance().interruptCommand(mCmdHandle);
         try {
            mGetMyCouponsCmdThread.join();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
      // A result still queued is dropped, as the screen it was for is gone.
      mHandler.removeCallbacksAndMessages(null);
      if (mBroadcastReceiver != null) {
         unregisterReceiver(mBroadcastReceiver);
         mBroadcastReceiver = null;
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Hands activity results to the login SDK together with the application's mQQLoginListener,
      // so a login that returns to this activity reaches that listener.
      Tencent.onActivityResultData(requestCode, resultCode, data, ((MyApplication) getApplication()).mQQLoginListener);
   }

   private class MyBroadcastReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Any other action is ignored; the reload goes through mHandler, the same way as the
         // command results.
         if (action != null && action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)) {
            mHandler.sendEmptyMessage(MSG_ID_CMD_RETRY_GET_RESOURCE);
         }
      }
   }
}
