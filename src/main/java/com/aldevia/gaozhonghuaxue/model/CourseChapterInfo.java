/*
 * Describes one course chapter with its pricing, purchase state and video list, and is Parcelable
 * so it can be nested inside CourseListItemInfo or passed alone. writeToParcel and the Parcel
 * constructor walk the fields in the same fixed order. The video list goes last as a typed list,
 * which VideoItemInfo.CREATOR rebuilds element by element. Any field added to one side must be
 * added at the same position in the other.
 */
package com.aldevia.gaozhonghuaxue.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CourseChapterInfo implements Parcelable {
    public String mCourseName;
    public String mCourseDesc;
    public String mCourseId;
    public String mCatalogId;
    public String mCoverURL;
    public String mGoodsId;
    public int mOriPrice;
    public int mPrice;
    public int mVideoCnt;
    public int mPurchaseTimes;
    public boolean mPurchased;
    public List<VideoItemInfo> mVideoList;

    /**
     * The current price comes before the original price here, the reverse of the field
     * declarations, so swapping the two arguments at a call site still compiles.
     */
    public CourseChapterInfo(String courseName, String courseDesc, String courseId, String catalogId, String coverUrl, String goodsId, boolean purchased, int priceInCent, int originalPriceInCent, int videoCnt, int puchaseTimes, List<VideoItemInfo> videoList) {
        mCourseName = courseName;
        mCourseDesc = courseDesc;
        mCourseId = courseId;
        mCatalogId = catalogId;
        mCoverURL = coverUrl;
        mGoodsId = goodsId;
        mPurchased = purchased;
        mPrice = priceInCent;
        mOriPrice = originalPriceInCent;
        mVideoCnt = videoCnt;
        mPurchaseTimes = puchaseTimes;
        mVideoList = videoList;
    }

    private CourseChapterInfo(Parcel in) {
        mCourseName = in.readString();
        mCourseDesc = in.readString();
        mCourseId = in.readString();
        mCatalogId = in.readString();
        mCoverURL = in.readString();
        mGoodsId = in.readString();
        mPurchased = in.readByte() != 0;
        mPrice = in.readInt();
        mOriPrice = in.readInt();
        mVideoCnt = in.readInt();
        mPurchaseTimes = in.readInt();
        // Rebuilds the list as an ArrayList, and each element is read back in VideoItemInfo's own
        // field order.
        mVideoList = in.createTypedArrayList(VideoItemInfo.CREATOR);
    }

    public static final Creator<CourseChapterInfo> CREATOR = new Creator<CourseChapterInfo>() {
        @Override
        public CourseChapterInfo createFromParcel(Parcel in) {
            return new CourseChapterInfo(in);
        }

        @Override
        public CourseChapterInfo[] newArray(int size) {
            return new CourseChapterInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCourseName);
        dest.writeString(mCourseDesc);
        dest.writeString(mCourseId);
        dest.writeString(mCatalogId);
        dest.writeString(mCoverURL);
        dest.writeString(mGoodsId);
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeInt(mPrice);
        dest.writeInt(mOriPrice);
        dest.writeInt(mVideoCnt);
        dest.writeInt(mPurchaseTimes);
        dest.writeTypedList(mVideoList);
    }
}
