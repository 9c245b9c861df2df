/*
 * Shows a vertical list of courses. Each row holds the course name, a view-all control and a
 * horizontal RecyclerView of that course's chapters. On each bind, getView builds a new inner
 * ChapterListAdapter for the course's mChapters and gives it the row's position as the course
 * index. Chapter cards, purchased badges and view-all controls all report taps to one shared
 * OnCourseListItemClickListener as (view id, course index, chapter index). The view id tells the
 * caller which kind of view was tapped.
 */
package com.aldevia.gaozhonghuaxue.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.model.CourseListItemInfo;

import java.util.List;
import java.util.Locale;

public class CourseListAdapter extends BaseAdapter {
    private Context mContext;
    private List<CourseListItemInfo> mCourseList;
    /**
     * May be null; every click path checks it before calling it.
     */
    private OnCourseListItemClickListener mOnItemClickListener;

    public interface OnCourseListItemClickListener {
        /**
         * For view-all taps chapterIndex is always 0; for card and purchased-badge taps it is the
         * chapter's position within the course.
         */
        void onClick(int viewId, int courseIndex, int chapterIndex);
    }

    /**
     * Binds one course's chapters as cards; mCourseIndex is sent back with each tap so the
     * listener knows which outer row it came from.
     */
    private static class ChapterListAdapter extends RecyclerView.Adapter<ChapterListAdapter.ChapterListItemViewHolder> {
        private List<CourseChapterInfo> mChapterList;
        private Context mContext;
        /**
         * Position of the owning course in the outer list, fixed when this adapter is built.
         */
        int mCourseIndex;
        private OnCourseListItemClickListener mOnItemClickListener;

        static class ChapterListItemViewHolder extends RecyclerView.ViewHolder {
            private CardView mCardView;
            private TextView mTvChapterName;
            private ImageView mIvThumbnail;
            private TextView mTvPurchaseTimes;
            private LinearLayout mLayoutPrice;
            private TextView mTvPrice;
            private TextView mTvOriPrice;
            private TextView mTvVideoCnt;
            private LinearLayout mLayoutPurchased;

            /**
             * Finds every child view once, when the holder is created; binding only writes to
             * these fields.
             */
            ChapterListItemViewHolder(View itemView) {
                super(itemView);
                this.mCardView = itemView.findViewById(R.id.cv_course_chapter_list_root);
                this.mTvChapterName = itemView.findViewById(R.id.tv_course_chapter_list_item_name);
                this.mIvThumbnail = itemView.findViewById(R.id.iv_course_chapter_list_item_thumb);
                this.mTvPurchaseTimes = itemView.findViewById(R.id.tv_course_chapter_list_item_purchase_times);
                this.mLayoutPrice = itemView.findViewById(R.id.layout_course_chapter_list_item_price);
                this.mTvPrice = itemView.findViewById(R.id.tv_course_chapter_list_item_price);
                this.mTvOriPrice = itemView.findViewById(R.id.tv_course_chapter_list_item_ori_price);
                this.mTvVideoCnt = itemView.findViewById(R.id.tv_course_chapter_list_item_video_cnt);
                this.mLayoutPurchased = itemView.findViewById(R.id.layout_course_chapter_list_item_purchased);
            }
        }

        ChapterListAdapter(Context context, List<CourseChapterInfo> list, int index,
                OnCourseListItemClickListener listener) {
            this.mContext = context;
            this.mChapterList = list;
            this.mCourseIndex = index;
            this.mOnItemClickListener = listener;
        }

        @NonNull
        public ChapterListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false applies the layout's params; RecyclerView
            // attaches the view itself.
            return new ChapterListItemViewHolder(LayoutInflater.from(this.mContext).inflate(
                    R.layout.layout_course_chapter_list_item, parent, false));
        }

        public void onBindViewHolder(@NonNull ChapterListItemViewHolder holder, int position) {
            // The click lambdas capture position at bind time; the tag holds the same value.
            holder.mCardView.setTag(position);
            holder.mCardView.setOnClickListener(view -> {
                if (this.mOnItemClickListener != null) {
                    this.mOnItemClickListener.onClick(view.getId(), this.mCourseIndex, position);
                }
            });
            holder.mLayoutPurchased.setTag(position);
            holder.mLayoutPurchased.setOnClickListener(view -> {
                if (this.mOnItemClickListener != null) {
                    this.mOnItemClickListener.onClick(view.getId(), this.mCourseIndex, position);
                }
            });
            holder.mTvChapterName.setText(this.mChapterList.get(position).mCourseName);
            // A null or empty cover URL falls back to the bundled default thumbnail.
            if (this.mChapterList.get(position).mCoverURL == null
                    || this.mChapterList.get(position).mCoverURL.length() <= 0) {
                holder.mIvThumbnail.setImageResource(R.drawable.default_video_thumb);
            } else {
                // The cover URL is first mapped with getProxyUrl on the object
                // MyApplication.getHttpProxy returns, and Glide loads the result.
                Glide.with(this.mContext).load(MyApplication.getHttpProxy(this.mContext).getProxyUrl(
                        this.mChapterList.get(position).mCoverURL)).into(holder.mIvThumbnail);
            }
            // The purchase count is formatted with the default locale.
            holder.mTvPurchaseTimes.setText(String.format(Locale.getDefault(), "%d人已购买", this.mChapterList.get(position).mPurchaseTimes));
            // prices are stored in cents
            holder.mTvPrice.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    "<small>\u00a5</small>%.2f", this.mChapterList.get(position).mPrice / 100.0f)));
            // This uses the same cents-to-yuan conversion as the price, e.g. 1990 becomes 19.90.
            // The spaces on either side are part of the text, so the strike-through covers them
            // too.
            holder.mTvOriPrice.setText(Html.fromHtml(String.format(Locale.getDefault(),
                    " <small>\u00a5</small>%.2f ", this.mChapterList.get(
                            position).mOriPrice / 100.0f)));
            // The strike-through is added to the paint's other flags.
            holder.mTvOriPrice.getPaint().setFlags(holder.mTvOriPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // mVideoCnt is an integer count shown through %d.
            holder.mTvVideoCnt.setText(String.format(Locale.getDefault(), "视频:%d集", this.mChapterList.get(position).mVideoCnt));
            // A purchased chapter shows the badge and hides the price, then returns early.
            // Otherwise both views are flipped back, so a recycled holder never keeps the other
            // state.
            if (this.mChapterList.get(position).mPurchased) {
                holder.mLayoutPurchased.setVisibility(View.VISIBLE);
                holder.mLayoutPrice.setVisibility(View.GONE);
                return;
            }
            holder.mLayoutPurchased.setVisibility(View.GONE);
            holder.mLayoutPrice.setVisibility(View.VISIBLE);
        }

        public int getItemCount() {
            // mChapterList must not be null; its size sets the number of cards.
            return this.mChapterList.size();
        }
    }

    /**
     * Keeps the course row's views, including the RecyclerView and its layout manager, for reuse.
     */
    private static class CourseListItemHolder {
        LinearLayout mLayoutViewAll;
        RecyclerView mRecyclerViewChapterList;
        TextView mTvCourseName;

        private CourseListItemHolder() {
        }
    }

    /**
     * The listener is handed on to each inner ChapterListAdapter as well as used for view-all.
     */
    public CourseListAdapter(Context context, List<CourseListItemInfo> list,
            OnCourseListItemClickListener listener) {
        this.mContext = context;
        this.mCourseList = list;
        this.mOnItemClickListener = listener;
    }

    public int getCount() {
        return this.mCourseList.size();
    }

    public Object getItem(int position) {
        return this.mCourseList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Every call replaces the inner adapter, so a recycled row always shows the chapters of its
     * current course.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        CourseListItemHolder holder;
        if (convertView == null) {
            holder = new CourseListItemHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_course_list_item,
                    parent, false);
            holder.mLayoutViewAll = convertView.findViewById(R.id.layout_course_list_item_view_all);
            holder.mTvCourseName = convertView.findViewById(R.id.course_list_item_name);
            holder.mRecyclerViewChapterList = convertView.findViewById(R.id.course_list_item_chapter_list);
            // The horizontal layout manager is set only when the row is inflated; recycled rows
            // keep it.
            LinearLayoutManager layoutManager = new LinearLayoutManager(this.mContext);
            // Chapters scroll sideways inside each course row.
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);
            holder.mRecyclerViewChapterList.setLayoutManager(layoutManager);
            convertView.setTag(holder);
        } else {
            holder = (CourseListItemHolder) convertView.getTag();
        }
        // The view-all listener reads the course index back from this tag rather than capturing
        // position.
        holder.mLayoutViewAll.setTag(position);
        holder.mTvCourseName.setText(this.mCourseList.get(position).mCourseName);
        // A recycled row gets a fresh adapter carrying the current course's chapters and index.
        holder.mRecyclerViewChapterList.setAdapter(new ChapterListAdapter(this.mContext, this.mCourseList.get(
                position).mChapters, position, this.mOnItemClickListener));
        holder.mLayoutViewAll.setOnClickListener(view -> {
            if (this.mOnItemClickListener != null) {
                // The tag is an Integer set from position and is unboxed here; 0 fills the unused
                // chapter index.
                this.mOnItemClickListener.onClick(view.getId(), (int) view.getTag(), 0);
            }
        });
        return convertView;
    }
}
