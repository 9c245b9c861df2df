/*
 * Plain holder pairing one article's title and its asset file name with an integer type code.
 */
package com.aldevia.gaozhonghuaxue.model;

public class ChapterDetailInfo {
    public String mTitle;
    public String mArticleUrl;
    public int mType;
    public ChapterDetailInfo(String title, String articleUrl, int type) {
        mTitle = title;
        mArticleUrl = articleUrl;
        mType = type;
    }

}
