/*
 * Shows one course summary string in a text view. newInstance stores the text in the fragment's
 * argument bundle under COURSE_SUMMARY, and onCreateView reads it back after inflating the layout.
 * Because the text lives in the arguments, it is still there when the system recreates the
 * fragment.
 */
package com.aldevia.gaozhonghuaxue.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevia.gaozhonghuaxue.R;

public class VideoPlayerCourseSummaryFragment extends Fragment {
    private View mRootView;
    private TextView mTvCourseSummary;
    /**
     * Filled from the arguments on every onCreateView, so it always matches the bundle and not an
     * earlier view.
     */
    private String mCourseSummary;

    static VideoPlayerCourseSummaryFragment newInstance(String courseSummary) {
        VideoPlayerCourseSummaryFragment fragment = new VideoPlayerCourseSummaryFragment();

        Bundle bundle = new Bundle();
        bundle.putString("COURSE_SUMMARY", courseSummary);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video_player_course_summary, container, false);

        mTvCourseSummary = mRootView.findViewById(R.id.tv_fragment_video_player_course_summary);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseSummary = bundle.getString("COURSE_SUMMARY");
        }
        // With no arguments or no summary, the text view keeps whatever text the layout gives it.
        if (mCourseSummary != null) {
            mTvCourseSummary.setText(mCourseSummary);
        }

        return mRootView;
    }
}
