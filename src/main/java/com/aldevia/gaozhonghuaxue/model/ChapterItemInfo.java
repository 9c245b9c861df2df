/*
 * Holds one chapter list entry with its icon resource, title, description, type code and URL, all
 * set by the constructor, plus a thumbnail URL that the constructor leaves null.
 */
package com.aldevia.gaozhonghuaxue.model;

public class ChapterItemInfo {
    public int mIconResId;
    public String mTitle;
    public String mDesc;
    public String mUrl;
    public int mType;
    public String mThumbUrl;
    public ChapterItemInfo(int resId, String title, String desc, int type, String url) {
        mIconResId = resId;
        mTitle = title;
        mDesc = desc;
        mType = type;
        mUrl = url;
    }
}
