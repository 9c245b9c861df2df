/*
 * Shows a vertical list of note images from a fixed array of image URLs, and remembers where the
 * reader stopped. When scrolling goes idle, the first visible position and its pixel offset are
 * saved to private preferences. Shortly after the list gets its adapter, they are read back to
 * restore the same view. When ads are enabled, a banner is built once into a container that
 * becomes visible when an ad is received or shown, and it is destroyed with the activity.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.utils.AdManager;

public class HuaXueNotesActivity extends SwipeBackBaseActivity {
    private ListView mLvNotes;
    private NoteListAdapter mAdapter;
    private UnifiedBannerView mBannerAd;
    private RelativeLayout mLayoutBannerContainer;
    /**
     * Holds the saved list position under NOTE_POS and SCROLL_Y. The same file is written on idle
     * scroll and read once, after creation.
     */
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hua_xue_notes);
        mLvNotes = findViewById(R.id.lv_hua_xue_notes);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);

        super.setToolbarTitle("学霸笔记");

        mSharedPreferences = getSharedPreferences("APP_SETTINGS", Context.MODE_PRIVATE);

        mAdapter = new NoteListAdapter(this, AppConstants.mHuaXueNotes);
        mLvNotes.setAdapter(mAdapter);
        // Runs 200 ms later on the UI thread, after the list has its adapter and has had a chance
        // to lay out its rows.
        mLvNotes.postDelayed(() -> {
            int firstVisiblePos = mSharedPreferences.getInt("NOTE_POS", 0);
            int y = mSharedPreferences.getInt("SCROLL_Y", 0);
            // Position 0 is skipped, so a saved offset inside the first row is not restored and
            // the list starts at its top. For example, a saved 5 and -40 puts row 5 with its top
            // 40 px above the list's top edge.
            if(firstVisiblePos != 0) {
                mLvNotes.setSelectionFromTop(firstVisiblePos, y);
            }
        }, 200);

        mLvNotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Saving only when scrolling stops writes once per gesture rather than on every
                // scroll frame. getChildAt(0) is the first visible row, so its top (zero or
                // negative) is exactly the offset setSelectionFromTop needs to rebuild the same
                // view.
                if(scrollState == SCROLL_STATE_IDLE) {
                    int firstVisiblePos = mLvNotes.getFirstVisiblePosition();
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putInt("NOTE_POS", firstVisiblePos);
                    editor.putInt("SCROLL_Y", mLvNotes.getChildAt(0).getTop());
                    // apply() writes asynchronously, so the UI thread does not wait on disk.
                    editor.apply();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        loadAd();
    }

    /**
     * Each call requests a new ad. The view is built and added only on the first call while ads
     * are enabled, so repeat calls never add a second banner.
     */
    private void loadAd() {
        if(AdManager.enableAd(this)) {
            if(mBannerAd == null) {
                mBannerAd = new UnifiedBannerView(this, AppConstants.GDT_APP_ID, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                    @Override
                    public void onADReceive() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADExposure() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADClosed() {
                        // Skips the dialog when the activity is finishing, because showing one on
                        // a closing window can fail. Both buttons only dismiss it.
                        if(!isFinishing()) {
                            SweetAlertDialog dialog = new SweetAlertDialog(HuaXueNotesActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText(getString(R.string.tips))
                                    .setContentText(getString(R.string.purchase_alert_message))
                                    .setConfirmText(getString(R.string.btn_ok))
                                    .setConfirmClickListener(SweetAlertDialog::dismissWithAnimation)
                                    .setCancelText(getString(R.string.btn_cancel))
                                    .setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                            dialog.show();
                        }

                    }

                    @Override
                    public void onADClicked() {

                    }

                    @Override
                    public void onADLeftApplication() {

                    }

                    @Override
                    public void onNoAD(AdError adError) {

                    }

                    @Override
                    public void onADOpenOverlay() {

                    }

                    @Override
                    public void onADCloseOverlay() {

                    }
                });
                // Index 0 places the banner before any children already in the container.
                mLayoutBannerContainer.addView(mBannerAd, 0);
            }
            mBannerAd.loadAD();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is released before super.onDestroy. It stays null when ads were never
        // enabled.
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Static, so it holds no hidden reference to the activity beyond the context passed in. Each
     * row is one image from the URL array, and the row count equals the array length.
     */
    private static class NoteListAdapter extends BaseAdapter {
        static class NoteItemHolder {
            ImageView image;
        }
        private Context mContext;
        private String[] mNotesImgUrls;

        NoteListAdapter(Context context, String[] imgUrls) {
            mContext = context;
            mNotesImgUrls = imgUrls;
        }

        @Override
        public int getCount() {
            return mNotesImgUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return mNotesImgUrls[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning false for every row makes rows neither clickable nor selectable, so the list
         * is for reading only.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoteItemHolder itemHolder;
            // Holder pattern: a row is inflated and tagged with a new holder only when no recycled
            // view is supplied. Otherwise the holder comes from the tag, which skips findViewById.
            if(convertView == null) {
                itemHolder = new NoteItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_notes_item, parent, false);
                itemHolder.image = convertView.findViewById(R.id.iv_notes_item_img);
                convertView.setTag(itemHolder);
            } else {
                itemHolder = (NoteItemHolder) convertView.getTag();
            }

            // Loading into a recycled ImageView lets Glide replace that view's previous request,
            // so a fast scroll does not leave an earlier row's image in this row.
            Glide.with(mContext).load(mNotesImgUrls[position]).into(itemHolder.image);
            return convertView;
        }
    }
}
