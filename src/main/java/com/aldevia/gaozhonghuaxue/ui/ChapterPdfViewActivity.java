/*
 * Shows one chapter article as a PDF bundled in the app's assets, with an optional banner ad.
 * onCreate takes the title and file name from the Intent, or looks them up in
 * AppConstants.mChaptersZhiShiDian when both chapter indexes are supplied. It then sets the
 * toolbar title, loads the PDF and requests the ad. The ad container becomes visible only from the
 * ad callbacks, onResume hides it whenever AdManager reports ads off, and onDestroy releases the
 * banner.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.utils.AdManager;

import java.util.Locale;

public class ChapterPdfViewActivity extends SwipeBackBaseActivity {
    private String mArticleTitle;
    private String mArticleUrl;
    private PDFView pdfView;
    /**
     * -1 means no index was passed; the lookup in onCreate needs both indexes to be set.
     */
    private int mChapterId = -1;
    private int mChapterDetailId = -1;
    private int mPageNumber = 0;

    private RelativeLayout mLayoutBannerContainer;
    private UnifiedBannerView mBannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_pdf_view);
        pdfView = findViewById(R.id.pdfView);
        mLayoutBannerContainer = findViewById(R.id.layout_banner_container);

        mArticleTitle = getIntent().getStringExtra("ARTICLE_TITLE");
        mArticleUrl = getIntent().getStringExtra("ARTICLE_URL");
        mChapterId = getIntent().getIntExtra("CHAPTER_ID", -1);
        mChapterDetailId = getIntent().getIntExtra("CHAPTER_DETAIL_ID", -1);
        // Both indexes must be valid positions in the chapter table and its detail list, or the
        // lookup throws; when they are present they replace any title and file name passed
        // directly.
        if (mChapterId != -1 && mChapterDetailId != -1) {
            mArticleTitle = AppConstants.mChaptersZhiShiDian[mChapterId].mDetail.get(mChapterDetailId).mTitle;
            mArticleUrl = AppConstants.mChaptersZhiShiDian[mChapterId].mDetail.get(mChapterDetailId).mArticleUrl;
        }
        super.setToolbarTitle(mArticleTitle);
        display(mArticleUrl);
        loadAd();
    }

    private void loadAd() {
        // The banner is created only when ads are enabled, so otherwise mBannerAd stays null and
        // onDestroy skips it.
        if (AdManager.enableAd(this)) {
            //banner ad
            mBannerAd = new UnifiedBannerView(this, AppConstants.GDT_BANNER_ID, new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                }

                @Override
                public void onADReceive() {
                    ChapterPdfViewActivity.this.mLayoutBannerContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onADExposure() {
                    ChapterPdfViewActivity.this.mLayoutBannerContainer.setVisibility(View.VISIBLE);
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

                @Override
                public void onADClosed() {
                }
            });
            mBannerAd.loadAD();
            // Added as the container's first child; the container itself is shown only by
            // onADReceive or onADExposure.
            mLayoutBannerContainer.addView(mBannerAd, 0);
        }
    }

    private void display(String url) {
        // Always opens at the first page, which the viewer counts as 0; any earlier page number is
        // discarded.
        mPageNumber = 0;
        try {
            // The article value is a path relative to the assets folder under articals/, so it
            // names a bundled file, not a web address.
            pdfView.fromAsset(String.format(Locale.getDefault(), "articals/%s", url))
                    .defaultPage(mPageNumber)
                    .enableSwipe(true)
                    .load();
        } catch (Exception e) {
            // Load failures are logged under the tag xiao and are not shown to the user.
            Log.e("xiao", "Load pdf fail:" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume; this only ever hides the container and leaves showing it to
        // the ad callbacks.
        if (!AdManager.enableAd(this)) {
            mLayoutBannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy; this is null when ads were disabled at creation.
        if (mBannerAd != null) {
            mBannerAd.destroy();
        }
        super.onDestroy();
    }
}
