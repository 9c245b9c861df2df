/*
 * Describes one playable video with a type code, a free flag kept as an int, a title, a URL and a
 * thumbnail URL, and is Parcelable so CourseChapterInfo can carry lists of it. The Parcel
 * constructor reads back the two ints and then the three strings, in the same order writeToParcel
 * emits them.
 */
package com.aldevia.gaozhonghuaxue.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItemInfo implements Parcelable {
    public int mType;
    /**
     * Stored and parcelled as an int rather than a boolean, so callers compare it numerically.
     */
    public int mIsFree;
    public String mTitle;
    public String mUrl;
    public String mThumbUrl;

    public VideoItemInfo(int type, int isFree, String title, String url, String thumbUrl) {
        mType = type;
        mIsFree = isFree;
        mTitle = title;
        mUrl = url;
        mThumbUrl = thumbUrl;
    }

    private VideoItemInfo(Parcel in) {
        mType = in.readInt();
        mIsFree = in.readInt();
        mTitle = in.readString();
        mUrl = in.readString();
        mThumbUrl = in.readString();
    }

    public static final Creator<VideoItemInfo> CREATOR = new Creator<VideoItemInfo>() {
        @Override
        public VideoItemInfo createFromParcel(Parcel in) {
            return new VideoItemInfo(in);
        }

        @Override
        public VideoItemInfo[] newArray(int size) {
            return new VideoItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mIsFree);
        dest.writeString(mTitle);
        dest.writeString(mUrl);
        dest.writeString(mThumbUrl);
    }
}
