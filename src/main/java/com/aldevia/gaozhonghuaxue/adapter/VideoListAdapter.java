/*
 * Shows one list that mixes VideoItemInfo entries and NativeExpressADView ad views in a single
 * List<Object>. getItemViewType tells them apart with instanceof. Every row inflates the same
 * layout, and getView shows either the data container or the ad container. addADToPosition inserts
 * an ad into the list, and setSelectedItemPos moves a highlight. Tapping an ad's close button
 * destroys that ad and removes it from the list, so the rows after it move up.
 */
package com.aldevia.gaozhonghuaxue.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.VideoItemInfo;
import com.aldevia.gaozhonghuaxue.widgets.CornerLabelView;

import java.util.List;
import java.util.TreeSet;

public class VideoListAdapter extends BaseAdapter {
    /**
     * Any element that is not a VideoItemInfo counts as an ad.
     */
    static final int TYPE_AD = 1;
    static final int TYPE_DATA = 0;
    /**
     * Positions passed to addADToPosition, held in ascending order by the TreeSet.
     */
    private TreeSet<Integer> mADSet = new TreeSet<>();
    private Context mContext;
    /**
     * Position of the most recently inserted ad, or -1 before any insert.
     */
    private int mAdPos = -1;
    /**
     * -1 means no row is highlighted; getView compares each position against it.
     */
    private int mSelectedItemPos = -1;
    private List<Object> mVideoList;

    private static class VideoListItemHolder {
        RelativeLayout mAdContainer;
        CornerLabelView mCornerFree;
        RelativeLayout mDataContainer;
        ImageView thumbnail;
        RelativeLayout thumbnailLayout;
        TextView title;

        private VideoListItemHolder() {
        }
    }

    public VideoListAdapter(Context context, List<Object> list) {
        this.mContext = context;
        this.mVideoList = list;
    }

    public void setSelectedItemPos(int position) {
        this.mSelectedItemPos = position;
        // Redraws all rows so the old highlight is cleared and the new one drawn.
        notifyDataSetChanged();
    }

    public void addADToPosition(int position, NativeExpressADView nativeExpressADView) {
        // Only positions 0 to size-1 are accepted. With 10 items, position 10 (an append) is
        // ignored. An accepted insert shifts the item there and every later item down by one.
        if (position >= 0 && position < this.mVideoList.size()) {
            this.mVideoList.add(position, nativeExpressADView);
            this.mADSet.add(position);
            this.mAdPos = position;
        }
    }

    public int getCount() {
        // A null list reports zero rows.
        return this.mVideoList == null ? 0 : this.mVideoList.size();
    }

    public Object getItem(int position) {
        return this.mVideoList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        if (this.mVideoList.get(position) instanceof VideoItemInfo) {
            return TYPE_DATA;
        }
        return TYPE_AD;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        VideoListItemHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new VideoListItemHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.video_list_item, parent, false);
            holder.mDataContainer = convertView.findViewById(R.id.layout_video_list_item_data_container);
            holder.mAdContainer = convertView.findViewById(R.id.layout_video_list_native_ad_container);
            holder.title = convertView.findViewById(R.id.tv_video_list_title);
            holder.thumbnailLayout = convertView.findViewById(R.id.layout_video_list_thumb);
            holder.thumbnail = convertView.findViewById(R.id.iv_video_list_thumb);
            holder.mCornerFree = convertView.findViewById(R.id.clv_video_list_item_corner_free);
            convertView.setTag(holder);
        } else {
            holder = (VideoListItemHolder) convertView.getTag();
        }
        // The highlight is gray 204 at alpha 63 of 255, about a quarter opaque. The else branch
        // resets a recycled row that was highlighted before.
        if (position == this.mSelectedItemPos) {
            convertView.setBackgroundColor(Color.argb(63, 204, 204, 204));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (type == TYPE_DATA) {
            holder.mAdContainer.setVisibility(View.GONE);
            holder.mDataContainer.setVisibility(View.VISIBLE);
            VideoItemInfo videoItemInfo = (VideoItemInfo) this.mVideoList.get(position);
            String url = videoItemInfo.mThumbUrl;
            // A null or empty URL shows the bundled default image.
            if (url == null || url.isEmpty()) {
                // A load still running for the row's earlier item would replace the default.
                Glide.with(this.mContext).clear(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.default_video_thumb);
                holder.thumbnailLayout.setVisibility(View.VISIBLE);
            } else {
                Glide.with(this.mContext).load(url).into(holder.thumbnail);
                holder.thumbnailLayout.setVisibility(View.VISIBLE);
            }
            // A null title clears the text so a recycled row shows nothing stale.
            if (videoItemInfo.mTitle != null) {
                holder.title.setText(videoItemInfo.mTitle);
            } else {
                holder.title.setText("");
            }
            // Only a value of exactly 1 shows the free label; every other value hides it.
            if (videoItemInfo.mIsFree == 1) {
                holder.mCornerFree.setVisibility(View.VISIBLE);
            } else {
                holder.mCornerFree.setVisibility(View.GONE);
            }
        } else if (type == TYPE_AD) {
            holder.mAdContainer.setVisibility(View.VISIBLE);
            holder.mDataContainer.setVisibility(View.GONE);
            holder.mCornerFree.setVisibility(View.GONE);
            final NativeExpressADView expressADView = (NativeExpressADView) this.mVideoList.get(position);
            int childCount = holder.mAdContainer.getChildCount();
            // If this ad is already the row's first child, nothing is rebuilt and the ad is not
            // rendered again.
            if (childCount > 0 && holder.mAdContainer.getChildAt(0) == expressADView) {
                return convertView;
            }
            // Clears the ad and close button that a recycled row held before.
            if (childCount > 0) {
                holder.mAdContainer.removeAllViews();
            }
            boolean removed = false;
            // A view can have only one parent, so an ad still attached to another row must be
            // detached before addView.
            if (expressADView.getParent() != null) {
                ((ViewGroup) expressADView.getParent()).removeView(expressADView);
                removed = true;
            }
            // The ad goes in at index 0 because the close handler finds it as child 0.
            expressADView.render();
            holder.mAdContainer.addView(expressADView, 0);
            // A new close button is built each time an ad is attached to a row.
            ImageView adCloseButton = new ImageView(this.mContext);
            adCloseButton.setClickable(true);
            adCloseButton.setBackgroundResource(R.drawable.btn_ad_close_style);
            // The button sits in the top-end corner with a 20px margin.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMarginEnd(20);
            lp.topMargin = 20;
            // The handler takes the ad as child 0 of the button's parent, destroys it and removes
            // that same object from the list. The refresh then shifts later rows up by one.
            adCloseButton.setOnClickListener(closeButton -> {
                NativeExpressADView view = (NativeExpressADView) ((ViewGroup) closeButton
                        .getParent()).getChildAt(0);
                if (view != null) {
                    view.destroy();
                }
                this.mVideoList.remove(view);
                notifyDataSetChanged();
            });
            holder.mAdContainer.addView(adCloseButton, 1, lp);
            // The container's tag holds the current close button.
            holder.mAdContainer.setTag(adCloseButton);
            // The ad was taken from another row, so the list is redrawn and that row is bound
            // again.
            if (removed) {
                notifyDataSetChanged();
            }
        }
        return convertView;
    }
}
