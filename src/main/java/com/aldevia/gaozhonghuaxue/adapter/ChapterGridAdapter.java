/*
 * Fills grid cells, each with an optional icon and a title, from a list of ChapterItemInfo. Cells
 * are inflated once and their views cached in a tagged holder. Every call to getView sets the
 * icon's visibility, so a recycled cell does not keep an icon from the item it showed before.
 */
package com.aldevia.gaozhonghuaxue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.ChapterItemInfo;

import java.util.List;

public class ChapterGridAdapter extends BaseAdapter {
    /**
     * getCount and getItem read this list directly; it must not be null.
     */
    private List<ChapterItemInfo> mChapterList;
    private Context mContext;

    public ChapterGridAdapter(Context context, List<ChapterItemInfo> list) {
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterGridItemHolder holder;
        if (convertView == null) {
            holder = new ChapterGridItemHolder();
            // With a null root the inflater ignores the layout root's own layout_ attributes; the
            // grid supplies its own params when it adds the cell.
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.chapter_grid_item,
                    null);
            holder.icon = convertView.findViewById(R.id.iv_chapter_grid_item_icon);
            holder.title = convertView.findViewById(R.id.tv_chapter_grid_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ChapterGridItemHolder) convertView.getTag();
        }
        // -1 means no icon. For example, a cell that showed an icon and is reused for an item with
        // -1 gets its icon set to GONE.
        if (this.mChapterList.get(position).mIconResId != -1) {
            holder.icon.setImageResource(this.mChapterList.get(position).mIconResId);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        // A null title keeps the recycled cell's earlier text.
        if (this.mChapterList.get(position).mTitle != null) {
            holder.title.setText(this.mChapterList.get(position).mTitle);
        }
        return convertView;
    }

    /**
     * Holds the cell's icon and title views between calls.
     */
    private static class ChapterGridItemHolder {
        ImageView icon;
        TextView title;

        private ChapterGridItemHolder() {
        }
    }
}
