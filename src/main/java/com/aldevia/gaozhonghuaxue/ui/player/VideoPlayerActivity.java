/*
 * Plays the videos of one course chapter and records what the user watched. The screen sizes the
 * player to a 16:9 box, then asks a background thread for the chapter's video list. The reply
 * fills the list tab, the price bar and an optional description tab, and starts the video at
 * mVideoIndex. Starting a video asks a second background thread for its play URL. Both worker
 * threads write shared fields and then post a message id to mHandler, so every view change happens
 * on the main thread. Play history is saved when a video starts and again on each pause. Login,
 * payment and retry results all reload the list through updateVideoCourseList.
 */
package com.aldevia.gaozhonghuaxue.ui.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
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
import com.aldevia.gaozhonghuaxue.model.PlayHistoryInfo;
import com.aldevia.gaozhonghuaxue.model.VideoItemInfo;
import com.aldevia.gaozhonghuaxue.ui.VideoCoursePurchaseActivity;
import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.utils.AdManager;
import com.aldevia.gaozhonghuaxue.utils.ITencentLoginListener;
import com.aldevia.gaozhonghuaxue.utils.PlayHistoryManager;
import com.aldevia.gaozhonghuaxue.widgets.RedJzvdStd;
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

/**
 * Handles clicks on the purchase button itself, and receives taps on list items from
 * VideoPlayerVideoListFragment through onVideoItemClick.
 */
public class VideoPlayerActivity extends SwipeBackBaseActivity implements View.OnClickListener, VideoPlayerVideoListFragment.OnFragmentInteractionListener {

    private RelativeLayout mLayoutPlayerContainer;
    private RedJzvdStd mJzvdStd;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TextView mTvPrefPrice;
    private TextView mTvOriPrice;
    private LinearLayout mLayoutPurchase;
    private Button mBtnPurchase;
    private RelativeLayout mLayoutBannerContainer;

    /**
     * Prices are whole numbers in hundredths of the currency unit. The list reply sets them, and
     * they are shown divided by 100.
     */
    private int mPrice;
    private int mOriPrice;
    /**
     * Comes from the list reply; when true, the purchase bar is hidden whatever the price.
     */
    private boolean mPurchased;
    private String mCoverURL;
    private String mGoodsId;
    /**
     * The course and catalog ids come from the launching intent and are sent unchanged in both
     * server requests and in every history record.
     */
    private String mCourseId;
    private String mCatalogId;
    private String mChapterName;
    private String mCourseDesc;
    private String mCourseName;
    private UnifiedBannerView mBannerAd;

    private LoadService mLoadService;

    private VideoPlayerCourseSummaryFragment mCourseSummaryFragment;
    private VideoPlayerVideoListFragment mVideoListFragment;

    private MyBroadcastReceiver mBroadcastReceiver;

    /**
     * Worker threads send these ids to mHandler. Ids 4 to 9 answer the play-info request and ids
     * 10 to 13 answer the list request, so each request family has its own handlers.
     */
    private final int MSG_ID_GET_ALI_VOD_PLAYINFO_SUCCESS = 4;
    private final int MSG_ID_CMD_FAIL_NETWORK_ERROR = 5;
    private final int MSG_ID_CMD_FAIL_SYS_BUSY = 6;
    private final int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 7;
    private final int MSG_ID_CMD_FAIL_NEED_LOGIN = 8;
    private final int MSG_ID_CMD_FAIL_NEED_PURCHASE = 9;
    private final int MSG_ID_GET_VIDEO_LIST_SUCCESS = 10;
    private final int MSG_ID_GET_VIDEO_LIST_FAIL_NETWORK_ERROR = 11;
    private final int MSG_ID_GET_VIDEO_LIST_FAIL_SYS_BUSY = 12;
    private final int MSG_ID_GET_VIDEO_LIST_FAIL_UNKNOWN_ERROR = 13;


    /**
     * Marks results from VideoCoursePurchaseActivity in onActivityResult. Any other request code
     * goes to the Tencent login SDK.
     */
    final private int REQUEST_CODE_PAY = 10086;

    /**
     * Holds the last thread started by each request method, so that the next call can interrupt it
     * and join it before starting a new one.
     */
    private Thread mGetAliVodPlayInfoCmdThread;
    private Thread mGetVideoListCmdThread;

    /**
     * RedApi handles for the current play-info and list commands. interruptCommand needs them to
     * cancel the matching command.
     */
    private int mCmdHandle = 0;
    private int mVideoListCmdHandle = 0;

    /**
     * Written by the play-info thread before it posts its success message, then read on the main
     * thread to build the proxy URL.
     */
    private String mVideoUrl;
    private String mVideoId;
    private String mVideoName;
    private String mThumbnailUrl;
    /**
     * The duration from the play-info reply, stored in each history record as the video length in
     * seconds.
     */
    private int mVideoDuration = 0;

    /**
     * Set only when a play URL has been handed to the player, and never cleared here. Until then,
     * onPause saves no history and the pause/resume calls to the player are skipped.
     */
    private boolean mHasVideoPlayerStarted = false;

    /**
     * Holds at most one CourseChapterInfo, built from the last successful list reply. It is
     * returned to the caller on back press.
     */
    private List<CourseChapterInfo> mVideoCourseList = new ArrayList<>();
    /**
     * The chapter's videos in reply order. mVideoIndex indexes into this list, which is also
     * handed to the list fragment.
     */
    private List<VideoItemInfo> mVideoList = new ArrayList<>();
    /**
     * Position of the current video in mVideoList. List taps change it, and the list reply and the
     * player listener start it only when it is below the list size.
     */
    private int mVideoIndex = 0;

    /**
     * Pager adapter that reads mFragments directly. Appending to that list and then calling
     * notifyDataSetChanged is what adds a tab later.
     */
    static class TabPageAdapter extends FragmentPagerAdapter {
        private List<VideoPlayerFragmentInfo> mFragments;

        TabPageAdapter(FragmentManager fragmentManager, List<VideoPlayerFragmentInfo> fragments) {
            super(fragmentManager);
            mFragments = fragments;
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
            return mFragments.get(position).mTitle;
        }
    }

    /**
     * Pages in tab order. The list fragment is always added in onCreate; the description page goes
     * before it only if a description was already known, and otherwise it is appended after the
     * list reply.
     */
    private final List<VideoPlayerFragmentInfo> mFragments = new ArrayList<>();
    private TabPageAdapter mPageAdapter;

    @Override
    protected boolean isStatusColorDark() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        findViews();

        WindowManager wm = this.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The screen width in pixels is the base for the player's 16:9 height.
        int width = dm.widthPixels;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayoutPlayerContainer.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // For a screen 1080 px wide, 1080 * 9 / 16 = 607.5 is cut to 607 px high.
        params.height = (int) ((float) width * 9 / 16);
        mLayoutPlayerContainer.setLayoutParams(params);

        // Name and ids for this chapter come from the launching intent. Price, description and
        // purchase state arrive later with the list reply.
        mCourseName = getIntent().getStringExtra("COURSE_NAME");
        mCourseId = getIntent().getStringExtra("COURSE_ID");
        mCatalogId = getIntent().getStringExtra("CATALOG_ID");

        // The description tab is built here only if mCourseDesc is already non-empty. Otherwise
        // the list success handler creates it.
        if (mCourseDesc != null && mCourseDesc.length() > 0) {
            mCourseSummaryFragment = VideoPlayerCourseSummaryFragment.newInstance(mCourseDesc);
        }

        mVideoListFragment = VideoPlayerVideoListFragment.newInstance();

        if (mCourseSummaryFragment != null) {
            mFragments.add(new VideoPlayerFragmentInfo(mCourseSummaryFragment, "课程介绍"));
        }

        if (mVideoListFragment != null) {
            mFragments.add(new VideoPlayerFragmentInfo(mVideoListFragment, "视频列表"));
        }

        updateVideoCourseInfo();

        mPageAdapter = new TabPageAdapter(getSupportFragmentManager(), mFragments);
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // A single page needs no tab strip, so the strip is shown only when both pages exist.
        if (mFragments.size() > 1) {
            mTabLayout.setVisibility(View.VISIBLE);
        } else {
            mTabLayout.setVisibility(View.GONE);
        }

        mBtnPurchase.setOnClickListener(this);
        // When RedJzvdStd fires this listener, the video at mVideoIndex is requested again through
        // startPlayVideo, which repeats the play-info request. This happens only if the index is
        // still inside the list.
        mJzvdStd.setListener(() -> {
            if (mVideoList != null && mVideoIndex < mVideoList.size()) {
                startPlayVideo(mVideoList.get(mVideoIndex).mTitle, mVideoList.get(mVideoIndex).mUrl,
                        mVideoList.get(mVideoIndex).mThumbUrl);
            }
        });

        // Tab 1 exists only when the description page sits at index 0. In that case the list page
        // is selected; with a single page, getTabAt(1) is null and nothing happens.
        TabLayout.Tab tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            tab.select();
            mViewPager.setCurrentItem(1);
        }

        // Listens for the WeChat login success action. The receiver is unregistered in onDestroy.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS);
        registerReceiver(mBroadcastReceiver, intentFilter);

        // LoadSir covers this activity's content. Tapping a callback page shows the loading page
        // and requests the list again, and the three error pages share that behaviour.
        mLoadService = LoadSir.getDefault().register(this, v -> {
            mLoadService.showCallback(LoadingCallback.class);
            updateVideoCourseList();
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {
        }).setCallBack(SysBusyCallback.class, (context, view) -> {
        }).setCallBack(UnknownErrorCallback.class, (context, view) -> {
        });

        // The list is requested once the pager's first layout has made the list fragment's view,
        // which its reply fills; playback only starts once the list reply arrives.
        mViewPager.post(this::updateVideoCourseList);
        // The banner is requested at once, independent of the list request.
        loadBannerAd();
    }

    private void findViews() {
        mLayoutPlayerContainer = findViewById(R.id.layout_video_player_container);
        mJzvdStd = findViewById(R.id.videoplayer);
        mTabLayout = findViewById(R.id.tb_video_player_video_list);
        mViewPager = findViewById(R.id.vp_video_player_viewpager);
        mTvPrefPrice = findViewById(R.id.tv_video_player_pref_price);
        mTvOriPrice = findViewById(R.id.tv_video_player_orig_price);
        mLayoutPurchase = findViewById(R.id.layout_purchase_container);
        mBtnPurchase = findViewById(R.id.btn_video_player_purchase);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);
    }

    /**
     * Builds and loads the banner only when AdManager allows ads. If ads are off, mBannerAd stays
     * null and onDestroy skips destroying it.
     */
    private void loadBannerAd() {
        if (AdManager.enableAd(this)) {
            mBannerAd = new UnifiedBannerView(this, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                @Override
                public void onADReceive() {
                    mLayoutBannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNoAD(AdError adError) {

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
                public void onADExposure() {
                    mLayoutBannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onADCloseOverlay() {

                }

                // When the banner is closed, a user with no session id gets a login prompt. A
                // logged-in user gets the purchase prompt, whose confirm button finishes this
                // activity.
                @Override
                public void onADClosed() {
                    // A null or empty session id from the application counts as not logged in.
                    MyApplication gzhxApp =
                            (MyApplication) getApplication();
                    String sessionId = gzhxApp.getRedSessionId();
                    if (sessionId == null || sessionId.isEmpty()) {
                        new SweetAlertDialog(VideoPlayerActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText(getString(R.string.login_alert_title))
                                .setContentText(getString(R.string.login_alert_message))
                                .setConfirmText(getString(R.string.login_alert_button))
                                .setConfirmClickListener(sweetAlertDialog -> {
                                    sweetAlertDialog.dismissWithAnimation();
                                    // A login started here reports back to mTencentLoginListener,
                                    // which reloads the list.
                                    gzhxApp.showLoginDlg(mTencentLoginListener);

                                })
                                .setCancelText(getString(R.string.btn_cancel))
                                .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                                .show();
                    } else {
                        new SweetAlertDialog(VideoPlayerActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                .setTitleText(getString(R.string.purchase_alert_title))
                                .setContentText(getString(R.string.purchase_alert_message))
                                .setConfirmText(getString(R.string.purchase_alert_button))
                                .setConfirmClickListener(sweetAlertDialog -> {
                                    sweetAlertDialog.dismissWithAnimation();
                                    finish();

                                })
                                .setCancelText(getString(R.string.btn_cancel))
                                .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                                .show();
                    }
                }
            });
            mBannerAd.loadAD();
            // Index 0 puts the banner first in its container, ahead of any views the layout
            // already has there.
            mLayoutBannerContainer.addView(mBannerAd, 0);
        }
    }

    /**
     * Shows the price bar only for a paid, unpurchased chapter. It runs once in onCreate with the
     * default zero price, which hides the bar, and again after each list reply.
     */
    private void updateVideoCourseInfo() {
        if (mPrice > 0 && !mPurchased) {
            // A price of 1990 becomes 19.9 and is formatted as "19.90". The decimal separator
            // follows the default locale.
            mTvPrefPrice.setText(String.format(Locale.getDefault(), "%.2f", mPrice * 1.0F / 100));
            mTvOriPrice.setText(String.format(Locale.getDefault(), "%.2f", mOriPrice * 1.0F / 100));
            // Strike-through is added to the paint's existing flags, so the crossed-out original
            // price keeps its anti-aliasing.
            mTvOriPrice.getPaint().setFlags(mTvOriPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mLayoutPurchase.setVisibility(View.VISIBLE);
        } else {
            // A zero price or a purchased chapter hides the bar, and the bar takes no space.
            mLayoutPurchase.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the purchase button is handled here. It opens the purchase screen with the
        // chapter's name, cover, both prices and goods id, and the result comes back under
        // REQUEST_CODE_PAY.
        switch (v.getId()) {
            case R.id.btn_video_player_purchase:
                Intent intent = new Intent(this, VideoCoursePurchaseActivity.class);
                intent.putExtra("COURSE_NAME", mChapterName);
                intent.putExtra("COURSE_COVER", mCoverURL);
                intent.putExtra("PRICE", mPrice);
                intent.putExtra("ORI_PRICE", mOriPrice);
                intent.putExtra("GOODS_ID", mGoodsId);
                startActivityForResult(intent, REQUEST_CODE_PAY);
                break;
            default:
                break;
        }
    }

    /**
     * Rotation is handled here, not by recreating the activity. Landscape stretches the player
     * container to fill the screen with system bars hidden; portrait restores the 16:9 height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayoutPlayerContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

            mLayoutPlayerContainer.setLayoutParams(params);

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    // Keep the layout stable and let the content extend under the status bar.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The width is read again because it changes with orientation, so the 16:9 height is
            // recomputed from the current width.
            WindowManager wm = this.getWindowManager();
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLayoutPlayerContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int) ((float) width * 9 / 16);
            mLayoutPlayerContainer.setLayoutParams(params);

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    // Hide the status bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep the layout stable and let the content extend under the status bar.
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * The speed menu is dismissed first, so it does not stay open over the screen after back is
     * handled.
     */
    @Override
    public void onBackPressed() {
        mJzvdStd.dismissSpeedPop();
        // If the player library handles the back press itself, the activity stays open.
        if (Jzvd.backPress()) {
            return;
        }

        Intent intent = new Intent();
        // Sends back the chapter list as loaded by the last reply, which may be empty if that
        // reply failed.
        intent.putParcelableArrayListExtra("VIDEO_COURSE_LIST", (ArrayList<? extends Parcelable>) mVideoCourseList);
        // Result code 2 carries the chapter list back to the caller.
        setResult(2, intent);
        finish();
    }


    /**
     * Once a video has started, each pause saves the position reached and pauses the player
     * through JzvdStd.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mHasVideoPlayerStarted) {
            long time = mJzvdStd.getCurrentPositionWhenPlaying();
            PlayHistoryInfo playHistoryInfo = new PlayHistoryInfo();
            playHistoryInfo.mCourseId = mCourseId;
            playHistoryInfo.mCourseName = mCourseName;
            playHistoryInfo.mCatalogId = mCatalogId;
            playHistoryInfo.mChapterName = mChapterName;
            playHistoryInfo.mVideoId = mVideoId;
            playHistoryInfo.mVideoName = mVideoName;
            playHistoryInfo.mThumbnailUrl = mThumbnailUrl;
            playHistoryInfo.mVideoLenInSec = mVideoDuration;
            // The player position is in milliseconds and is cut to whole seconds. For example,
            // 125400 ms is stored as 125.
            playHistoryInfo.mPlayLenInSec = (int) (time / 1000);
            // The visit time is stored in Unix seconds, matching the record saved when playback
            // starts.
            playHistoryInfo.mVisitTime = System.currentTimeMillis() / 1000;
            PlayHistoryManager.getInstance(this).addHistory(playHistoryInfo);
            JzvdStd.goOnPlayOnPause();
        }
    }

    /**
     * Resumes the player only after a video has started, and shows or hides the banner area again
     * according to AdManager each time the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mHasVideoPlayerStarted) {
            JzvdStd.goOnPlayOnResume();
        }
        if (!AdManager.enableAd(this)) {
            mLayoutBannerContainer.setVisibility(View.GONE);
        } else {
            mLayoutBannerContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        // The player and the banner go with the screen.
        Jzvd.releaseAllVideos();
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * A result code of 2 from the purchase screen marks the home and my-course fragments for
     * refresh and reloads this chapter, so mPurchased and the price bar are updated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == 2) {
                HomeFragment.mNeedUpdateData = true;
                MyCourseFragment.mNeedUpdateData = true;
                mLoadService.showCallback(LoadingCallback.class);
                updateVideoCourseList();
            }
        } else {
            // Every other result goes to the Tencent SDK, which reports QQ login outcomes to the
            // application's listener.
            Tencent.onActivityResultData(requestCode, resultCode, data, ((MyApplication) getApplication()).mQQLoginListener);
        }
    }

    /**
     * Created during activity construction, so it runs on the main thread. Worker threads only
     * send empty messages, and all view changes happen here.
     */
    private final Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case MSG_ID_GET_ALI_VOD_PLAYINFO_SUCCESS:
                // A reply can arrive after the user has left. Setting up the player or showing
                // dialogs is skipped once the activity is finishing.
                if (!isFinishing()) {
                    mJzvdStd.setVisibility(View.VISIBLE);
                    // The play URL from the worker is passed through the application's HTTP proxy,
                    // and the player is given the proxied URL.
                    String proxyUrl = MyApplication.getHttpProxy(VideoPlayerActivity.this).getProxyUrl(mVideoUrl);
                    mJzvdStd.setUp(proxyUrl, mVideoName, JzvdStd.SCREEN_NORMAL);
                    mJzvdStd.startVideo();
                    mHasVideoPlayerStarted = true;

                    // Saves a history entry at position 0 as soon as playback starts. onPause
                    // later saves the real position.
                    PlayHistoryInfo playHistoryInfo = new PlayHistoryInfo();
                    playHistoryInfo.mCourseId = mCourseId;
                    playHistoryInfo.mCourseName = mCourseName;
                    playHistoryInfo.mCatalogId = mCatalogId;
                    playHistoryInfo.mChapterName = mChapterName;
                    playHistoryInfo.mVideoId = mVideoId;
                    playHistoryInfo.mVideoName = mVideoName;
                    playHistoryInfo.mThumbnailUrl = mThumbnailUrl;
                    playHistoryInfo.mVideoLenInSec = mVideoDuration;
                    playHistoryInfo.mPlayLenInSec = 0;
                    playHistoryInfo.mVisitTime = System.currentTimeMillis() / 1000;
                    PlayHistoryManager.getInstance(this).addHistory(playHistoryInfo);
                }
                break;
            // Errors from the play-info request only show a short toast. The list and the load
            // page stay as they are.
            case MSG_ID_CMD_FAIL_NETWORK_ERROR:
                Toast.makeText(getBaseContext(), "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case MSG_ID_CMD_FAIL_SYS_BUSY:
                Toast.makeText(getBaseContext(), "网络繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case MSG_ID_CMD_FAIL_UNKNOWN_ERROR:
                Toast.makeText(getBaseContext(), "发生未知错误，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            // The play-info request reported that login is needed. Logging in from this dialog
            // reloads the list through mTencentLoginListener.
            case MSG_ID_CMD_FAIL_NEED_LOGIN:
                if (!isFinishing()) {
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getString(R.string.login_alert_title))
                            .setContentText(getString(R.string.get_resource_fail_need_login_alert_message))
                            .setConfirmText(getString(R.string.login_alert_button))
                            .setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismissWithAnimation();
                                ((MyApplication) getApplication()).showLoginDlg(this.mTencentLoginListener);
                            })
                            .setCancelText(getString(R.string.btn_cancel))
                            .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                            .show();
                }
                break;
            // The play-info request reported that a purchase is needed. The price bar is shown,
            // and a dialog quotes both prices divided by 100 with a button that opens the same
            // purchase screen as the bar.
            case MSG_ID_CMD_FAIL_NEED_PURCHASE:
                if (!isFinishing()) {
                    mLayoutPurchase.setVisibility(View.VISIBLE);
                    new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText("购买提示")
                            .setContentText(String.format(Locale.getDefault(), "原价%.2f,现价%.2f" +
                                    ",限时超大优惠,不容错过~~~", mOriPrice * 1.0F / 100,
                                    mPrice * 1.0F / 100))
                            .setConfirmText("立即购买")
                            .setConfirmClickListener(sweetAlertDialog -> {
                                sweetAlertDialog.dismissWithAnimation();

                                Intent intent = new Intent(VideoPlayerActivity.this, VideoCoursePurchaseActivity.class);
                                intent.putExtra("COURSE_NAME", mChapterName);
                                intent.putExtra("COURSE_COVER", mCoverURL);
                                intent.putExtra("PRICE", mPrice);
                                intent.putExtra("ORI_PRICE", mOriPrice);
                                intent.putExtra("GOODS_ID", mGoodsId);
                                startActivityForResult(intent, REQUEST_CODE_PAY);
                            })
                            .setCancelText(getString(R.string.btn_cancel))
                            .setCancelClickListener(SweetAlertDialog::dismissWithAnimation)
                            .show();
                }
                break;

            // Runs after the list thread has filled mVideoList and the chapter fields. It updates
            // the price bar, adds the description tab if needed, fills the list page, and starts
            // the current video.
            case MSG_ID_GET_VIDEO_LIST_SUCCESS:
                if (!isFinishing()) {
                    updateVideoCourseInfo();
                    // The course description comes with the list, so its tab is added after the
                    // video list on the first reply that has one.
                    if (mCourseSummaryFragment == null && mCourseDesc != null && mCourseDesc.length() > 0) {
                        mCourseSummaryFragment = VideoPlayerCourseSummaryFragment.newInstance(mCourseDesc);
                        mFragments.add(new VideoPlayerFragmentInfo(mCourseSummaryFragment, "课程介绍"));
                        mPageAdapter.notifyDataSetChanged();
                        mTabLayout.setVisibility(View.VISIBLE);
                    }
                    // Passes the shared mVideoList itself to the list fragment.
                    mVideoListFragment.updateUI(mVideoList);
                    mLoadService.showSuccess();
                    // Autoplay starts only when mVideoIndex is inside the new list, so an empty
                    // chapter just shows its empty list.
                    if (mVideoList != null && mVideoIndex < mVideoList.size()) {
                        startPlayVideo(mVideoList.get(mVideoIndex).mTitle, mVideoList.get(mVideoIndex).mUrl,
                                mVideoList.get(mVideoIndex).mThumbUrl);
                    }
                }
                break;
            // List failures replace the content with the matching LoadSir page, and tapping that
            // page retries the request.
            case MSG_ID_GET_VIDEO_LIST_FAIL_NETWORK_ERROR:
                mLoadService.showCallback(NetworkErrorCallback.class);
                break;
            case MSG_ID_GET_VIDEO_LIST_FAIL_SYS_BUSY:
                mLoadService.showCallback(SysBusyCallback.class);
                break;
            case MSG_ID_GET_VIDEO_LIST_FAIL_UNKNOWN_ERROR:
                mLoadService.showCallback(UnknownErrorCallback.class);
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run next, which this Handler does
        // not override.
        return false;
    });

    /**
     * Called when a list item is tapped. It switches the current index and clears the old URL. The
     * player is then reset with a null URL, so the previous video stops showing while the new play
     * URL is fetched.
     */
    @Override
    public void onVideoItemClick(int index, int type, String title, String videoId, String thumbUrl) {
        mVideoUrl = null;
        mVideoIndex = index;
        mJzvdStd.setUp(null, title, JzvdStd.SCREEN_NORMAL);
        startPlayVideo(title, videoId, thumbUrl);
    }

    /**
     * Shows the poster, records the title, id and thumbnail as the current video, and requests a
     * play URL when the id is non-empty. The value passed in as url is kept as the video id and
     * sent as the request's mediaId.
     */
    private void startPlayVideo(String title, String url, String thumbUrl) {
        if (thumbUrl != null) {
            String proxyUrl = MyApplication.getHttpProxy(VideoPlayerActivity.this).getProxyUrl(thumbUrl);

            // Glide is not called once the activity has been destroyed. The name and id fields are
            // still updated below.
            if (!isDestroyed()) {
                Glide.with(this)
                        .load(proxyUrl)
                        .into(mJzvdStd.posterImageView);
            }
        }

        mVideoName = title;
        mVideoId = url;
        mThumbnailUrl = thumbUrl;

        // A null or empty id leaves the players running and sends no request.
        if (mVideoId != null && !mVideoId.isEmpty()) {
            Jzvd.releaseAllVideos();
            getAliVodPlayInfo(mVideoId);
            mJzvdStd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the play URL and duration for one media id on a worker thread. The outcome is posted
     * to mHandler: success on errCode 0, the login prompt on -10, the purchase prompt on -15, and
     * an unknown-error toast for anything else.
     */
    private void getAliVodPlayInfo(String mediaId) {
        // The earlier play-info command is interrupted and its thread joined before a new one
        // starts. That way two threads never write mVideoUrl at the same time, and a reply for an
        // older tap cannot start the wrong video.
        if (mGetAliVodPlayInfoCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetAliVodPlayInfoCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A new handle is taken for every request. The thread passes it to execCommand, and the
        // next call to this method passes it to interruptCommand.
        mCmdHandle = RedApi.getInstance().getHandle();
        mGetAliVodPlayInfoCmdThread = new Thread(() -> {
            JSONObject reqRootJson = new JSONObject();
            try {
                reqRootJson.put("cmd", "getAliVodInfo");
                reqRootJson.put("appId", AppConstants.RED_APP_ID);
                reqRootJson.put("sessionId", ((MyApplication) getApplication()).getRedSessionId());
                reqRootJson.put("grade", "GAOZHONG");
                reqRootJson.put("course", mCourseId);
                reqRootJson.put("catalogId", mCatalogId);
                reqRootJson.put("mediaId", mediaId);

                String result = RedApi.getInstance().execCommand(mCmdHandle, reqRootJson.toString());
                // A null result from execCommand is reported as a network error.
                if (result == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    JSONObject resultRootJson = new JSONObject(result);
                    int errCode = resultRootJson.getInt("errCode");
                    // The URL and duration are written before the success message is sent, so the
                    // handler reads the values for this request.
                    if (errCode == 0) {
                        mVideoUrl = resultRootJson.getJSONObject("cmdResult").getString("playUrl");
                        mVideoDuration = resultRootJson.getJSONObject("cmdResult").getInt("duration");
                        mHandler.sendEmptyMessage(MSG_ID_GET_ALI_VOD_PLAYINFO_SUCCESS);
                    } else if (errCode == -10) {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NEED_LOGIN);
                    } else if (errCode == -15) {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NEED_PURCHASE);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or that lacks any field read above, is treated
                // as an unknown error.
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetAliVodPlayInfoCmdThread.start();
    }

    /**
     * Loads the chapter's video list, price, description and purchase state on a worker thread,
     * then posts the outcome to mHandler.
     */
    private void updateVideoCourseList() {
        // This uses the same interrupt-and-join pattern as getAliVodPlayInfo, with a handle of its
        // own, so a reload started by retry, login or payment replaces any list request still
        // running and leaves a play-info request alone.
        if (mGetVideoListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mVideoListCmdHandle);
            try {
                mGetVideoListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each list request gets its own RedApi handle, stored for the next call to interrupt.
        mVideoListCmdHandle = RedApi.getInstance().getHandle();
        mGetVideoListCmdThread = new Thread(() -> {
            JSONObject reqRootJson = new JSONObject();
            try {
                reqRootJson.put("cmd", "getVideoListByChapter");
                reqRootJson.put("appId", AppConstants.RED_APP_ID);
                reqRootJson.put("sessionId", ((MyApplication) getApplication()).getRedSessionId());
                reqRootJson.put("grade", "GAOZHONG");
                reqRootJson.put("course", mCourseId);
                reqRootJson.put("catalogId", mCatalogId);

                String result = RedApi.getInstance().execCommand(mVideoListCmdHandle, reqRootJson.toString());
                // A null result means a network error, and the content shows the network-error
                // page.
                if (result == null) {
                    mHandler.sendEmptyMessage(MSG_ID_GET_VIDEO_LIST_FAIL_NETWORK_ERROR);
                } else {
                    // The returned chapter list is emptied for any non-null reply, even one that
                    // then fails, so back press returns what the last reply produced.
                    mVideoCourseList.clear();

                    JSONObject resultRootJson = new JSONObject(result);
                    int errCode = resultRootJson.getInt("errCode");
                    if (errCode == 0) {
                        JSONObject cmdResult = resultRootJson.getJSONObject("cmdResult");

                        // mVideoList is rebuilt in reply order. Any of the five fields missing on
                        // an item ends parsing with an unknown error.
                        mVideoList.clear();
                        JSONArray videosJson = cmdResult.getJSONArray("video");
                        for (int j = 0; j < videosJson.length(); j++) {
                            JSONObject videoJson = videosJson.getJSONObject(j);
                            int type = videoJson.getInt("type");
                            int isFree = videoJson.getInt("isFree");
                            String videoName = videoJson.getString("name");
                            String videoId = videoJson.getString("videoId");
                            String thumbnailUrl = videoJson.getString("thumbnail");
                            VideoItemInfo videoItemInfo = new VideoItemInfo(type, isFree, videoName, videoId, thumbnailUrl);
                            mVideoList.add(videoItemInfo);
                        }

                        // These chapter fields drive the price bar, the purchase screen extras and
                        // the description tab once the success message reaches the handler.
                        mChapterName = cmdResult.getString("courseName");
                        mCourseDesc = cmdResult.getString("courseDesc");
                        mCoverURL = cmdResult.getString("coverURL");
                        mGoodsId = cmdResult.getString("goodsId");
                        mPurchased = cmdResult.getBoolean("purchased");
                        mPrice = cmdResult.getInt("price");
                        mOriPrice = cmdResult.getInt("oriPrice");

                        // The chapter record holds its fields, the video count and the same
                        // mVideoList object.
                        CourseChapterInfo courseInfo = new CourseChapterInfo(mChapterName, mCourseDesc, mCourseId, mCatalogId,
                                mCoverURL, mGoodsId, mPurchased, mPrice, mOriPrice, mVideoList.size(), 0, mVideoList);
                        mVideoCourseList.add(courseInfo);

                        mHandler.sendEmptyMessage(MSG_ID_GET_VIDEO_LIST_SUCCESS);
                    } else {
                        // Any errCode other than 0 shows the unknown-error page; the list request
                        // has no login or purchase branch.
                        mHandler.sendEmptyMessage(MSG_ID_GET_VIDEO_LIST_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_GET_VIDEO_LIST_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetVideoListCmdThread.start();
    }

    /**
     * After a QQ login started from one of this screen's dialogs, the content shows the loading
     * page and the list is requested with the new session.
     */
    private final ITencentLoginListener mTencentLoginListener = new ITencentLoginListener() {

        @Override
        public void onLoginSuccess() {
            mLoadService.showCallback(LoadingCallback.class);
            updateVideoCourseList();
        }
    };

    /**
     * Reacts to the WeChat login broadcast in the same way as a QQ login. It also marks the home
     * and my-course fragments for refresh.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A broadcast without an action is ignored.
            if (action == null) {
                return;

            }

            if (action.equals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)) {
                HomeFragment.mNeedUpdateData = true;
                MyCourseFragment.mNeedUpdateData = true;
                mLoadService.showCallback(LoadingCallback.class);
                updateVideoCourseList();
            }
        }

    }

    /**
     * Pairs a page fragment with its tab title for TabPageAdapter.
     */
    static class VideoPlayerFragmentInfo {
        private Fragment mFragment;
        private String mTitle;

        VideoPlayerFragmentInfo(Fragment fragment, String title) {
            mFragment = fragment;
            mTitle = title;
        }
    }
}
