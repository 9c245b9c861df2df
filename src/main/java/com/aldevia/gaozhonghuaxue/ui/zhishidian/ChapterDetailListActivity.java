/*
 * Lists the articles of one knowledge-point chapter and opens ChapterPdfViewActivity for the
 * tapped one, with an optional banner ad. The CHAPTER_ID intent extra selects an entry of
 * AppConstants.mChaptersZhiShiDian. That entry's detail records are copied into ChapterItemInfo
 * rows before the adapter is created over them. A tap forwards the chapter index and the row id.
 * loadAd creates the banner on demand, and onDestroy releases it.
 */
package com.aldevia.gaozhonghuaxue.ui.zhishidian;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.adapter.ChapterDetailListAdapter;
import com.aldevia.gaozhonghuaxue.model.ChapterDetailInfo;
import com.aldevia.gaozhonghuaxue.model.ChapterItemInfo;
import com.aldevia.gaozhonghuaxue.ui.ChapterPdfViewActivity;
import com.aldevia.gaozhonghuaxue.utils.AdManager;

import java.util.ArrayList;
import java.util.List;

public class ChapterDetailListActivity extends SwipeBackBaseActivity {
    private ListView mChapterDetailListView;

    private List<ChapterDetailInfo> mDetailListInfo;
    private List<ChapterItemInfo> mChapterDetailList = new ArrayList<>();
    private ChapterDetailListAdapter mChapterDetailListAdapter;

    private RelativeLayout mLayoutBannerContainer;
    private UnifiedBannerView mBannerAd;

    /**
     * Index into AppConstants.mChaptersZhiShiDian. The click handler forwards it so the PDF screen
     * can find the same chapter.
     */
    private int mChapterId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chapter_detail_list);

        mChapterDetailListView = findViewById(R.id.lv_chapter_detail_list);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);

        // A missing extra gives 0, the first chapter. A value outside the array bounds throws
        // ArrayIndexOutOfBoundsException on the next line.
        mChapterId = getIntent().getIntExtra("CHAPTER_ID", 0);
        mDetailListInfo = AppConstants.mChaptersZhiShiDian[mChapterId].mDetail;

        super.setToolbarTitle(AppConstants.mChaptersZhiShiDian[mChapterId].mTitle);

        // Fills the list before it is handed to the adapter, so the first layout already shows
        // every row and no change notification is needed.
        getChapterDetailList();

        mChapterDetailListAdapter = new ChapterDetailListAdapter(ChapterDetailListActivity.this, mChapterDetailList);
        mChapterDetailListView.setAdapter(mChapterDetailListAdapter);

        mChapterDetailListView.setOnItemClickListener(mOnItemClickListener);

        loadAd();
    }

    private void getChapterDetailList() {
        for (int i = 0; i < mDetailListInfo.size(); i++) {
            // Puts -1 in the icon slot and an empty description. Only the title, type and article
            // URL come from the detail record, one row per record in order.
            mChapterDetailList.add(new ChapterItemInfo(
                    -1,
                    mDetailListInfo.get(i).mTitle,
                    "",
                    mDetailListInfo.get(i).mType,
                    mDetailListInfo.get(i).mArticleUrl
            ));
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = (parent, view, position, id) -> {
        Intent intent = new Intent(ChapterDetailListActivity.this, ChapterPdfViewActivity.class);
        intent.putExtra("CHAPTER_ID", mChapterId);
        // The row id, narrowed to int, is passed as the index of the detail record within the
        // chapter.
        intent.putExtra("CHAPTER_DETAIL_ID", (int) id);
        startActivity(intent);
    };

    private void loadAd() {
        // Nothing is created or loaded when AdManager turns ads off, either for a VIP user or when
        // the app-wide flag is off.
        if (AdManager.enableAd(ChapterDetailListActivity.this)) {
            // Created and attached only once; later calls only request a fresh ad on the existing
            // view.
            if (mBannerAd == null) {
                mBannerAd = new UnifiedBannerView(this, AppConstants.GDT_APP_ID, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                    @Override
                    public void onNoAD(AdError adError) {
                    }

                    @Override
                    public void onADReceive() {
                        // Makes the container visible once an ad is received or shown. No callback
                        // here hides it again.
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADExposure() {
                        mLayoutBannerContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onADClosed() {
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
                // Index 0 places the banner before any other children of the container.
                mLayoutBannerContainer.addView(mBannerAd, 0);
            }
            mBannerAd.loadAD();
        }
    }

    @Override
    protected void onDestroy() {
        if (mBannerAd != null) {
            // Releases the ad view before the activity is torn down. It is null when ads were off.
            mBannerAd.destroy();
        }
        super.onDestroy();
    }
}
