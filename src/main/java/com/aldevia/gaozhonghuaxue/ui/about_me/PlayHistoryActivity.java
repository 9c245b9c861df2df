/*
 * Keeps the screen's copy of the history in mHistoryList, which PlayHistoryAdapter draws and the
 * click handlers read and change. PlayHistoryManager is the store: each reload copies from it and
 * each delete writes to it. onResume reloads the list. Edit mode is toggled from a menu item added
 * in code. Marks live on the PlayHistoryInfo entries themselves, as mIsSelected. After a delete or
 * a clear, the screen leaves edit mode and reloads from the store, so the list matches the store
 * again.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.PlayHistoryInfo;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.gaozhonghuaxue.utils.PlayHistoryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 播放历史: the played videos, newest first. A tap reopens the player on the entry's chapter; in
 * edit mode a tap marks the entry, and the marked entries can be deleted or the whole history
 * cleared.
 */
public class PlayHistoryActivity extends SwipeBackBaseActivity {
    /**
     * Id of the edit/done menu item checked in onOptionsItemSelected; other ids go to the base
     * class.
     */
    private static final int MENU_ID_EDIT = 1;

    private ListView mLvHistory;
    private TextView mTvEmpty;
    private LinearLayout mLayoutEditBar;
    private Button mBtnClear;
    private Button mBtnDelete;
    /**
     * Null until onCreateOptionsMenu runs, which is why setEditMode checks it.
     */
    private MenuItem mMenuItemEdit;

    /**
     * Filled only by updateHistoryList; the adapter and the click handlers index into it by
     * position.
     */
    private final List<PlayHistoryInfo> mHistoryList = new ArrayList<>();
    private PlayHistoryAdapter mAdapter;
    private boolean mIsEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_history);

        mLvHistory = findViewById(R.id.lv_play_history);
        mTvEmpty = findViewById(R.id.tv_play_history_empty);
        mLayoutEditBar = findViewById(R.id.layout_play_history_edit_bar);
        mBtnClear = findViewById(R.id.btn_play_history_clear);
        mBtnDelete = findViewById(R.id.btn_play_history_delete);

        super.setToolbarTitle("播放历史");

        mAdapter = new PlayHistoryAdapter();
        mLvHistory.setAdapter(mAdapter);
        // position maps straight into mHistoryList because no header view is added to the list.
        mLvHistory.setOnItemClickListener((parent, view, position, id) -> {
            PlayHistoryInfo info = mHistoryList.get(position);
            if (mIsEditMode) {
                info.mIsSelected = !info.mIsSelected;
                mAdapter.notifyDataSetChanged();
            } else {
                Intent intent = new Intent(PlayHistoryActivity.this, VideoPlayerActivity.class);
                intent.putExtra("COURSE_NAME", info.mCourseName);
                intent.putExtra("COURSE_ID", info.mCourseId);
                // Only the course name, course id and catalog id are passed; the entry's video id
                // and played length are not.
                intent.putExtra("CATALOG_ID", info.mCatalogId);
                startActivity(intent);
            }
        });

        mBtnDelete.setOnClickListener(mOnClickListener);
        mBtnClear.setOnClickListener(mOnClickListener);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mBtnDelete) {
                boolean deleted = false;
                // Deletes go to the store one at a time while the loop only reads mHistoryList, so
                // the list is not changed during the iteration; its stale entries are replaced by
                // the reload below.
                for (PlayHistoryInfo info : mHistoryList) {
                    if (info.mIsSelected) {
                        PlayHistoryManager.getInstance(PlayHistoryActivity.this)
                                .deleteHistory(info.mCourseId, info.mCatalogId, info.mVideoId);
                        deleted = true;
                    }
                }
                // With nothing marked, the screen stays in edit mode and shows a hint.
                if (!deleted) {
                    Toast.makeText(PlayHistoryActivity.this, "请先选择要删除的记录", Toast.LENGTH_SHORT).show();
                    return;
                }
                setEditMode(false);
                updateHistoryList();
            } else if (v == mBtnClear) {
                // Clearing ignores the marks and empties the whole store.
                PlayHistoryManager.getInstance(PlayHistoryActivity.this).deleteAllHistory();
                setEditMode(false);
                updateHistoryList();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, since the player adds entries.
        updateHistoryList();
    }

    private void updateHistoryList() {
        mHistoryList.clear();
        mHistoryList.addAll(PlayHistoryManager.getInstance(this).getPlayHistoryList());
        mAdapter.notifyDataSetChanged();
        // The empty hint is shown exactly when the reloaded list has no entries.
        mTvEmpty.setVisibility(mHistoryList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void setEditMode(boolean editMode) {
        mIsEditMode = editMode;
        mLayoutEditBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (mMenuItemEdit != null) {
            mMenuItemEdit.setTitle(editMode ? "完成" : "编辑");
        }
        // Redraws every row so each one shows or hides its check box.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title follows mIsEditMode, so a rebuilt menu keeps the current state.
        mMenuItemEdit = menu.add(Menu.NONE, MENU_ID_EDIT, Menu.NONE, mIsEditMode ? "完成" : "编辑");
        mMenuItemEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_EDIT) {
            // Leaving edit mode drops the marks.
            for (PlayHistoryInfo info : mHistoryList) {
                info.mIsSelected = false;
            }
            // The same item enters and leaves edit mode, and because the reset runs before the
            // toggle, entering also starts with no marks.
            setEditMode(!mIsEditMode);
            return true;
        }
        // Other items, such as the back arrow, go to SwipeBackBaseActivity, which finishes on
        // android.R.id.home.
        return super.onOptionsItemSelected(item);
    }

    private static String formatTime(int seconds) {
        // Minutes are not folded into hours: 195 gives "03:15" and 3725 gives "62:05".
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static class ItemHolder {
        CheckBox select;
        ImageView thumbnail;
        TextView videoName;
        TextView chapterName;
        TextView progress;
    }

    private class PlayHistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when entries are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // A new row is inflated once and keeps its views in an ItemHolder tag, which recycled
            // rows reuse. Because of that, every field below is set each time, clearing the
            // previous row's state.
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = LayoutInflater.from(PlayHistoryActivity.this).inflate(R.layout.layout_play_history_item, parent, false);
                holder.select = convertView.findViewById(R.id.cb_play_history_item_select);
                holder.thumbnail = convertView.findViewById(R.id.iv_play_history_item_thumb);
                holder.videoName = convertView.findViewById(R.id.tv_play_history_item_video_name);
                holder.chapterName = convertView.findViewById(R.id.tv_play_history_item_chapter_name);
                holder.progress = convertView.findViewById(R.id.tv_play_history_item_progress);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            PlayHistoryInfo info = mHistoryList.get(position);
            holder.select.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
            holder.select.setChecked(info.mIsSelected);
            // A null or empty url shows the bundled default picture; otherwise Glide loads the url
            // into the row.
            if (info.mThumbnailUrl == null || info.mThumbnailUrl.isEmpty()) {
                holder.thumbnail.setImageResource(R.drawable.default_video_thumb);
            } else {
                Glide.with(PlayHistoryActivity.this).load(info.mThumbnailUrl).into(holder.thumbnail);
            }
            holder.videoName.setText(info.mVideoName);
            holder.chapterName.setText(info.mChapterName);
            // For example "已观看 03:15 / 10:00"; the length is left out while it is unknown.
            if (info.mVideoLenInSec > 0) {
                holder.progress.setText("已观看 " + formatTime(info.mPlayLenInSec)
                        + " / " + formatTime(info.mVideoLenInSec));
            } else {
                holder.progress.setText("已观看 " + formatTime(info.mPlayLenInSec));
            }
            return convertView;
        }
    }
}
