/*
 * Shows every knowledge-point chapter from AppConstants.mChaptersZhiShiDian as a grid cell with
 * icon, title and description. A tap opens ChapterDetailListActivity for that chapter.
 * onCreateView rebuilds the chapter list before creating the adapter over it. The chapter index
 * travels as the CHAPTER_ID extra, and the detail activity uses it to index the same array.
 */
package com.aldevia.gaozhonghuaxue.ui.zhishidian;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.adapter.ChapterGridAdapter;
import com.aldevia.gaozhonghuaxue.model.ChapterItemInfo;

import java.util.ArrayList;
import java.util.List;

public class ZhiShiDianFragment extends Fragment {
    private View mRootView;

    private List<ChapterItemInfo> mChapterList = new ArrayList<>();
    private GridView mChapterGridView;
    private ChapterGridAdapter mChapterGridAdapter;

    private RelativeLayout mLayoutBannerContainer;
    private UnifiedBannerView mBannerAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_zhi_shi_dian, container, false);

        mLayoutBannerContainer = mRootView.findViewById(R.id.layout_banner_container);

        mChapterGridView = mRootView.findViewById(R.id.gv_chapter_list);

        getChapters();
        mChapterGridAdapter = new ChapterGridAdapter(getActivity(), mChapterList);
        mChapterGridView.setAdapter(mChapterGridAdapter);
        mChapterGridView.setOnItemClickListener(mOnChapterListItemClickListener);
        // setVerticalSpacing takes pixels, so this gap of 250 looks different on screens of
        // different density.
        mChapterGridView.setVerticalSpacing(250);

        return mRootView;
    }

    private void getChapters() {
        // The list field outlives the view, and onCreateView runs again each time the view is
        // recreated. Without this clear, the chapters would be appended a second time.
        mChapterList.clear();
        for (int i = 0; i < AppConstants.mChaptersZhiShiDian.length; i++) {
            // Grid cells carry only display data, so type is 0 and the article URL is null.
            mChapterList.add(new ChapterItemInfo(
                    AppConstants.mChaptersZhiShiDian[i].mIconResId,
                    AppConstants.mChaptersZhiShiDian[i].mTitle,
                    AppConstants.mChaptersZhiShiDian[i].mDesc,
                    0, null));
        }
    }

    private AdapterView.OnItemClickListener mOnChapterListItemClickListener = (parent, view, position, id) -> {
        Intent intent = new Intent(getActivity(), ChapterDetailListActivity.class);
        // The row id is sent as the chapter index, which ChapterDetailListActivity uses to index
        // AppConstants.mChaptersZhiShiDian.
        intent.putExtra("CHAPTER_ID", (int) id);
        startActivity(intent);
    };
}
