/*
 * Shows the chapters of one course as a list with prices and purchase state. The list first comes
 * from the launching intent, and it is fetched again from the server after a retry, a purchase or
 * a WeChat login broadcast. A fetch runs on a worker thread that sends a command through RedApi,
 * keeps only the chapters of the course whose id equals mCourseId, and posts them to mHandler,
 * which refills the shared list in place and redraws the adapter. Failures reach mHandler as
 * message ids that switch the LoadSir page. A tap on a row opens the player, a tap on its purchase
 * area opens a purchase screen, and a successful purchase triggers the next fetch.
 */
package com.aldevia.gaozhonghuaxue.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tencent.tauth.Tencent;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.ui.VideoCoursePurchaseActivity;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.gaozhonghuaxue.utils.AdManager;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListActivity extends SwipeBackBaseActivity {
    /**
     * Request code that links the purchase screen started from a row to the branch in
     * onActivityResult. Any other request code is handed to the Tencent SDK there.
     */
    private final int REQUEST_CODE_PAY = 10086;
    private MyBroadcastReceiver mBroadcastReceiver;
    private String mCourseName;
    private String mCourseId;
    private ListView mChapterListView;
    private CourseChapterListAdapter mCourseChapterListAdapter;
    private RelativeLayout mLayoutBannerContainer;
    private UnifiedBannerView mBannerAd;
    private List<CourseChapterInfo> mCourseChapterList;
    private Thread mGetVideoCourseListCmdThread;
    private LoadService mLoadService;
    /**
     * Message ids sent by the worker thread in getVideoCourseList and dispatched in mHandler. Only
     * the success message carries a payload, the parsed chapter list, as its obj.
     */
    private final int MSG_ID_GET_COURSE_LIST_SUCCESS = 0;
    private final int MSG_ID_CMD_FAIL_NETWORK_ERROR = 1;
    private final int MSG_ID_CMD_FAIL_SYS_BUSY = 2;
    private final int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 3;
    /**
     * Handle of the command currently run by mGetVideoCourseListCmdThread. It is used to interrupt
     * that command before a new fetch starts.
     */
    private int mCmdHandle = 0;
    /**
     * Runs on the thread that created the activity, which is the main thread. Worker threads
     * report results here by message id. The list is refilled and redrawn only if the activity is
     * not finishing. The error pages switch the LoadSir layer regardless.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_GET_COURSE_LIST_SUCCESS:
                    if (!isFinishing()) {
                        mCourseChapterList.clear();
                        // msg.obj is the ArrayList built by the worker. Copying it into the
                        // existing list keeps the adapter pointing at the same object it was given
                        // in onCreate.
                        mCourseChapterList.addAll((List<CourseChapterInfo>) msg.obj);
                        mCourseChapterListAdapter.notifyDataSetChanged();
                        mLoadService.showSuccess();
                    }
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
            }
            // Returning false lets the Handler's own handleMessage run after this callback, which
            // for a plain Handler does nothing.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list);
        mChapterListView = findViewById(R.id.lv_course_list_chapters);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);
        // COURSE_NAME and COURSE_ID are passed on unchanged to the player and purchase screens.
        // The toolbar title is set only when a name was given.
        mCourseName = getIntent().getStringExtra("COURSE_NAME");
        mCourseId = getIntent().getStringExtra("COURSE_ID");
        // The adapter and the refetch share this list object: a refetch's result clears and
        // refills it in place, so it must be a mutable list and not replaced.
        mCourseChapterList = getIntent().getParcelableArrayListExtra("COURSES");
        if (mCourseName != null) {
            super.setToolbarTitle(mCourseName);
        }
        // Tapping a LoadSir callback page reruns the fetch behind a loading page. The three
        // setCallBack hooks do nothing, and the final showSuccess shows the list from the intent
        // at once, so no fetch happens on start.
        mLoadService = LoadSir.getDefault().register(this, v -> {
            mLoadService.showCallback(LoadingCallback.class);
            getVideoCourseList();
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {

        }).setCallBack(SysBusyCallback.class, (context, view) -> {


        }).setCallBack(UnknownErrorCallback.class, (context, view) -> {

        }).showSuccess();
        // The receiver stays registered until onDestroy unregisters it. While it is registered, a
        // WeChat login broadcast fetches the list again.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
        registerReceiver(mBroadcastReceiver, intentFilter);
        // The listener gets the clicked view's id and the row position. The root area opens the
        // player for that chapter's catalog id. The purchase area opens the purchase screen for a
        // result, passing that row's cover, price, original price and goods id.
        mCourseChapterListAdapter = new CourseChapterListAdapter(this, mCourseChapterList, (viewId, position) -> {
            if (viewId == R.id.layout_course_list_item_root) {
                Intent i = new Intent(this, VideoPlayerActivity.class);
                i.putExtra("COURSE_NAME", mCourseName);
                i.putExtra("COURSE_ID", mCourseId);
                i.putExtra("CATALOG_ID", mCourseChapterList.get(position).mCatalogId);
                startActivity(i);
            } else if (viewId == R.id.layout_course_list_item2_purchase) {
                Intent i = new Intent(this, VideoCoursePurchaseActivity.class);
                i.putExtra("COURSE_NAME", mCourseName);
                i.putExtra("COURSE_COVER", mCourseChapterList.get(position).mCoverURL);
                i.putExtra("PRICE", mCourseChapterList.get(position).mPrice);
                i.putExtra("ORI_PRICE", mCourseChapterList.get(position).mOriPrice);
                i.putExtra("GOODS_ID", mCourseChapterList.get(position).mGoodsId);
                startActivityForResult(i, REQUEST_CODE_PAY);
            }
        });
        mChapterListView.setAdapter(mCourseChapterListAdapter);
        loadAd();
    }

    /**
     * The banner view is built once and inserted at index 0 of the container, and later calls only
     * reload it. Nothing happens while AdManager.enableAd returns false.
     */
    private void loadAd() {
        if (AdManager.enableAd(this)) {
            if (mBannerAd == null) {
                mBannerAd = new UnifiedBannerView(this, AppConstants.GDT_APP_ID, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                    @Override
                    public void onNoAD(AdError adError) {

                    }

                    @Override
                    public void onADReceive() {
                        // The container is shown when an ad arrives or is exposed. onNoAD leaves
                        // its visibility as it is.
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADExposure() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADClosed() {
                        // Closing the banner opens a dialog with the purchase alert text unless
                        // the activity is finishing. Both of its buttons only dismiss it.
                        if (!isFinishing()) {
                            new SweetAlertDialog(CourseListActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText(getString(R.string.tips))
                                    .setContentText(getString(R.string.purchase_alert_message))
                                    .setConfirmText(getString(R.string.btn_ok))
                                    .setConfirmClickListener(SweetAlertDialog::dismissWithAnimation)
                                    .setCancelText(getString(R.string.btn_cancel))
                                    .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                                    .show();
                        }
                    }

                    @Override
                    public void onADClicked() {

                    }

                    @Override
                    public void onADLeftApplication() {

                    }

                    @Override
                    public void onADOpenOverlay() {

                    }

                    @Override
                    public void onADCloseOverlay() {

                    }
                });
                mLayoutBannerContainer.addView(mBannerAd, 0);
            }
            mBannerAd.loadAD();
        }
    }

    @Override
    protected void onResume() {
        // Container visibility is worked out again from AdManager.enableAd on every resume. So it
        // is hidden when ads are off, even if the banner callbacks showed it earlier.
        if (AdManager.enableAd(this)) {
            mLayoutBannerContainer.setVisibility(View.VISIBLE);
        } else {
            mLayoutBannerContainer.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches registerReceiver in onCreate, and clearing the field stops a second unregister.
        // The banner is destroyed only if loadAd created it.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAY) {
            // Result code 2 from the purchase screen sets the static reload flags of HomeFragment
            // and MyCourseFragment and fetches this list again behind a loading page, so the
            // purchased state of the rows is refreshed.
            if (resultCode == 2) {
                HomeFragment.mNeedUpdateData = true;
                MyCourseFragment.mNeedUpdateData = true;
                mLoadService.showCallback(LoadingCallback.class);
                getVideoCourseList();
            }
        } else {
            // Results for other request codes go to the Tencent SDK together with the
            // application's QQ login listener.
            Tencent.onActivityResultData(requestCode, resultCode, data, ((MyApplication) getApplication()).mQQLoginListener);
        }
    }

    /**
     * Adapter over the activity's chapter list object, which it keeps and does not copy. Changes
     * made to that list show after notifyDataSetChanged.
     */
    private static class CourseChapterListAdapter extends BaseAdapter {

        /**
         * Gets the id of the clicked view and the row position, so one callback serves both
         * clickable areas of a row.
         */
        interface OnCourseItemClickListener {
            void onClick(int viewId, int courseIndex);
        }

        /**
         * Views of one row, looked up once when the row is inflated and kept in the row's tag for
         * reuse.
         */
        static class ChapterListItemHolder {
            LinearLayout layoutCourseItem;
            ImageView ivThumbnail;
            TextView tvCourseName;
            TextView tvPrice;
            TextView tvOriPrice;
            TextView tvPurchaseTimes;
            TextView tvVideoCnt;
            LinearLayout layoutPurchase;
            LinearLayout layoutPurchased;
        }

        private Context mContext;
        private List<CourseChapterInfo> mChapterList;
        private OnCourseItemClickListener mOnItemClickListener;

        CourseChapterListAdapter(Context context, List<CourseChapterInfo> chapterList, OnCourseItemClickListener itemClickListener) {
            this.mContext = context;
            this.mChapterList = chapterList;
            this.mOnItemClickListener = itemClickListener;
        }

        @Override
        public int getCount() {
            return mChapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return mChapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across a refill.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChapterListItemHolder holder;
            // A recycled row already carries its holder in the tag. Only a new row is inflated and
            // has its views looked up.
            if (convertView == null) {
                holder = new ChapterListItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_course_list_item2, parent, false);
                holder.layoutCourseItem = convertView.findViewById(R.id.layout_course_list_item_root);
                holder.ivThumbnail = convertView.findViewById(R.id.iv_course_list_item2_thumb);
                holder.tvCourseName = convertView.findViewById(R.id.iv_course_list_item2_name);
                holder.tvPrice = convertView.findViewById(R.id.tv_course_list_item2_price);
                holder.tvOriPrice = convertView.findViewById(R.id.tv_course_list_item2_ori_price);
                holder.tvPurchaseTimes = convertView.findViewById(R.id.tv_course_list_item2_purchase_times);
                holder.tvVideoCnt = convertView.findViewById(R.id.tv_course_list_item2_video_cnt);
                holder.layoutPurchase = convertView.findViewById(R.id.layout_course_list_item2_purchase);
                holder.layoutPurchased = convertView.findViewById(R.id.layout_course_list_item2_purchased);
                convertView.setTag(holder);
            } else {
                holder = (ChapterListItemHolder) convertView.getTag();
            }
            // Rows are reused for other positions, so the position is stored in the tags and both
            // listeners are set again on each bind. Each click reads the tag when it happens.
            holder.layoutCourseItem.setTag(position);
            holder.layoutPurchase.setTag(position);
            holder.layoutCourseItem.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(v.getId(), (int) v.getTag());
                }
            });
            holder.layoutPurchase.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClick(v.getId(), (int) v.getTag());
                }
            });
            if (mChapterList.get(position).mPurchased) {
                holder.layoutPurchase.setVisibility(View.INVISIBLE);
            } else {
                holder.layoutPurchase.setVisibility(View.VISIBLE);
            }
            // A null or empty cover URL gets the default thumbnail. Otherwise Glide loads the URL
            // returned by the application's HTTP proxy for the cover URL.
            if (mChapterList.get(position).mCoverURL != null && mChapterList.get(position).mCoverURL.length() > 0) {
                String proxyUrl = MyApplication.getHttpProxy(mContext).getProxyUrl(mChapterList.get(position).mCoverURL);
                Glide.with(mContext)
                        .load(proxyUrl)
                        .into(holder.ivThumbnail);
            } else {
                holder.ivThumbnail.setImageResource(R.drawable.default_video_thumb);
            }
            holder.tvCourseName.setText(mChapterList.get(position).mCourseName);
            // Prices are divided by 100 and printed with two decimals after a small currency sign,
            // so a price of 1990 shows as ¥19.90. The original price uses the same format and is
            // struck through.
            holder.tvPrice.setText(Html.fromHtml(String.format(Locale.getDefault(), "<small>¥</small>%.2f", mChapterList.get(position).mPrice * 1.0f / 100)));
            holder.tvOriPrice.setText(Html.fromHtml(String.format(Locale.getDefault(), "<small>¥</small>%.2f", mChapterList.get(position).mOriPrice * 1.0f / 100)));
            holder.tvOriPrice.getPaint().setFlags(holder.tvOriPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvPurchaseTimes.setText(String.format(Locale.getDefault(), "%d人已购买", mChapterList.get(position).mPurchaseTimes));
            holder.tvVideoCnt.setText(String.format(Locale.getDefault(), "视频:%d集", mChapterList.get(position).mVideoCnt));
            // This pair sets the final state of the row. A purchased row hides the purchase area
            // and shows the purchased mark, and an unpurchased row does the reverse.
            if (mChapterList.get(position).mPurchased) {
                holder.layoutPurchase.setVisibility(View.GONE);
                holder.layoutPurchased.setVisibility(View.VISIBLE);
            } else {
                holder.layoutPurchase.setVisibility(View.VISIBLE);
                holder.layoutPurchased.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    private void getVideoCourseList() {
        // mGetVideoCourseListCmdThread is null only before the first call. After that the previous
        // thread is interrupted through its command handle and then joined on the calling thread,
        // so this call waits until the old request returns.
        if (mGetVideoCourseListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetVideoCourseListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The new handle is stored only after the old thread has ended, because the running thread
        // reads mCmdHandle from the field when it calls execCommand.
        mCmdHandle = RedApi.getInstance().getHandle();
        mGetVideoCourseListCmdThread = new Thread(() -> {
            // The command asks for all chapters of the GAOZHONG grade and carries the app id and
            // the current session id.
            JSONObject cmdJson = new JSONObject();
            try {
                cmdJson.put("cmd", "getAllVideoCourseChapters");
                cmdJson.put("appId", AppConstants.RED_APP_ID);
                cmdJson.put("sessionId", ((MyApplication) getApplication()).getRedSessionId());
                cmdJson.put("grade", "GAOZHONG");
                String cmdResp = RedApi.getInstance().execCommand(mCmdHandle, cmdJson.toString());
                // A null response is shown as a network error, and a nonzero errCode as an unknown
                // error.
                if (cmdResp == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                    return;
                } else {
                    Log.d("xiao", "resp:" + cmdResp);
                    JSONObject respJson = new JSONObject(cmdResp);
                    if (respJson.getInt("errCode") == 0) {
                        JSONObject cmdResultJson = respJson.getJSONObject("cmdResult");
                        JSONArray coursesJson = cmdResultJson.getJSONArray("course");
                        List<CourseChapterInfo> chapterList = new ArrayList<>();
                        for (int i = 0; i < coursesJson.length(); i++) {
                            JSONObject courseJson = coursesJson.getJSONObject(i);
                            // The server returns all courses for the grade. Only the chapters of
                            // the course whose id matches are collected. If nothing matches, the
                            // list shows no chapters.
                            if (courseJson.getString("id").equals(mCourseId)) {
                                JSONArray chaptersJson = courseJson.getJSONArray("chapter");
                                for (int j = 0; j < chaptersJson.length(); j++) {
                                    JSONObject chapterJson = chaptersJson.getJSONObject(j);
                                    // vCnt and purchaseTimes may be absent and then count as 0.
                                    // Every other field is required: a missing one throws
                                    // JSONException, which drops the whole result and shows the
                                    // unknown error page.
                                    int videoCnt = chapterJson.has("vCnt") ? chapterJson.getInt("vCnt") : 0;
                                    int purchaseTimes = chapterJson.has("purchaseTimes") ? chapterJson.getInt("purchaseTimes") : 0;
                                    CourseChapterInfo chapterInfoItem = new CourseChapterInfo(chapterJson.getString("courseName"),
                                            chapterJson.getString("courseDesc"),
                                            chapterJson.getString("courseId"),
                                            chapterJson.getString("catalogId"),
                                            chapterJson.getString("coverURL"),
                                            chapterJson.getString("goodsId"),
                                            chapterJson.getBoolean("purchased"),
                                            chapterJson.getInt("price"),
                                            chapterJson.getInt("oriPrice"),
                                            videoCnt,
                                            purchaseTimes, null);
                                    chapterList.add(chapterInfoItem);
                                }
                                // Reading stops at the first course whose id matches.
                                break;
                            }
                        }
                        // The chapters go to the main thread with the result, where mHandler puts
                        // them in the adapter's list.
                        mHandler.obtainMessage(MSG_ID_GET_COURSE_LIST_SUCCESS, chapterList).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                        return;
                    }
                }
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetVideoCourseListCmdThread.start();
    }

    /**
     * Inner class, so it can reach the activity. It reacts only to the WeChat login action: it
     * flags both fragments for reload and fetches this list again behind a loading page.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)) {
                HomeFragment.mNeedUpdateData = true;
                MyCourseFragment.mNeedUpdateData = true;
                mLoadService.showCallback(LoadingCallback.class);
                getVideoCourseList();
            }
        }
    }
}
