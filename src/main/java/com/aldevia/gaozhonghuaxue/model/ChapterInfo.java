/*
 * Groups a chapter's icon resource, title and description with its ordered list of
 * ChapterDetailInfo entries, which ChapterPdfViewActivity indexes by position.
 */
package com.aldevia.gaozhonghuaxue.model;

import java.util.List;

public class ChapterInfo {
    public int mIconResId;
    public String mTitle;
    public String mDesc;
    public List<ChapterDetailInfo> mDetail;
    public ChapterInfo(int resId, String title, String desc, List<ChapterDetailInfo> detail) {
        mIconResId = resId;
        mTitle = title;
        mDesc = desc;
        mDetail = detail;
    }

}
