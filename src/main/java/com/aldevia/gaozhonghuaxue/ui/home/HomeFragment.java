/*
 * Shows a home screen with a three-image banner and a list of video courses, where each banner or
 * course tap opens another activity. getVideoCourseList builds a JSON command, runs it through
 * RedApi on a worker thread, and parses the reply into CourseListItemInfo objects. The reply
 * reaches mHandler as a message, and mHandler refills mVideoCourseList and switches the LoadSir
 * state on the thread that owns the handler. A fetch starts from onCreateView, from the LoadSir
 * reload listener, from updateData, and from onResume while the static mNeedUpdateData flag is
 * set. Each fetch first interrupts and joins the previous one, so one worker thread runs at a
 * time.
 */
package com.aldevia.gaozhonghuaxue.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.adapter.CourseListAdapter;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.model.CourseListItemInfo;
import com.aldevia.gaozhonghuaxue.ui.ChapterPdfViewActivity;
import com.aldevia.gaozhonghuaxue.ui.HuaXueNotesActivity;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.LoadingCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.NetworkErrorCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.SysBusyCallback;
import com.aldevia.gaozhonghuaxue.widgets.loadingcallbacks.UnknownErrorCallback;
import com.aldevia.redsdk.RedApi;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.indicator.RectangleIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * These four ids are the only values the worker thread sends to mHandler. The success id
     * carries the parsed list in Message.obj, and the three failure ids are sent as empty
     * messages.
     */
    private final int MSG_ID_GET_COURSE_LIST_SUCCESS = 0;
    private final int MSG_ID_CMD_FAIL_NETWORK_ERROR = 1;
    private final int MSG_ID_CMD_FAIL_SYS_BUSY = 2;
    private final int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 3;
    /**
     * Banner click positions follow the order of this list, so reordering it means updating the
     * position checks in the banner listener.
     */
    private List<BannerDataBean> mBannerList = new ArrayList<>();
    private ListView mListViewCourses;
    /**
     * This keeps the last started worker thread so the next fetch can join it. It is replaced by
     * each call to getVideoCourseList.
     */
    private Thread mGetVideoCourseListCmdThread;
    /**
     * The worker lambda reads this field when it runs, not when it is created. It is assigned
     * before start(), so each thread uses the handle obtained for it. The next fetch uses the same
     * value to interrupt the running command.
     */
    private int mCmdHandle = 0;
    /**
     * This same list object is passed to CourseListAdapter, so it is cleared and refilled in place
     * and never reassigned. Only mHandler changes it.
     */
    private List<CourseListItemInfo> mVideoCourseList = new ArrayList<>();
    private CourseListAdapter mCourseListAdapter;
    private Banner mBanner;

    private LoadService mLoadService;
    /**
     * Being static, this flag is shared by every HomeFragment instance. onResume reads it and
     * clears it after starting a refetch.
     */
    public static boolean mNeedUpdateData = false;

    /**
     * Holds the image address of one banner page.
     */
    static class BannerDataBean {
        String mImageUrl;

        BannerDataBean(String url) {
            mImageUrl = url;
        }
    }

    /**
     * Builds a full-size ImageView for each banner page and loads the page's image into it with
     * Glide.
     */
    static class BannerImageAdapter extends BannerAdapter<BannerDataBean, BannerImageAdapter.BannerViewHolder> {

        BannerImageAdapter(List<BannerDataBean> datas) {
            super(datas);
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            // The view is created in code instead of inflated. FIT_XY stretches the image to fill
            // the banner without keeping its aspect ratio.
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return new BannerViewHolder(imageView);
        }

        @Override
        public void onBindView(BannerViewHolder holder, BannerDataBean data, int position, int size) {
            // Passing holder.itemView ties the Glide request to that view's lifecycle.
            // RoundedCorners(20) rounds the corners by 20 pixels after the image is decoded.
            Glide.with(holder.itemView).load(data.mImageUrl).apply(RequestOptions.bitmapTransform(
                    new RoundedCorners(20))).into(holder.imageView);
        }

        static class BannerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            BannerViewHolder(@NonNull ImageView view) {
                super(view);
                this.imageView = view;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns its view instead of adding it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mBanner = view.findViewById(R.id.fragment_home_banner);
        mListViewCourses = view.findViewById(R.id.lv_fragment_home_courses);
        // 根据屏幕宽度动态设置banner高度为宽度的一半
        WindowManager winManager = getActivity().getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        winManager.getDefaultDisplay().getMetrics(dm);
        // The full screen width is used, not the banner's measured width, because the banner is
        // set to MATCH_PARENT below.
        int bannerWidth = dm.widthPixels;
        // The cast assumes the banner's parent in fragment_home is a LinearLayout; any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams bannerLayoutParams =
                (LinearLayout.LayoutParams) mBanner.getLayoutParams();
        bannerLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // For example, a 1080-pixel-wide screen gives (int)(1080 * 8 / 16) = 540 pixels.
        bannerLayoutParams.height = (int)(bannerWidth * 8.0f / 16.0f);
        mBanner.setLayoutParams(bannerLayoutParams);

        // LoadSir wraps the inflated view, and the wrapper returned at the end of this method is
        // what gets shown, so LoadSir states can replace the content. The reload listener shows
        // the loading state first, then starts a new fetch.
        mLoadService = LoadSir.getDefault().register(view, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                mLoadService.showCallback(LoadingCallback.class);
                getVideoCourseList();
            }
        }).setCallBack(NetworkErrorCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {

            }
        }).setCallBack(SysBusyCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {

            }
        }).setCallBack(UnknownErrorCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {

            }
        });

        // The fragment may outlive its view, so a new view starts from an empty list.
        mBannerList.clear();
        mBannerList.add(new BannerDataBean("https://images.example/xueba_notes_banner.png"));
        mBannerList.add(new BannerDataBean("https://images.example/huaxuegongshi_banner.png"));
        mBannerList.add(new BannerDataBean("https://images.example/fangchengshi_banner.png"));
        // 设置banner的适配器和序号为长方形
        mBanner.setAdapter(new BannerImageAdapter(mBannerList)).setIndicator(new RectangleIndicator(getContext()))
                .setIndicatorWidth(42, 42)
                .setIndicatorHeight(10)
                .setIndicatorNormalColorRes(R.color.colorPrimary);
        // position is the index into mBannerList. Index 0 opens the notes screen, and indexes 1
        // and 2 open the PDF viewer with a title and a PDF file name.
        mBanner.setOnBannerListener((data, position) -> {
            if (position == 0) {
                startActivity(new Intent(getContext(), HuaXueNotesActivity.class));
            }
            else if (position == 1) {
                Intent intent = new Intent(getActivity(), ChapterPdfViewActivity.class);
                intent.putExtra("ARTICLE_TITLE", "高中化学公式大全");
                intent.putExtra("ARTICLE_URL", "9-1.pdf");
                startActivity(intent);
            }
            else if (position == 2) {
                Intent intent = new Intent(getActivity(), ChapterPdfViewActivity.class);
                intent.putExtra("ARTICLE_TITLE", "常用离子方程式");
                intent.putExtra("ARTICLE_URL", "9-2.pdf");
                startActivity(intent);
            }
        });

        // position picks the course in mVideoCourseList, and childPosition picks a chapter inside
        // that course. The "view all" control passes the whole chapter list, and a chapter card
        // passes that chapter's catalog id.
        mCourseListAdapter = new CourseListAdapter(getContext(), mVideoCourseList, (viewId, position, childPosition) -> {
            if (viewId == R.id.layout_course_list_item_view_all) {
                Intent intent = new Intent(getContext(), CourseListActivity.class);
                intent.putExtra("COURSE_NAME", mVideoCourseList.get(position).mCourseName);
                intent.putExtra("COURSE_ID", mVideoCourseList.get(position).mCourseId);
                // The cast holds because getVideoCourseList always builds each chapter list as an
                // ArrayList.
                intent.putExtra("COURSES", (ArrayList<CourseChapterInfo>) mVideoCourseList.get(position).mChapters);
                startActivity(intent);
            } else if (viewId == R.id.cv_course_chapter_list_root) {
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                intent.putExtra("COURSE_NAME", mVideoCourseList.get(position).mCourseName);
                intent.putExtra("COURSE_ID", mVideoCourseList.get(position).mCourseId);
                intent.putExtra("CATALOG_ID", mVideoCourseList.get(position).mChapters.get(childPosition).mCatalogId);
                startActivity(intent);
            }
        });
        mListViewCourses.setAdapter(mCourseListAdapter);
        // The first fetch starts here, after the adapter is attached, so the handler's
        // notifyDataSetChanged reaches the list view.
        getVideoCourseList();
        // The LoadSir wrapper is returned instead of the view, because the view now sits inside
        // it.
        return mLoadService.getLoadLayout();
    }

    /**
     * Can be called from outside the fragment. The null check covers a call before onCreateView
     * has registered LoadSir, and the fetch still runs in that case.
     */
    public void updateData() {
        if (mLoadService != null) {
            mLoadService.showCallback(LoadingCallback.class);
        }
        getVideoCourseList();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case MSG_ID_CMD_FAIL_NETWORK_ERROR:
                    mLoadService.showCallback(NetworkErrorCallback.class);
                    break;
                case MSG_ID_CMD_FAIL_SYS_BUSY:
                    mLoadService.showCallback(SysBusyCallback.class);
                    break;
                case MSG_ID_CMD_FAIL_UNKNOWN_ERROR:
                    mLoadService.showCallback(UnknownErrorCallback.class);
                    break;
                // Skipped when the fragment is no longer attached to an activity, so a reply that
                // arrives late does not touch the list or the load layout. The adapter's list is
                // refilled here, on the main thread, from the list that came with the result.
                case MSG_ID_GET_COURSE_LIST_SUCCESS:
                    if (getActivity() != null) {
                        mVideoCourseList.clear();
                        mVideoCourseList.addAll((List<CourseListItemInfo>) message.obj);
                        mCourseListAdapter.notifyDataSetChanged();
                        mLoadService.showSuccess();
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage run too, and the base Handler's version
            // does nothing.
            return false;
        }
    });

    private void getVideoCourseList() {
        // interruptCommand tells the previous command to stop, and join waits for its thread to
        // finish before the handle and thread fields are replaced. The join blocks the calling
        // thread while it waits. An InterruptedException is only printed, and the new fetch still
        // starts.
        if (mGetVideoCourseListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetVideoCourseListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A fresh handle is taken for every fetch, so each command has its own handle to
        // interrupt.
        mCmdHandle = RedApi.getInstance().getHandle();
        mGetVideoCourseListCmdThread = new Thread(() -> {
            JSONObject cmdJObj = new JSONObject();
            try {
                cmdJObj.put("cmd", "getAllVideoCourseChapters");
                cmdJObj.put("appId", AppConstants.RED_APP_ID);
                // If the fragment is not attached, the command is sent without a sessionId.
                if (getActivity() != null) {
                    cmdJObj.put("sessionId", ((MyApplication) getActivity().getApplication()).getRedSessionId());
                }
                cmdJObj.put("grade", "GAOZHONG");
                String result = RedApi.getInstance().execCommand(mCmdHandle, cmdJObj.toString());
                // A null result is reported as a network error. Every other failure below is
                // reported as an unknown error.
                if (result == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    Log.d("xiao", "resp:" + result);
                    JSONObject respJObj = new JSONObject(result);
                    // getInt throws JSONException when errCode is missing. That exception and a
                    // non-zero errCode both end in MSG_ID_CMD_FAIL_UNKNOWN_ERROR.
                    int errCode = respJObj.getInt("errCode");
                    if (errCode == 0) {
                        // The courses are collected only after errCode is 0, so a failed request
                        // leaves the previously shown courses in place.
                        List<CourseListItemInfo> courseList = new ArrayList<>();
                        JSONObject resultJObj = respJObj.getJSONObject("cmdResult");
                        JSONArray courseJArray = resultJObj.getJSONArray("course");
                        for (int i = 0; i < courseJArray.length(); ++i) {
                            JSONObject courseJObj = courseJArray.getJSONObject(i);
                            // The course id is checked before its chapters are parsed, so a
                            // skipped course's chapter data is never read.
                            String courseId = courseJObj.getString("id");

                            // 过滤掉不显示的课程
                            if (courseId.equals("YUWEN2") ||
                                    courseId.equals("LISHI2") ||
                                    courseId.equals("ZHENGZHI2") ||
                                    courseId.equals("DILI2")) {
                                continue;
                            }
                            List<CourseChapterInfo> chapterList = new ArrayList<>();
                            JSONArray chapterJArray = courseJObj.getJSONArray("chapter");
                            for (int j = 0; j < chapterJArray.length(); ++j) {
                                JSONObject chapterObj = chapterJArray.getJSONObject(j);
                                // vCnt and purchaseTimes are optional and default to 0. The other
                                // chapter fields are required: one missing field throws
                                // JSONException and discards the whole partly built list.
                                int videoCnt = 0;
                                if (chapterObj.has("vCnt")) videoCnt = chapterObj.getInt("vCnt");
                                int purchaseTimes = 0;
                                if (chapterObj.has("purchaseTimes")) purchaseTimes = chapterObj.getInt("purchaseTimes");
                                CourseChapterInfo chapterInfo = new CourseChapterInfo(
                                        chapterObj.getString("courseName"),
                                        chapterObj.getString("courseDesc"),
                                        chapterObj.getString("courseId"),
                                        chapterObj.getString("catalogId"),
                                        chapterObj.getString("coverURL"),
                                        chapterObj.getString("goodsId"),
                                        chapterObj.getBoolean("purchased"),
                                        chapterObj.getInt("price"),
                                        chapterObj.getInt("oriPrice"),
                                        videoCnt,
                                        purchaseTimes,
                                        null
                                );
                                chapterList.add(chapterInfo);
                            }
                            // The id is read again from the same object, so it matches the value
                            // checked against the filter.
                            CourseListItemInfo itemInfo = new CourseListItemInfo(
                                    courseJObj.getString("id"),
                                    courseJObj.getString("name"),
                                    courseJObj.getString("icon"),
                                    chapterList
                            );
                            Log.d("xiao", "video course:" + itemInfo.mCourseName + ",icon:" + itemInfo.mCourseIcon);
                            courseList.add(itemInfo);
                        }
                        // The list goes to the main thread as Message.obj, and the handler copies
                        // it into mVideoCourseList. The worker thread never touches the adapter's
                        // list.
                        mHandler.obtainMessage(MSG_ID_GET_COURSE_LIST_SUCCESS, courseList).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetVideoCourseListCmdThread.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner auto-scrolls only while the fragment is started, and onStop stops it.
        mBanner.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mBanner.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the fetch starts. Until the next set, later resumes do not
        // refetch.
        if (mNeedUpdateData) {
            mLoadService.showCallback(LoadingCallback.class);
            getVideoCourseList();
            mNeedUpdateData = false;
        }
    }

    @Override
    public void onDestroy() {
        // A null token makes this remove every queued message for the handler, so results already
        // posted are not handled after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
