/*
 * Tests the video player screen for one chapter: the video list and free marks, the price bar,
 * which video starts, and the play history it writes. It also covers login and purchase prompts
 * for paid videos, the speed popup, the result returned on back, and error handling. open() starts
 * the activity with the intent from chapter() and settles it, and jz(), playing() and history()
 * read back the player view, its current address and the stored history. ShadowSpeedMediaPlayer is
 * installed only for the speed test. tearDown releases every Jzvd player, since the library keeps
 * the current player in static fields such as Jzvd.CURRENT_JZVD.
 */
package com.aldevia.gaozhonghuaxue.ui.player;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.model.PlayHistoryInfo;
import com.aldevia.gaozhonghuaxue.model.VideoItemInfo;
import com.aldevia.gaozhonghuaxue.ui.VideoCoursePurchaseActivity;
import com.aldevia.gaozhonghuaxue.utils.PlayHistoryManager;
import com.aldevia.gaozhonghuaxue.widgets.RedJzvdStd;
import com.aldevia.redserver.RedServer;
import com.google.android.material.tabs.TabLayout;

import cn.jzvd.JZMediaSystem;
import cn.jzvd.Jzvd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String V1_URL = "https://media.example/vod/hx1_c1_v1.mp4";
    private static final String V2_URL = "https://media.example/vod/hx1_c1_v2.mp4";

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
    }

    @After
    public void tearDown() {
        Jzvd.releaseAllVideos();
    }

    /**
     * The screen is opened with three extras: course name, course id and catalog id. The catalog
     * id selects the chapter.
     */
    static Intent chapter(String catalogId) {
        return new Intent(app(), VideoPlayerActivity.class).putExtra("COURSE_NAME", "化学必修一")
                .putExtra("COURSE_ID", "HUAXUE_BX1").putExtra("CATALOG_ID", catalogId);
    }

    /**
     * Returns the controller rather than the activity, so tests can drive pause, resume and
     * destroy themselves.
     */
    static ActivityController<VideoPlayerActivity> open(String catalogId) throws Exception {
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, chapter(catalogId)).setup();
        settle();
        return controller;
    }

    static View screen(VideoPlayerActivity player) {
        return player.getWindow().getDecorView();
    }

    static RedJzvdStd jz(VideoPlayerActivity player) {
        return player.findViewById(R.id.videoplayer);
    }

    /**
     * String.valueOf turns a missing current address into the text "null" instead of throwing.
     */
    static String playing(VideoPlayerActivity player) {
        return String.valueOf(jz(player).jzDataSource.getCurrentUrl());
    }

    static void tapVideo(VideoPlayerActivity player, int row) throws Exception {
        ListView list = player.findViewById(R.id.lv_video_player_video_list);
        shadowOf(list).performItemClick(row);
        settle();
    }

    static boolean priceBarShown(VideoPlayerActivity player) {
        return player.findViewById(R.id.layout_purchase_container).getVisibility() == View.VISIBLE;
    }

    /**
     * Flattens each entry to course/catalog/video, then the video name, then played/total seconds,
     * so one string comparison checks every field.
     */
    static List<String> history() {
        List<String> videos = new ArrayList<>();
        for (PlayHistoryInfo h : PlayHistoryManager.getInstance(app()).getPlayHistoryList()) {
            videos.add(h.mCourseId + "/" + h.mCatalogId + "/" + h.mVideoId + " " + h.mVideoName + " "
                    + h.mPlayLenInSec + "/" + h.mVideoLenInSec);
        }
        return videos;
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void listsTheChapterShowsThePriceBarAndPlaysTheFirstVideo() throws Exception {
        VideoPlayerActivity player = open("HX1_C1").get();
        assertNotNull(text(screen(player), "3集(已全部更新)"));
        ListView list = player.findViewById(R.id.lv_video_player_video_list);
        assertNotNull(text(list.getChildAt(0), "1.1 化学实验安全"));
        // Row 0 shows the free corner mark and row 1 does not.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.clv_video_list_item_corner_free).getVisibility());
        assertNotNull(text(list.getChildAt(1), "1.2 混合物的分离和提纯"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.clv_video_list_item_corner_free).getVisibility());

        assertTrue(priceBarShown(player));
        // The bar shows prices without a currency sign: 1990 and 3990 hundredths appear as 19.90
        // and 39.90.
        assertEquals("19.90", ((TextView) player.findViewById(R.id.tv_video_player_pref_price)).getText().toString());
        assertEquals("39.90", ((TextView) player.findViewById(R.id.tv_video_player_orig_price)).getText().toString());

        assertEquals(V1_URL, playing(player));
        // The first video starts on its own and is still in the preparing state.
        assertEquals(Jzvd.STATE_PREPARING, jz(player).state);
        assertEquals("1.1 化学实验安全", jz(player).titleTextView.getText().toString());
        // Opening the chapter already writes a history entry for the first video, with 0 of 612
        // seconds played.
        assertEquals(List.of("HUAXUE_BX1/HX1_C1/HX1_C1_V1 1.1 化学实验安全 0/612"), history());

        TabLayout tabs = player.findViewById(R.id.tb_video_player_video_list);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("课程介绍", tabs.getTabAt(1).getText().toString());
        // The second tab shows the chapter introduction.
        tabs.getTabAt(1).select();
        settle();
        assertNotNull(text(screen(player), "化学实验基本方法与化学计量在实验中的应用"));
    }

    @Test
    public void aListReloadLeavesThePlayInfoRequestRunning() throws Exception {
        List<ActivityController<VideoPlayerActivity>> opened = new ArrayList<>();
        // This first holdingReplies holds back the chapter list's reply while the activity is set
        // up.
        holdingReplies(() -> opened.add(Robolectric.buildActivity(VideoPlayerActivity.class, chapter("HX1_C1")).setup()));
        // The list's reply starts the first video's play-info command; a WeChat login then
        // reloads the list while that command waits for its reply.
        holdingReplies(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            app().sendBroadcast(new Intent(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS));
        });
        settle();
        // No toast, together with the first video's address still playing, shows that the reload
        // did not turn the pending play-info command into an error.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(V1_URL, playing(opened.get(0).get()));
    }

    @Test
    public void aBoughtChapterHasNoPriceBarAndTappingAnotherVideoPlaysIt() throws Exception {
        login();
        VideoPlayerActivity player = open("HX1_C1").get();
        // A bought chapter shows no price bar, and its paid second video plays straight away.
        assertFalse(priceBarShown(player));

        tapVideo(player, 1);
        assertEquals(V2_URL, playing(player));
        assertEquals("1.2 混合物的分离和提纯", jz(player).titleTextView.getText().toString());
        // Switching videos adds a history entry for V2 with its own length of 845 seconds.
        assertTrue(history().contains("HUAXUE_BX1/HX1_C1/HX1_C1_V2 1.2 混合物的分离和提纯 0/845"));
    }

    @Test
    public void aPaidVideoAsksToLogInAndTheLoginReloadsTheChapter() throws Exception {
        // When logged out, tapping the paid second video opens a dialog asking the user to log in.
        VideoPlayerActivity player = open("HX1_C1").get();
        tapVideo(player, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(player.getString(R.string.get_resource_fail_need_login_alert_message),
                ((TextView) ask.findViewById(R.id.content_text)).getText().toString());

        // Confirming opens a separate login dialog. Logging in through it reloads the chapter as
        // bought, hides the price bar and plays V2.
        click(ask.findViewById(R.id.confirm_button));
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotSame(ask, login);
        click(login.findViewById(R.id.btn_login_dlg_qq));
        assertFalse(priceBarShown(player));
        assertEquals(V2_URL, playing(player));
    }

    @Test
    public void anUnboughtPaidVideoOffersThePurchase() throws Exception {
        login();
        // Even when logged in, HX1_C2 is still unbought, so the price bar shows and tapping its
        // paid video offers the purchase.
        VideoPlayerActivity player = open("HX1_C2").get();
        assertTrue(priceBarShown(player));
        tapVideo(player, 1);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer text quotes the original and the current price in yuan form.
        assertEquals("原价39.90,现价19.90,限时超大优惠,不容错过~~~",
                ((TextView) offer.findViewById(R.id.content_text)).getText().toString());

        // Confirming starts the purchase screen for a result. The intent carries the chapter's
        // name, its goods id and both prices in hundredths.
        click(offer.findViewById(R.id.confirm_button));
        Intent pay = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(VideoCoursePurchaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("第二章 化学物质及其变化", pay.getStringExtra("COURSE_NAME"));
        assertEquals("GOODS_HX1_C2", pay.getStringExtra("GOODS_ID"));
        assertEquals(1990, pay.getIntExtra("PRICE", 0));
        assertEquals(3990, pay.getIntExtra("ORI_PRICE", 0));

        // The price bar's own buy button starts the same purchase for the same goods.
        click(player.findViewById(R.id.btn_video_player_purchase));
        assertEquals("GOODS_HX1_C2", shadowOf(player).getNextStartedActivityForResult().intent.getStringExtra("GOODS_ID"));
    }

    /** MediaPlayer's playback parameters, which Robolectric's shadow leaves out. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        /**
         * Starts as a default PlaybackParams and then holds whatever setPlaybackParams last
         * received, so getSpeed reads back the speed the player set.
         */
        private PlaybackParams mParams = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }

    @Test
    @Config(shadows = ShadowSpeedMediaPlayer.class)
    public void theSpeedPopupSetsTheSpeed() throws Exception {
        VideoPlayerActivity player = open("HX1_C1").get();
        RedJzvdStd jz = jz(player);
        // Handing the texture view a surface makes JZMediaSystem post work to mMediaHandler.
        // Idling that handler's looper runs the work, so media.mediaPlayer is in place for the
        // speed check.
        jz.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        JZMediaSystem media = (JZMediaSystem) jz.mediaInterface;
        shadowOf(media.mMediaHandler.getLooper()).idle();
        settle();

        click(player.findViewById(R.id.tv_speed));
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Choosing 1.5X closes the popup, updates the label and sets the speed on the MediaPlayer.
        // The zero tolerance means the speed must equal 1.5 exactly.
        click(text(popup.getContentView(), "1.5X"));
        assertFalse(popup.isShowing());
        assertEquals("1.5X", ((TextView) player.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals(1.5f, media.mediaPlayer.getPlaybackParams().getSpeed(), 0f);
    }

    @Test
    public void pausingWritesThePlayHistoryAgain() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open("HX1_C1");
        // The history is wiped after open, so any entry found afterwards can only have been
        // written by the pause.
        PlayHistoryManager.getInstance(app()).deleteAllHistory();
        controller.pause();
        assertEquals(List.of("HUAXUE_BX1/HX1_C1/HX1_C1_V1 1.1 化学实验安全 0/612"), history());
    }

    @Test
    public void backReturnsResult2WithTheChapterAndItsVideosAndReleasesThePlayer() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open("HX1_C1");
        VideoPlayerActivity player = controller.get();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Result code 2 is the code CourseListActivityTest feeds back to make the course list
        // reload.
        assertEquals(2, shadowOf(player).getResultCode());

        Intent result = parcelled(shadowOf(player).getResultIntent());
        List<CourseChapterInfo> chapters = result.getParcelableArrayListExtra("VIDEO_COURSE_LIST");
        assertEquals(1, chapters.size());
        CourseChapterInfo c = chapters.get(0);
        // The single chapter carries the chapter name in mCourseName, prices in hundredths and a
        // count of 3 videos. It is unbought because this test never logs in.
        assertEquals("第一章 从实验学化学|HUAXUE_BX1|HX1_C1|GOODS_HX1_C1|1990|3990|3|false",
                c.mCourseName + "|" + c.mCourseId + "|" + c.mCatalogId + "|" + c.mGoodsId + "|" + c.mPrice
                        + "|" + c.mOriPrice + "|" + c.mVideoCnt + "|" + c.mPurchased);
        assertEquals(3, c.mVideoList.size());
        VideoItemInfo v = c.mVideoList.get(1);
        // mUrl holds the video id rather than a playable address. The second video is paid
        // (mIsFree 0) and the first is free (1).
        assertEquals("1.2 混合物的分离和提纯|HX1_C1_V2|0|https://media.example/thumbs/hx1_c1_v2.jpg",
                v.mTitle + "|" + v.mUrl + "|" + v.mIsFree + "|" + v.mThumbUrl);
        assertEquals(1, c.mVideoList.get(0).mIsFree);

        // Destroying the activity leaves no current Jzvd player.
        controller.pause().stop().destroy();
        assertNull(Jzvd.CURRENT_JZVD);
    }

    @Test
    public void listErrorsShowTheirPagesATapRetriesAndAPlayInfoErrorToasts() throws Exception {
        RedServer.get().setReachable(false);
        ActivityController<VideoPlayerActivity> controller = open("HX1_C1");
        VideoPlayerActivity player = controller.get();
        assertNotNull(text(screen(player), "网络连接失败，请检查网络设置"));
        // No list was loaded, so no video was chosen, and pausing then resuming writes no history.
        controller.pause().resume();
        assertTrue(history().isEmpty());

        RedServer.get().setReachable(true);
        RedServer.get().setBusy(true);
        // A busy server shows the unknown-error page. The same 点击重试 label retries from both error
        // pages.
        click((View) text(screen(player), "点击重试").getParent());
        assertNotNull(text(screen(player), "发生未知错误"));

        RedServer.get().setBusy(false);
        click((View) text(screen(player), "点击重试").getParent());
        assertNotNull(text(screen(player), "3集(已全部更新)"));
        assertEquals(V1_URL, playing(player));

        RedServer.get().setReachable(false);
        // With the list loaded, a play-info request that cannot reach the server is reported
        // through a toast.
        tapVideo(player, 0);
        assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
