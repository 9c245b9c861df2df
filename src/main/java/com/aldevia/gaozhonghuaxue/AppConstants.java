/*
 * Holds the fixed values the rest of the app reads: SDK and payment ids, the preference file and
 * keys where a login is kept, the broadcast action strings, the chapter tree behind the
 * knowledge-point screen, the note picture addresses, and a lookup from course id to display name.
 * Every field is static and final, so one copy of each array and list is shared by all readers.
 * The chapter detail lists come from Arrays.asList, which are fixed in size: adding or removing an
 * entry throws, while replacing one with set works.
 */
package com.aldevia.gaozhonghuaxue;

import com.aldevia.gaozhonghuaxue.model.ChapterDetailInfo;
import com.aldevia.gaozhonghuaxue.model.ChapterInfo;

import java.util.Arrays;

/**
 * App-wide ids, preference keys, broadcast actions and the fixed content of the knowledge-point
 * and notes screens.
 */
public class AppConstants {
    /**
     * Sent as appId in the qqLogin command that MyApplication builds, alongside the QQ openid and
     * access token.
     */
    public static final String RED_APP_ID = "GZHX";

    public static final String GDT_APP_ID = "1110000001";
    public static final String GDT_SPLASH_ID = "3000000000000001";
    public static final String GDT_BANNER_ID = "3000000000000002";

    /**
     * MyApplication creates its WeChat API object and registers the app with WEAPP_ID, creates the
     * QQ instance with QQ_APP_ID and starts Bugly with BUGLY_APP_ID.
     */
    public static final String WEAPP_ID = "wx0a1b2c3d4e5f6a7b";
    public static final String WEPAY_PARTNER_ID = "1600000001";
    public static final String QQ_APP_ID = "101000001";
    public static final String BUGLY_APP_ID = "a1b2c3d4e5";

    public static final boolean ENABLE_AD = true;
    public static final int VIP_LEVEL_VIP = 1;

    // 登录信息
    public static final String SP_LOGIN_INFO_NAME = "LOGIN_INFO";
    /**
     * Keys inside the LOGIN_INFO preferences. execLoginCommand writes them from the cmdResult
     * fields sessionId, nickName, avatar and vipLevel. getRedSessionId reads the session back,
     * with "" when none is stored.
     */
    public static final String SP_LOGIN_INFO_RED_SESSION_ID = "RED_SESSION_ID";
    public static final String SP_LOGIN_INFO_RED_NICK_NAME = "RED_NICK_NAME";
    public static final String SP_LOGIN_INFO_RED_HEAD_IMG_URL = "RED_HEAD_IMG_URL";
    public static final String SP_LOGIN_INFO_RED_VIP_LEVEL = "RED_VIP_LEVEL";

    // 广播
    public static final String ACTION_ID_WECHAT_LOGIN_SUCCESS = "com.aldevia.gaozhonghuaxue.ACTION_WECHAT_LOGIN_SUCCESS";
    /**
     * Each action string starts with the app's package name, which keeps it apart from other apps'
     * broadcasts.
     */
    public static final String ACTION_ID_USE_COUPON = "com.aldevia.gaozhonghuaxue.ACTION_USE_COUPON";
    public static final String ACTION_ID_USER_LOGOUT_SUCCESS = "com.aldevia.gaozhonghuaxue.ACTION_USER_LOGOUT_SUCCESS";
    public static final String ACTION_ID_WECHAT_PAY_SUCCESS = "com.aldevia.gaozhonghuaxue.ACTION_WECHAT_PAY_SUCCESS";

    /**
     * 知识点章节。The articles are files under assets/articals/ named "chapter-article.pdf"; the
     * home banner opens 9-1.pdf and 9-2.pdf by name.
     */
    public static final ChapterInfo[] mChaptersZhiShiDian = {
            new ChapterInfo(R.drawable.ic_chapter_1, "物质的量", "摩尔质量、气体摩尔体积、物质的量浓度", Arrays.asList(
                    new ChapterDetailInfo("物质的量与摩尔质量", "1-1.pdf", 0),
                    new ChapterDetailInfo("气体摩尔体积", "1-2.pdf", 0),
                    new ChapterDetailInfo("物质的量浓度", "1-3.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_2, "离子反应", "电解质、离子方程式、离子共存", Arrays.asList(
                    new ChapterDetailInfo("电解质与非电解质", "2-1.pdf", 0),
                    new ChapterDetailInfo("离子方程式的书写", "2-2.pdf", 0),
                    new ChapterDetailInfo("离子共存", "2-3.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_3, "氧化还原反应", "基本概念、电子转移与配平", Arrays.asList(
                    new ChapterDetailInfo("氧化还原反应的基本概念", "3-1.pdf", 0),
                    new ChapterDetailInfo("电子转移与方程式配平", "3-2.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_4, "元素周期律", "原子结构、元素周期表、化学键", Arrays.asList(
                    new ChapterDetailInfo("原子结构", "4-1.pdf", 0),
                    new ChapterDetailInfo("元素周期表", "4-2.pdf", 0),
                    new ChapterDetailInfo("元素周期律与化学键", "4-3.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_5, "化学反应与能量", "反应热、原电池", Arrays.asList(
                    new ChapterDetailInfo("化学反应中的热量", "5-1.pdf", 0),
                    new ChapterDetailInfo("原电池", "5-2.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_6, "化学反应速率与平衡", "反应速率、化学平衡及其移动", Arrays.asList(
                    new ChapterDetailInfo("化学反应速率", "6-1.pdf", 0),
                    new ChapterDetailInfo("化学平衡", "6-2.pdf", 0),
                    new ChapterDetailInfo("影响化学平衡的因素", "6-3.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_7, "有机化合物", "烃、乙醇与乙酸", Arrays.asList(
                    new ChapterDetailInfo("甲烷与烷烃", "7-1.pdf", 0),
                    new ChapterDetailInfo("乙烯与苯", "7-2.pdf", 0),
                    new ChapterDetailInfo("乙醇与乙酸", "7-3.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_8, "化学实验基础", "常用仪器、分离与提纯", Arrays.asList(
                    new ChapterDetailInfo("常用仪器与基本操作", "8-1.pdf", 0),
                    new ChapterDetailInfo("物质的分离与提纯", "8-2.pdf", 0))),
            new ChapterInfo(R.drawable.ic_chapter_9, "公式与方程式", "化学公式、常用离子方程式", Arrays.asList(
                    new ChapterDetailInfo("高中化学公式大全", "9-1.pdf", 0),
                    new ChapterDetailInfo("常用离子方程式", "9-2.pdf", 0)))
    };

    // 学霸笔记图片
    public static final String[] mHuaXueNotes = {
            "https://images.example/notes/1.png",
            "https://images.example/notes/2.png",
            "https://images.example/notes/3.png",
            "https://images.example/notes/4.png",
            "https://images.example/notes/5.png",
            "https://images.example/notes/6.png"
    };

    /**
     * Display name of a course id from the server's data; an unknown id gives "".
     */
    public static String getCourseNameById(String courseId) {
        // A switch on a String compares with equals, so matching is case-sensitive: "huaxue_bx1"
        // falls to the default and gives "". A null id throws NullPointerException before any case
        // is tried.
        switch (courseId) {
            case "HUAXUE_BX1":
                return "化学必修一";
            case "HUAXUE_BX2":
                return "化学必修二";
            case "YUWEN2":
                return "高中语文";
            default:
                return "";
        }
    }
}
