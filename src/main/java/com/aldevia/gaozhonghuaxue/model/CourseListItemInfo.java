/*
 * Represents one course in a course list, with its id, name, icon URL and chapters, and is
 * Parcelable so the whole tree of chapters and their videos can ride in one Intent or Bundle.
 * Writing recurses through writeTypedList into each CourseChapterInfo and from there into each
 * VideoItemInfo. Reading mirrors this through the CREATOR fields, in the same order.
 */
package com.aldevia.gaozhonghuaxue.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CourseListItemInfo implements Parcelable {
    public String mCourseId;
    public String mCourseName;
    public String mCourseIcon;
    public List<CourseChapterInfo> mChapters;

    public CourseListItemInfo(String coursId, String courseName, String iconURL, List<CourseChapterInfo> chpList) {
        mCourseId = coursId;
        mCourseName = courseName;
        mCourseIcon = iconURL;
        mChapters = chpList;
    }

    private CourseListItemInfo(Parcel in) {
        mCourseId = in.readString();
        mCourseName = in.readString();
        mCourseIcon = in.readString();
        // Must stay the last read, because writeToParcel writes the chapter list last.
        mChapters = in.createTypedArrayList(CourseChapterInfo.CREATOR);
    }

    public static final Creator<CourseListItemInfo> CREATOR = new Creator<CourseListItemInfo>() {
        @Override
        public CourseListItemInfo createFromParcel(Parcel in) {
            return new CourseListItemInfo(in);
        }

        @Override
        public CourseListItemInfo[] newArray(int size) {
            return new CourseListItemInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCourseId);
        dest.writeString(mCourseName);
        dest.writeString(mCourseIcon);
        dest.writeTypedList(mChapters);
    }
}
