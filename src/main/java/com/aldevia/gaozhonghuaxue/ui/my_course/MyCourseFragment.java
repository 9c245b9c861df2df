/*
 * Fetches the user's course list through RedApi's "getMyCourseList" command on a worker thread and
 * shows it in a ListView, with LoadSir covering the loading and error states. The worker parses
 * the JSON reply into CourseChapterInfo objects and posts either the parsed list or a failure code
 * to mHandler. The handler, on the thread that built the fragment, refills mMyCourseList, which
 * the adapter reads directly, and switches between the list and the no-course prompt. A fetch
 * starts from onCreateView, the refresh button, LoadSir's retry, updateData, or onResume when
 * mNeedUpdateData is set.
 */
package com.aldevia.gaozhonghuaxue.ui.my_course;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.ui.about_me.PlayHistoryActivity;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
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

public class MyCourseFragment extends Fragment {

    /**
     * Static flag read in onResume: when true, the next resume shows the loading state, refetches
     * and clears the flag, so one set causes one reload.
     */
    public static boolean mNeedUpdateData = false;

    private LinearLayout mLayoutNoCoursePrompt;
    private Button mBtnExploreCourse;
    private ListView mListViewMyCourse;
    private ImageView mBtnPlayHistory;
    private Button mBtnRefresh;

    /**
     * Built over mMyCourseList itself, so changing that list and calling notifyDataSetChanged is
     * how new data reaches the rows.
     */
    private CourseChapterListAdapter mCourseListAdapter;

    /**
     * Host activity, checked and stored in onAttach and cleared in onDetach; the explore button
     * only calls it when it is not null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Wraps the inflated root view; its showCallback and showSuccess calls switch between the
     * loading, error and content screens.
     */
    private LoadService mLoadService;

    /**
     * The "what" codes the worker thread sends to mHandler, one per outcome of a request.
     */
    final private int MSG_ID_GET_MY_COURSE_LIST_SUCCESS = 0;
    final private int MSG_ID_CMD_FAIL_NETWORK_ERROR = 1;
    final private int MSG_ID_CMD_FAIL_SYS_BUSY = 2;
    final private int MSG_ID_CMD_FAIL_UNKNOWN_ERROR = 3;

    /**
     * The last request thread and the RedApi handle it runs under; a new request uses the pair to
     * stop and wait for the previous one.
     */
    private Thread mGetMyCourseListCmdThread;
    private int mCmdHandle = 0;

    /**
     * Changed only inside mHandler's success branch, so the adapter never sees it half filled.
     */
    private final List<CourseChapterInfo> mMyCourseList = new ArrayList<>();

    /**
     * The no-argument Looper form binds the handler to the looper of the thread that constructs
     * the fragment, so results from the worker thread are applied there.
     */
    @SuppressWarnings("unchecked")
    private final Handler mHandler = new Handler(message -> {
        switch (message.what) {
            case MSG_ID_GET_MY_COURSE_LIST_SUCCESS:
                // The success branch touches views only while the fragment is attached; the
                // failure branches do not check this. The adapter's list is refilled here, on the
                // main thread, from the list that came with the result.
                if (getActivity() != null) {
                    mMyCourseList.clear();
                    mMyCourseList.addAll((List<CourseChapterInfo>) message.obj);
                    mCourseListAdapter.notifyDataSetChanged();

                    // An empty result, including the errCode -10 reply, reaches this branch and
                    // shows the no-course prompt instead of an empty list.
                    if (mMyCourseList.size() > 0) {
                        mLayoutNoCoursePrompt.setVisibility(View.GONE);
                        mListViewMyCourse.setVisibility(View.VISIBLE);
                    } else {
                        mLayoutNoCoursePrompt.setVisibility(View.VISIBLE);
                        mListViewMyCourse.setVisibility(View.GONE);
                    }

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

        // Returning false leaves the message unhandled, so Handler's own handleMessage also runs
        // after this callback.
        return false;
    });

    public MyCourseFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_course, container, false);

        mBtnPlayHistory = rootView.findViewById(R.id.iv_fragment_my_course_play_history);
        mLayoutNoCoursePrompt = rootView.findViewById(R.id.layout_fragment_my_course_no_course_prompt);
        mBtnExploreCourse = rootView.findViewById(R.id.btn_fragment_my_course_explore);
        mBtnRefresh = rootView.findViewById(R.id.btn_fragment_my_course_refresh);
        mListViewMyCourse = rootView.findViewById(R.id.lv_fragment_my_course_list);

        // The lambda is LoadSir's reload listener, called when the user taps a status screen; it
        // shows loading and refetches.
        mLoadService = LoadSir.getDefault().register(rootView, v -> {
            mLoadService.showCallback(LoadingCallback.class);
            getVideoCourseList();
        }).setCallBack(NetworkErrorCallback.class, (context, view) -> {
        }).setCallBack(SysBusyCallback.class, (context, view) -> {
        }).setCallBack(UnknownErrorCallback.class, (context, view) -> {
        });

        mBtnPlayHistory.setOnClickListener(mOnClickListener);
        mBtnExploreCourse.setOnClickListener(mOnClickListener);
        mBtnRefresh.setOnClickListener(mOnClickListener);

        // Row clicks report the clicked view id and the row position; only the row's root layout
        // opens the player.
        mCourseListAdapter = new CourseChapterListAdapter(getContext(), mMyCourseList, (viewId, position) -> {
            if (viewId == R.id.layout_course_list_item_root) {
                Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
                // The course name, course id and catalog id of the tapped row are passed to the
                // player as extras.
                intent.putExtra("COURSE_NAME", AppConstants.getCourseNameById(mMyCourseList.get(position).mCourseId));
                intent.putExtra("COURSE_ID", mMyCourseList.get(position).mCourseId);
                intent.putExtra("CATALOG_ID", mMyCourseList.get(position).mCatalogId);
                startActivity(intent);
            }
        });

        mListViewMyCourse.setAdapter(mCourseListAdapter);

        // The first fetch starts before the view is returned, so the loading screen is the first
        // thing shown.
        getVideoCourseList();

        // The load layout is returned instead of rootView because LoadSir shows its status screens
        // inside that layout.
        return mLoadService.getLoadLayout();
    }

    /**
     * One listener serves all three buttons and tells them apart by comparing the clicked view
     * with the stored fields.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBtnExploreCourse) {
                if (null != mListener) {
                    mListener.onExploreCourse();
                }
            } else if (view == mBtnRefresh) {
                mLoadService.showCallback(LoadingCallback.class);
                getVideoCourseList();
            } else if (view == mBtnPlayHistory) {
                startActivity(new Intent(getActivity(), PlayHistoryActivity.class));
            }
        }
    };

    /**
     * Public entry point to reload from outside; like the refresh button, it shows the loading
     * screen before fetching.
     */
    public void updateData() {
        mLoadService.showCallback(LoadingCallback.class);
        getVideoCourseList();
    }

    private void getVideoCourseList() {
        // A previous request is interrupted through its RedApi handle and then joined, so at most
        // one request thread is running when a new one starts.
        if (mGetMyCourseListCmdThread != null) {
            RedApi.getInstance().interruptCommand(mCmdHandle);
            try {
                mGetMyCourseListCmdThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Each request gets a fresh handle; the worker reads mCmdHandle when it runs execCommand.
        mCmdHandle = RedApi.getInstance().getHandle();
        mGetMyCourseListCmdThread = new Thread(() -> {
            JSONObject req = new JSONObject();
            try {
                req.put("cmd", "getMyCourseList");
                req.put("appId", AppConstants.RED_APP_ID);
                // The session id is added only while the fragment is attached, since it comes from
                // the host activity's application.
                if (getActivity() != null) {
                    req.put("sessionId", ((MyApplication) getActivity().getApplication()).getRedSessionId());
                }
                req.put("grade", "GAOZHONG");
                String resp = RedApi.getInstance().execCommand(mCmdHandle, req.toString());

                // A null reply from execCommand is treated as a network error.
                if (resp == null) {
                    mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_NETWORK_ERROR);
                } else {
                    Log.d("xiao", "resp:" + resp);

                    JSONObject json = new JSONObject(resp);
                    int errCode = json.getInt("errCode");
                    // errCode 0 carries the list in cmdResult.course; -10 is shown as an empty
                    // list; any other code is an unknown error.
                    if (errCode == 0) {
                        // The courses are collected in a new list, which the handler puts in the
                        // adapter's list on the UI thread.
                        List<CourseChapterInfo> courseList = new ArrayList<>();

                        JSONObject cmdResult = json.getJSONObject("cmdResult");

                        JSONArray courseArray = cmdResult.getJSONArray("course");
                        for (int i = 0; i < courseArray.length(); ++i) {
                            JSONObject course = courseArray.getJSONObject(i);
                            // vCnt and purchaseTimes are optional and default to 0; for example, a
                            // course with no "vCnt" key shows "视频:0集".
                            int vCnt = course.has("vCnt") ? course.getInt("vCnt") : 0;
                            int purchaseTimes = course.has("purchaseTimes") ? course.getInt("purchaseTimes") : 0;
                            // The other keys are required: a missing "price" makes getInt throw
                            // JSONException, which the catch below turns into an unknown-error
                            // screen for the whole list.
                            CourseChapterInfo chapterInfo = new CourseChapterInfo(
                                    course.getString("courseName"),
                                    course.getString("courseDesc"),
                                    course.getString("courseId"),
                                    course.getString("catalogId"),
                                    course.getString("coverURL"),
                                    course.getString("goodsId"),
                                    course.getBoolean("purchased"),
                                    course.getInt("price"),
                                    course.getInt("oriPrice"),
                                    vCnt, purchaseTimes, null);

                            courseList.add(chapterInfo);
                        }
                        // The new list is handed over as message.obj; the worker keeps no
                        // reference to it afterwards.
                        mHandler.obtainMessage(MSG_ID_GET_MY_COURSE_LIST_SUCCESS, courseList).sendToTarget();
                    } else if (errCode == -10) {
                        mHandler.obtainMessage(MSG_ID_GET_MY_COURSE_LIST_SUCCESS, new ArrayList<CourseChapterInfo>()).sendToTarget();
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
                    }
                }
            } catch (JSONException e) {
                Log.e("xiao", "parse json fail:" + e.getMessage());
                mHandler.sendEmptyMessage(MSG_ID_CMD_FAIL_UNKNOWN_ERROR);
            }
        });
        mGetMyCourseListCmdThread.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a flag set while another screen is in front takes effect on
        // return.
        if (mNeedUpdateData) {
            mLoadService.showCallback(LoadingCallback.class);
            getVideoCourseList();
            mNeedUpdateData = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at once with a RuntimeException
        // rather than at the first explore click.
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onExploreCourse();
    }

    /**
     * Static so it holds no hidden reference to the fragment; it reads the fragment's list through
     * mChapterList and reports clicks through the listener.
     */
    private static class CourseChapterListAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<CourseChapterInfo> mChapterList;
        private final OnCourseItemClickListener mOnItemClickListener;

        CourseChapterListAdapter(Context context, List<CourseChapterInfo> list, OnCourseItemClickListener listener) {
            super();

            this.mContext = context;
            this.mChapterList = list;
            this.mOnItemClickListener = listener;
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
            // The row position doubles as the item id, so ids change whenever the list is
            // refilled.
            return position;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip the findViewById
         * calls.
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

        interface OnCourseItemClickListener {
            void onClick(int viewId, int position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView;
            ChapterListItemHolder holder;
            // A null convertView means a new row is inflated and its holder stored; otherwise the
            // recycled row's holder is reused.
            if (null == convertView) {
                holder = new ChapterListItemHolder();
                rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_course_list_item2, parent, false);
                holder.layoutCourseItem = rootView.findViewById(R.id.layout_course_list_item_root);
                holder.ivThumbnail = rootView.findViewById(R.id.iv_course_list_item2_thumb);
                holder.tvCourseName = rootView.findViewById(R.id.iv_course_list_item2_name);
                holder.tvPrice = rootView.findViewById(R.id.tv_course_list_item2_price);
                holder.tvOriPrice = rootView.findViewById(R.id.tv_course_list_item2_ori_price);
                holder.tvPurchaseTimes = rootView.findViewById(R.id.tv_course_list_item2_purchase_times);
                holder.tvVideoCnt = rootView.findViewById(R.id.tv_course_list_item2_video_cnt);
                holder.layoutPurchase = rootView.findViewById(R.id.layout_course_list_item2_purchase);
                holder.layoutPurchased = rootView.findViewById(R.id.layout_course_list_item2_purchased);
                rootView.setTag(holder);
            } else {
                rootView = convertView;
                holder = (ChapterListItemHolder) rootView.getTag();
            }

            // The position is stored on the view and read at click time, since a recycled row's
            // listener must report the row it now shows.
            holder.layoutCourseItem.setTag(position);
            holder.layoutCourseItem.setOnClickListener(view -> {
                if (null != mOnItemClickListener) {
                    mOnItemClickListener.onClick(view.getId(), (int) view.getTag());
                }
            });
            // This visibility is replaced further down, where the purchased flag also sets
            // layoutPurchased.
            if (mChapterList.get(position).mPurchased) {
                holder.layoutPurchase.setVisibility(View.INVISIBLE);
            } else {
                holder.layoutPurchase.setVisibility(View.VISIBLE);
            }

            // A non-empty cover URL is loaded through the app's HTTP proxy URL; a null or empty
            // one shows the default thumbnail.
            if (mChapterList.get(position).mCoverURL != null && mChapterList.get(position).mCoverURL.length() > 0) {
                String proxyUrl = MyApplication.getHttpProxy(mContext)
                        .getProxyUrl(mChapterList.get(position).mCoverURL);
                Glide.with(mContext)
                        .load(proxyUrl)
                        .into(holder.ivThumbnail);
            } else {
                holder.ivThumbnail.setImageResource(R.drawable.default_video_thumb);
            }

            // The row title joins the name looked up from the course id and the course's own name,
            // as "name-courseName".
            holder.tvCourseName.setText(String.format(Locale.getDefault(), "%s-%s",
                    AppConstants.getCourseNameById(mChapterList.get(position).mCourseId),
                    mChapterList.get(position).mCourseName));
            // Prices are stored in hundredths of a yuan: a price of 1990 becomes 1990 / 100 =
            // 19.90 and reads "¥19.90" with a small currency sign.
            holder.tvPrice.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "<small>¥</small>%.2f", 1.0f * mChapterList.get(position).mPrice / 100)));
            holder.tvOriPrice.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "<small>¥</small>%.2f", 1.0f * mChapterList.get(position).mOriPrice / 100)));
            // Strike-through is added to the paint's existing flags.
            holder.tvOriPrice.getPaint().setFlags(holder.tvOriPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvPurchaseTimes.setText(String.format(Locale.getDefault(), "%d人已购买", mChapterList.get(position).mPurchaseTimes));
            holder.tvVideoCnt.setText(String.format(Locale.getDefault(), "视频:%d集", mChapterList.get(position).mVideoCnt));

            // Both price views are filled and then hidden, so no price shows in the row whatever
            // the values.
            holder.tvPrice.setVisibility(View.GONE);
            holder.tvOriPrice.setVisibility(View.GONE);

            // Purchased courses show layoutPurchased and hide layoutPurchase; other courses show
            // the reverse.
            if (mChapterList.get(position).mPurchased) {
                holder.layoutPurchase.setVisibility(View.GONE);
                holder.layoutPurchased.setVisibility(View.VISIBLE);
            } else {
                holder.layoutPurchase.setVisibility(View.VISIBLE);
                holder.layoutPurchased.setVisibility(View.GONE);
            }
            // The purchased layout is always disabled, so it cannot take clicks or pressed states.
            holder.layoutPurchased.setEnabled(false);

            return rootView;
        }
    }
}
