// Stands in for the app's server, which libRedSdk.so (RedApi) reaches over the network. It runs in
// process: catalog, accounts, their paid orders and coupons come from stubs/server/redserver.json;
// sessions and new orders live in memory while it runs. Payment stays with the payment SDKs: only
// the data file or a test's markPaid() makes goods bought.
package com.aldevia.redserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stands in for the app's server with one shared in-process instance, which answers each command
 * as JSON holding "errCode", plus "cmdResult" on success. Session ids map to account objects in
 * memory, so sessions end at reset() and never expire by time. Dates in the data file are stored
 * as days before the load day ("tradeDaysAgo", "reclaimDaysAgo"), so the loaded orders and coupons
 * keep the same age whenever the tests run.
 */
public class RedServer {
    public static final int ERR_OK = 0;
    public static final int ERR_BAD_REQUEST = -1;
    public static final int ERR_SYS_BUSY = -5;
    public static final int ERR_NO_SESSION = -10;
    public static final int ERR_NOT_PURCHASED = -15;
    public static final int ERR_ALREADY_PURCHASED = -16;

    // The app's pay types (VideoCoursePurchaseActivity.PAY_TYPE_*), kept in each order.
    private static final int PAY_TYPE_WECHAT = 0;
    private static final int PAY_TYPE_ALI = 1;

    // The build and the tests run from the project root.
    private static final File DATA_FILE = new File("stubs/server/redserver.json");
    private static final DateTimeFormatter TRADE_TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter TRADE_NUM_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.US);

    private static RedServer sInstance;

    private final LocalDate mStartDay = LocalDate.now();
    private final String mSignKey;
    private final JSONObject mGrades;
    // Chapters by goods id; each carries its course's "courseId" and "courseTitle" too.
    private final Map<String, JSONObject> mChapters = new HashMap<>();
    private final List<JSONObject> mAccounts = new ArrayList<>();
    private final List<JSONObject> mOrders = new ArrayList<>();
    private final List<JSONObject> mCoupons = new ArrayList<>();
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    private final Set<Integer> mInterruptedHandles = new HashSet<>();
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Only the exact text "false" for the system property "redserver.reachable" starts the server
     * unreachable. While unreachable, execCommand returns null, as a lost connection would,
     * instead of an error code.
     */
    private boolean mReachable = !"false".equals(System.getProperty("redserver.reachable"));
    private boolean mBusy;
    private int mTradeSeq = 0;
    private String mLastTradeNum;

    public static synchronized RedServer get() {
        if (sInstance == null) {
            sInstance = new RedServer();
        }
        return sInstance;
    }

    /**
     * Reloads the data file and forgets sessions, new orders, interrupts and setReachable.
     */
    public static synchronized void reset() {
        sInstance = new RedServer();
    }

    private RedServer() {
        try {
            JSONObject data = new JSONObject(
                    new String(Files.readAllBytes(DATA_FILE.toPath()), StandardCharsets.UTF_8));
            mSignKey = data.getString("signKey");
            mGrades = data.getJSONObject("grades");
            JSONArray gradeNames = mGrades.names();
            for (int g = 0; gradeNames != null && g < gradeNames.length(); g++) {
                JSONArray courses = mGrades.getJSONArray(gradeNames.getString(g));
                for (int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    JSONArray chapters = course.getJSONArray("chapters");
                    for (int j = 0; j < chapters.length(); j++) {
                        JSONObject chapter = chapters.getJSONObject(j);
                        chapter.put("courseId", course.getString("id"));
                        chapter.put("courseTitle", course.getString("name"));
                        mChapters.put(chapter.getString("goodsId"), chapter);
                    }
                }
            }
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                mAccounts.add(accounts.getJSONObject(i));
            }
            JSONArray orders = data.getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                order.put("tradeTime", mStartDay.minusDays(order.getInt("tradeDaysAgo"))
                        + " " + order.getString("tradeClock"));
                mOrders.add(order);
            }
            JSONArray coupons = data.getJSONArray("coupons");
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject coupon = coupons.getJSONObject(i);
                coupon.put("reclaimDate", mStartDay.minusDays(coupon.getInt("reclaimDaysAgo")).toString());
                mCoupons.add(coupon);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load " + DATA_FILE.getAbsolutePath(), e);
        }
    }

    /**
     * Answers the command's JSON text, or null when the server can't be reached or the handle's
     * command was interrupted.
     */
    public synchronized String execCommand(int handle, String commandLine) {
        // Calls are synchronized, so an interrupt never stops a command that is already running.
        // It only makes the next command on that handle return null, and it is used up there.
        if (mInterruptedHandles.remove(handle) || !mReachable) {
            return null;
        }
        try {
            if (mBusy) {
                return answer(ERR_SYS_BUSY).toString();
            }
            if (commandLine == null) {
                return answer(ERR_BAD_REQUEST).toString();
            }
            return handle(new JSONObject(commandLine)).toString();
        } catch (JSONException e) {
            // Malformed command text or a missing field.
            return "{\"errCode\":" + ERR_BAD_REQUEST + "}";
        }
    }

    public synchronized int interruptCommand(int handle) {
        mInterruptedHandles.add(handle);
        return 0;
    }

    public synchronized void setReachable(boolean reachable) {
        mReachable = reachable;
    }

    /**
     * A test's own call: while busy, every command answers ERR_SYS_BUSY.
     */
    public synchronized void setBusy(boolean busy) {
        mBusy = busy;
    }

    /**
     * Marks the order paid, its goods bought and its coupon used, as the payment notice would.
     * Returns false for an unknown or already paid order.
     */
    public synchronized boolean markPaid(String tradeNum) {
        JSONObject order = findBy(mOrders, "tradeNum", tradeNum);
        if (order == null || order.optBoolean("paid")) {
            return false;
        }
        try {
            order.put("paid", true);
            JSONObject coupon = findBy(mCoupons, "id", order.getString("couponId"));
            if (coupon != null) {
                coupon.put("used", true);
            }
            JSONObject chapter = mChapters.get(order.getString("goodsId"));
            chapter.put("purchaseTimes", chapter.getInt("purchaseTimes") + 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * The trade number of the order made last by genWeChatPrePayId or genAliPayOrder, or null.
     */
    public synchronized String getLastTradeNum() {
        return mLastTradeNum;
    }

    private JSONObject handle(JSONObject req) throws JSONException {
        switch (req.optString("cmd")) {
            case "getAllVideoCourseChapters":
                return getAllVideoCourseChapters(req);
            case "getMyCourseList":
                return getMyCourseList(req);
            case "getVideoListByChapter":
                return getVideoListByChapter(req);
            case "getAliVodInfo":
                return getAliVodInfo(req);
            case "getCoupons":
                return getCoupons(req);
            case "getOrders":
                return getOrders(req);
            case "userInfo":
                return userInfo(req);
            case "logout":
                return logout(req);
            case "genWeChatPrePayId":
                return genWeChatPrePayId(req);
            case "genAliPayOrder":
                return genAliPayOrder(req);
            case "qqLogin":
                return qqLogin(req);
            case "wechatLogin":
                return wechatLogin(req);
            default:
                return answer(ERR_BAD_REQUEST);
        }
    }

    private JSONObject getAllVideoCourseChapters(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        JSONArray courses = gradeCourses(req);
        JSONArray courseArray = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            JSONArray chapters = course.getJSONArray("chapters");
            JSONArray chapterArray = new JSONArray();
            for (int j = 0; j < chapters.length(); j++) {
                chapterArray.put(chapterJson(chapters.getJSONObject(j), user));
            }
            courseArray.put(new JSONObject()
                    .put("id", course.getString("id"))
                    .put("name", course.getString("name"))
                    .put("icon", course.getString("icon"))
                    .put("chapter", chapterArray));
        }
        return answer(new JSONObject().put("course", courseArray));
    }

    private JSONObject getMyCourseList(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        JSONArray courses = gradeCourses(req);
        JSONArray chapterArray = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONArray chapters = courses.getJSONObject(i).getJSONArray("chapters");
            for (int j = 0; j < chapters.length(); j++) {
                JSONObject chapter = chapters.getJSONObject(j);
                if (isBought(user, chapter.getString("goodsId"))) {
                    chapterArray.put(chapterJson(chapter, user));
                }
            }
        }
        return answer(new JSONObject().put("course", chapterArray));
    }

    private JSONObject getVideoListByChapter(JSONObject req) throws JSONException {
        JSONObject chapter = findChapter(req);
        if (chapter == null) {
            return answer(ERR_BAD_REQUEST);
        }
        JSONArray videos = chapter.getJSONArray("videos");
        JSONArray videoArray = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            videoArray.put(new JSONObject()
                    .put("type", video.getInt("type"))
                    .put("isFree", video.getInt("isFree"))
                    .put("name", video.getString("name"))
                    .put("videoId", video.getString("videoId"))
                    .put("thumbnail", video.getString("thumbnail")));
        }
        return answer(chapterJson(chapter, sessionUser(req)).put("video", videoArray));
    }

    private JSONObject getAliVodInfo(JSONObject req) throws JSONException {
        JSONObject chapter = findChapter(req);
        JSONObject video = chapter == null ? null
                : findBy(chapter.getJSONArray("videos"), "videoId", req.getString("mediaId"));
        if (video == null) {
            return answer(ERR_BAD_REQUEST);
        }
        if (video.getInt("isFree") != 1) {
            JSONObject user = sessionUser(req);
            if (user == null) {
                return answer(ERR_NO_SESSION);
            }
            if (!isBought(user, chapter.getString("goodsId"))) {
                return answer(ERR_NOT_PURCHASED);
            }
        }
        return answer(new JSONObject()
                .put("playUrl", video.getString("playUrl"))
                .put("duration", video.getInt("duration")));
    }

    private JSONObject getCoupons(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        JSONArray couponArray = new JSONArray();
        for (JSONObject coupon : mCoupons) {
            if (coupon.getString("userId").equals(user.getString("id"))) {
                couponArray.put(new JSONObject()
                        .put("id", coupon.getString("id"))
                        .put("type", coupon.getInt("type"))
                        .put("name", coupon.getString("name"))
                        .put("amount", coupon.getInt("amount"))
                        .put("expireDates", coupon.getInt("expireDates"))
                        .put("reclaimDate", coupon.getString("reclaimDate"))
                        .put("used", coupon.getBoolean("used")));
            }
        }
        return answer(new JSONObject().put("coupon", couponArray));
    }

    private JSONObject getOrders(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        List<JSONObject> paidOrders = new ArrayList<>();
        for (JSONObject order : mOrders) {
            if (order.getBoolean("paid") && order.getString("userId").equals(user.getString("id"))) {
                paidOrders.add(order);
            }
        }
        // Newest first; the time text sorts as it reads.
        paidOrders.sort((a, b) -> b.optString("tradeTime").compareTo(a.optString("tradeTime")));
        JSONArray orderArray = new JSONArray();
        for (JSONObject order : paidOrders) {
            orderArray.put(new JSONObject()
                    .put("payType", order.getInt("payType"))
                    .put("tradeNum", order.getString("tradeNum"))
                    .put("tradeTime", order.getString("tradeTime"))
                    .put("goodsId", order.getString("goodsId"))
                    .put("amount", order.getInt("amount"))
                    .put("goodsDesc", goodsDesc(mChapters.get(order.getString("goodsId")))));
        }
        return answer(new JSONObject().put("orders", orderArray));
    }

    private JSONObject userInfo(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        return answer(new JSONObject()
                .put("avatar", user.getString("avatar"))
                .put("nickName", user.getString("nickName"))
                .put("vipLevel", user.getInt("vipLevel")));
    }

    private JSONObject logout(JSONObject req) throws JSONException {
        if (mSessions.remove(req.optString("sessionId")) == null) {
            return answer(ERR_NO_SESSION);
        }
        return answer(new JSONObject());
    }

    private JSONObject genWeChatPrePayId(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        int errCode = checkOrder(user, req);
        if (errCode != ERR_OK) {
            return answer(errCode);
        }
        JSONObject order = newOrder(user, req, PAY_TYPE_WECHAT);
        // The prepay id is made locally from the trade number rather than issued by WeChat Pay.
        // For example, trade "RS202401011200000001" gets prepay id "wxRS202401011200000001".
        String prepayId = "wx" + order.getString("tradeNum");
        String nonceStr = req.optString("nonce_str");
        if (nonceStr.isEmpty()) {
            nonceStr = randomHex(16);
        }
        Map<String, String> fields = new TreeMap<>();
        fields.put("appId", req.optString("appId"));
        fields.put("couponId", req.optString("couponId"));
        fields.put("goodsId", order.getString("goodsId"));
        fields.put("nonce_str", nonceStr);
        fields.put("prepay_id", prepayId);
        fields.put("timestamp", req.optString("timestamp"));
        StringBuilder signText = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signText.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        signText.append("key=").append(mSignKey);
        return answer(new JSONObject()
                .put("prepay_id", prepayId)
                .put("sign", md5Hex(signText.toString()))
                .put("nonce_str", nonceStr));
    }

    private JSONObject genAliPayOrder(JSONObject req) throws JSONException {
        JSONObject user = sessionUser(req);
        if (user == null) {
            return answer(ERR_NO_SESSION);
        }
        int errCode = checkOrder(user, req);
        if (errCode != ERR_OK) {
            return answer(errCode);
        }
        JSONObject order = newOrder(user, req, PAY_TYPE_ALI);
        int amount = order.getInt("amount");
        // The order string has no "sign" or "sign_type" field, unlike the order strings Alipay's
        // SDK takes, which the merchant's key must sign. total_amount turns cents into yuan with
        // two decimals: an amount of 1990 gives "19.90", and 5 gives "0.05".
        String orderString = "app_id=" + urlEncode(req.optString("appId"))
                + "&out_trade_no=" + urlEncode(order.getString("tradeNum"))
                + "&total_amount=" + String.format(Locale.US, "%d.%02d", amount / 100, amount % 100)
                + "&subject=" + urlEncode(goodsDesc(mChapters.get(order.getString("goodsId"))))
                + "&goods_id=" + urlEncode(order.getString("goodsId"))
                + "&timestamp=" + urlEncode(order.getString("tradeTime"));
        return answer(new JSONObject().put("orderString", orderString));
    }

    private JSONObject qqLogin(JSONObject req) throws JSONException {
        String openid = req.getString("openid");
        if (openid.isEmpty()) {
            return answer(ERR_BAD_REQUEST);
        }
        JSONObject user = findBy(mAccounts, "qqOpenid", openid);
        if (user == null) {
            user = newAccount("qqOpenid", openid, "QQ用户");
        }
        return openSession(user);
    }

    private JSONObject wechatLogin(JSONObject req) throws JSONException {
        String code = req.getString("code");
        if (code.isEmpty()) {
            return answer(ERR_BAD_REQUEST);
        }
        // The WeChat login code itself serves as the account identity; it is not exchanged with
        // WeChat for an openid. So a new code for the same person opens a new account. Its id is
        // "U" plus 10001 plus the current number of accounts, so with 3 accounts the new one is
        // "U10004".
        JSONObject user = findBy(mAccounts, "wechatCode", code);
        if (user == null) {
            user = newAccount("wechatCode", code, "微信用户");
        }
        return openSession(user);
    }

    private JSONObject newAccount(String identityKey, String identity, String nickPrefix)
            throws JSONException {
        String id = "U" + (10001 + mAccounts.size());
        JSONObject user = new JSONObject()
                .put("id", id)
                .put(identityKey, identity)
                .put("nickName", nickPrefix + identity.substring(Math.max(0, identity.length() - 4)))
                .put("avatar", "https://media.example/avatars/" + id + ".png")
                .put("vipLevel", 0);
        mAccounts.add(user);
        return user;
    }

    private JSONObject openSession(JSONObject user) throws JSONException {
        String sessionId = randomHex(16);
        mSessions.put(sessionId, user);
        return answer(new JSONObject()
                .put("sessionId", sessionId)
                .put("nickName", user.getString("nickName"))
                .put("avatar", user.getString("avatar"))
                .put("vipLevel", user.getInt("vipLevel")));
    }

    /**
     * ERR_OK when the user may order the goods with the chosen coupon ("" for none).
     */
    private int checkOrder(JSONObject user, JSONObject req) throws JSONException {
        String goodsId = req.getString("goodsId");
        if (!mChapters.containsKey(goodsId)) {
            return ERR_BAD_REQUEST;
        }
        if (isBought(user, goodsId)) {
            return ERR_ALREADY_PURCHASED;
        }
        String couponId = req.optString("couponId");
        if (!couponId.isEmpty()) {
            JSONObject coupon = findBy(mCoupons, "id", couponId);
            if (coupon == null || !coupon.getString("userId").equals(user.getString("id"))
                    || !isCouponValid(coupon)) {
                return ERR_BAD_REQUEST;
            }
        }
        return ERR_OK;
    }

    private JSONObject newOrder(JSONObject user, JSONObject req, int payType) throws JSONException {
        JSONObject chapter = mChapters.get(req.getString("goodsId"));
        String couponId = req.optString("couponId");
        JSONObject coupon = findBy(mCoupons, "id", couponId);
        int amount = chapter.getInt("price") - (coupon == null ? 0 : coupon.getInt("amount"));
        LocalDateTime now = LocalDateTime.now();
        String tradeNum = "RS" + now.format(TRADE_NUM_FORMAT) + String.format(Locale.US, "%04d", ++mTradeSeq);
        JSONObject order = new JSONObject()
                .put("tradeNum", tradeNum)
                .put("userId", user.getString("id"))
                .put("goodsId", chapter.getString("goodsId"))
                .put("payType", payType)
                .put("amount", Math.max(0, amount))
                .put("couponId", couponId)
                .put("tradeTime", now.format(TRADE_TIME_FORMAT))
                .put("paid", false);
        mOrders.add(order);
        mLastTradeNum = tradeNum;
        return order;
    }

    /**
     * Unused and, as the app counts it, no more than expireDates days past local midnight of
     * reclaimDate.
     */
    private boolean isCouponValid(JSONObject coupon) throws JSONException {
        if (coupon.getBoolean("used")) {
            return false;
        }
        long reclaimMillis = LocalDate.parse(coupon.getString("reclaimDate"))
                .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long seconds = (System.currentTimeMillis() - reclaimMillis) / 1000;
        return seconds <= coupon.getInt("expireDates") * 24L * 3600;
    }

    private boolean isBought(JSONObject user, String goodsId) throws JSONException {
        if (user == null) {
            return false;
        }
        for (JSONObject order : mOrders) {
            if (order.getBoolean("paid") && order.getString("goodsId").equals(goodsId)
                    && order.getString("userId").equals(user.getString("id"))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject sessionUser(JSONObject req) {
        return mSessions.get(req.optString("sessionId"));
    }

    private JSONArray gradeCourses(JSONObject req) throws JSONException {
        JSONArray courses = mGrades.optJSONArray(req.getString("grade"));
        return courses != null ? courses : new JSONArray();
    }

    private JSONObject findChapter(JSONObject req) throws JSONException {
        JSONObject course = findBy(gradeCourses(req), "id", req.getString("course"));
        return course == null ? null
                : findBy(course.getJSONArray("chapters"), "catalogId", req.getString("catalogId"));
    }

    private JSONObject chapterJson(JSONObject chapter, JSONObject user) throws JSONException {
        return new JSONObject()
                .put("courseName", chapter.getString("name"))
                .put("courseDesc", chapter.getString("desc"))
                .put("courseId", chapter.getString("courseId"))
                .put("catalogId", chapter.getString("catalogId"))
                .put("coverURL", chapter.getString("coverURL"))
                .put("goodsId", chapter.getString("goodsId"))
                .put("purchased", isBought(user, chapter.getString("goodsId")))
                .put("price", chapter.getInt("price"))
                .put("oriPrice", chapter.getInt("oriPrice"))
                .put("vCnt", chapter.getJSONArray("videos").length())
                .put("purchaseTimes", chapter.getInt("purchaseTimes"));
    }

    private static String goodsDesc(JSONObject chapter) throws JSONException {
        return chapter.getString("courseTitle") + "-" + chapter.getString("name");
    }

    private static JSONObject findBy(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static JSONObject findBy(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject answer(int errCode) throws JSONException {
        return new JSONObject().put("errCode", errCode);
    }

    private static JSONObject answer(JSONObject cmdResult) throws JSONException {
        return new JSONObject().put("errCode", ERR_OK).put("cmdResult", cmdResult);
    }

    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        mRandom.nextBytes(buf);
        return hex(buf);
    }

    private static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                    .toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    private static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
