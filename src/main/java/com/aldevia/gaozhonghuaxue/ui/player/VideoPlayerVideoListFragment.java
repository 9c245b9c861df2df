/*
 * Displays a list of videos under a count header and reports taps to the hosting activity. The
 * host must implement OnFragmentInteractionListener, which onAttach checks. Data arrives through
 * updateUI, which refills the list the adapter was built over, so updateUI must run after
 * onCreateView has created the adapter and the count view. A tap on a VideoItemInfo row marks it
 * selected in the adapter and passes its position, type, title, url and thumbnail to the listener.
 */
package com.aldevia.gaozhonghuaxue.ui.player;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.adapter.VideoListAdapter;
import com.aldevia.gaozhonghuaxue.model.VideoItemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoPlayerVideoListFragment extends Fragment {
    private View mRootView;
    private TextView mTvVideoListCnt;

    private ListView mVideoListView;

    /**
     * Shared with the adapter. It is cleared and refilled in place rather than replaced, so the
     * adapter keeps reading the same object.
     */
    private List<Object> mVideoList = new ArrayList<>();
    private VideoListAdapter mVideoListAdapter;

    private OnFragmentInteractionListener mOnFragmentInteractionListener;

    /**
     * Nothing here assigns it after initialization, so the first row is marked selected whenever
     * the view is built.
     */
    private int mVideoIndex = 0;

    static VideoPlayerVideoListFragment newInstance() {
        VideoPlayerVideoListFragment fragment = new VideoPlayerVideoListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_video_player_video_list, container, false);

        mVideoListView = mRootView.findViewById(R.id.lv_video_player_video_list);
        mTvVideoListCnt = mRootView.findViewById(R.id.tv_fragment_video_player_video_list_cnt);
        mVideoListAdapter = new VideoListAdapter(getContext(), mVideoList);
        mVideoListView.setAdapter(mVideoListAdapter);

        mVideoListView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows that are not VideoItemInfo are ignored, and so are taps made while no listener
            // is attached.
            if (mVideoList.get(position) instanceof VideoItemInfo && mOnFragmentInteractionListener != null) {
                mVideoListAdapter.setSelectedItemPos(position);
                final VideoItemInfo videoItem = (VideoItemInfo) mVideoList.get(position);
                mOnFragmentInteractionListener.onVideoItemClick(
                        position, videoItem.mType,
                        videoItem.mTitle,
                        videoItem.mUrl,
                        videoItem.mThumbUrl);
            }
        });

        // Applied before any data arrives, so the highlight waits on the row at this position
        // until updateUI fills the list.
        mVideoListAdapter.setSelectedItemPos(mVideoIndex);

        return mRootView;
    }

    void updateUI(List<VideoItemInfo> videoList) {
        // A null list leaves the rows and the count unchanged. An empty list clears the rows and
        // shows a count of 0.
        if (videoList != null) {
            mVideoList.clear();
            mVideoList.addAll(videoList);
            mVideoListAdapter.notifyDataSetChanged();
            // The count is the size after the refill, so with 12 videos %d becomes 12.
            mTvVideoListCnt.setText(String.format(Locale.getDefault(), "%d集(已全部更新)", mVideoList.size()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so a host without the callback is found at once rather than on the
        // first tap.
        if (context instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap after detach is dropped by the null check in the click handler
        // instead of reaching a departed activity.
        mOnFragmentInteractionListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onVideoItemClick(int index, int type, String title, String url, String thumbUrl);
    }
}
