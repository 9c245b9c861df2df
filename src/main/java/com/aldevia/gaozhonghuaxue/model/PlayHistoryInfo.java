/*
 * Records one video playback visit: course and video identity, thumbnail, visit timestamp, seconds
 * played against video length, and a selection flag.
 */
package com.aldevia.gaozhonghuaxue.model;

public class PlayHistoryInfo {
    public String mCatalogId;
    public String mCourseId;
    public String mCourseName;
    public String mChapterName;
    public String mVideoId;
    public String mVideoName;
    public String mThumbnailUrl;
    public long mVisitTime;
    public int mPlayLenInSec;
    public int mVideoLenInSec;
    public boolean mIsSelected;
}
