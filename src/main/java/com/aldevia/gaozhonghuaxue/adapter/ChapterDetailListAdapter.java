/*
 * Backs a list with ChapterItemInfo entries, one row per list element. getView inflates the row
 * layout only when no recycled row is passed in, and keeps its child views in a holder stored as
 * the row's tag. Each call then writes the title and starts a Glide load of mUrl into the
 * thumbnail, whether the row is new or recycled.
 */
package com.aldevia.gaozhonghuaxue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.ChapterItemInfo;

import java.util.List;

public class ChapterDetailListAdapter extends BaseAdapter {
    /**
     * getCount and getItem read this list directly, so it must not be null.
     */
    private List<ChapterItemInfo> mChapterList;
    private Context mContext;

    public ChapterDetailListAdapter(Context context, List<ChapterItemInfo> list) {
        this.mContext = context;
        this.mChapterList = list;
    }

    public int getCount() {
        return this.mChapterList.size();
    }

    public Object getItem(int position) {
        return this.mChapterList.get(position);
    }

    public long getItemId(int position) {
        // The id is the position itself, so ids shift when items are inserted or removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterListItemHolder holder;
        // A null convertView means there is no row to reuse; views are looked up once and cached,
        // and later calls take the holder back from the tag.
        if (convertView == null) {
            holder = new ChapterListItemHolder();
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.chapter_detail_list_item,
                    parent, false);
            holder.title = convertView.findViewById(R.id.tv_chapter_detail_list_title);
            holder.thumbnailLayout = convertView
                    .findViewById(R.id.layout_chapter_detail_list_img);
            holder.thumbnail = convertView.findViewById(R.id.iv_chapter_detail_list_thumb);
            convertView.setTag(holder);
        } else {
            holder = (ChapterListItemHolder) convertView.getTag();
        }
        // A null title leaves whatever text a recycled row showed before.
        if (this.mChapterList.get(position).mTitle != null) {
            holder.title.setText(this.mChapterList.get(position).mTitle);
        }
        Glide.with(this.mContext).load(this.mChapterList.get(position).mUrl).into(holder.thumbnail);
        // Every row hides the thumbnail container after the load starts, whatever mUrl holds.
        holder.thumbnailLayout.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private static class ChapterListItemHolder {
        TextView desc;
        ImageView thumbnail;
        RelativeLayout thumbnailLayout;
        TextView title;

        private ChapterListItemHolder() {
        }
    }
}
