/*
 * Tests the home tab inside MainActivity: the course catalog with its chapter cards, the purchase
 * badge, error pages with retry, and the banner's three slides. It also covers what triggers a
 * reload: login, the logout broadcast, and the static mNeedUpdateData flag on resume. home() finds
 * the fragment's view, card() finds a chapter card by its title, and bought() reads that card's
 * purchase state. CourseListActivityTest reuses home() to reach the view-all link. RedServer's
 * reachable and busy switches produce the two error pages.
 */
package com.aldevia.gaozhonghuaxue.ui.home;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseListItemInfo;
import com.aldevia.gaozhonghuaxue.ui.ChapterPdfViewActivity;
import com.aldevia.gaozhonghuaxue.ui.HuaXueNotesActivity;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.redserver.RedServer;
import com.youth.banner.Banner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private static final String HX1_C1 = "第一章 从实验学化学";
    private static final String NET_ERROR = "网络连接失败，请检查网络设置";

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
    }

    /**
     * Searches the attached fragments by type rather than by tag or index, and fails the test if
     * no HomeFragment is attached.
     */
    static View home(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no home fragment");
    }

    /** The chapter card whose name is shown. */
    static View card(View root, String chapter) {
        // Climbs from the title to the card root. A missing title, or one outside a card, leaves v
        // as null and fails the assert with the chapter name as its message.
        View v = text(root, chapter);
        while (v != null && v.getId() != R.id.cv_course_chapter_list_root) {
            v = (View) v.getParent();
        }
        assertNotNull(chapter, v);
        return v;
    }

    /**
     * A card counts as bought when its badge is visible and its price block is gone.
     */
    static boolean bought(View card) {
        return card.findViewById(R.id.layout_course_chapter_list_item_purchased).getVisibility() == View.VISIBLE
                && card.findViewById(R.id.layout_course_chapter_list_item_price).getVisibility() == View.GONE;
    }

    /**
     * The h1200dp qualifier gives a tall screen, so the ListView lays out enough rows for the
     * second course and its cards to be found by text.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void catalogShowsCoursesAndChapterCardsAndACardOpensThePlayer() throws Exception {
        MainActivity main = start(MainActivity.class);
        View home = home(main);
        assertNotNull(text(home, "化学必修一"));
        assertNotNull(text(home, "化学必修二"));
        // A course from another subject must not appear in this catalog.
        assertNull(text(home, "高中语文"));

        View card = card(home, HX1_C1);
        assertNotNull(text(card, "¥19.90"));
        TextView ori = card.findViewById(R.id.tv_course_chapter_list_item_ori_price);
        // The original price is trimmed before comparing, and it must be drawn struck through.
        assertEquals("¥39.90", ori.getText().toString().trim());
        assertTrue((ori.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertNotNull(text(card, "1268人已购买"));
        assertNotNull(text(card, "视频:3集"));
        assertFalse(bought(card));

        click(card);
        Intent player = nextStarted(main);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("HUAXUE_BX1", player.getStringExtra("COURSE_ID"));
        assertEquals("HX1_C1", player.getStringExtra("CATALOG_ID"));
    }

    @Test
    public void aBoughtChapterShowsTheBadgeInPlaceOfThePrice() throws Exception {
        login();
        View home = home(start(MainActivity.class));
        // After login, HX1_C1 is reported as bought while the second chapter is not.
        assertTrue(bought(card(home, HX1_C1)));
        assertFalse(bought(card(home, "第二章 化学物质及其变化")));
    }

    @Test
    public void errorPagesShowAndATapRetries() throws Exception {
        // An unreachable server gives the network error page. A reachable but busy server gives
        // the unknown error page. Each tap on the message's parent retries the load.
        RedServer.get().setReachable(false);
        View home = home(start(MainActivity.class));
        assertNotNull(text(home, NET_ERROR));
        assertNull(text(home, "化学必修一"));

        RedServer.get().setReachable(true);
        RedServer.get().setBusy(true);
        click((View) text(home, NET_ERROR).getParent());
        assertNotNull(text(home, "发生未知错误"));
        assertNull(text(home, NET_ERROR));

        RedServer.get().setBusy(false);
        click((View) text(home, "发生未知错误").getParent());
        assertNull(text(home, "发生未知错误"));
        assertNotNull(text(home, "化学必修一"));
    }

    @Test
    public void loginAndLogoutReloadTheCatalog() throws Exception {
        MainActivity main = start(MainActivity.class);
        View home = home(main);
        assertFalse(bought(card(home, HX1_C1)));

        login();
        // onLoginComplete starts a reload. While its reply is held back, the adapter's first
        // chapter is still unbought, and settle() then delivers the reply.
        holdingReplies(main::onLoginComplete);
        ListView courses = home.findViewById(R.id.lv_fragment_home_courses);
        assertFalse(((CourseListItemInfo) courses.getAdapter().getItem(0)).mChapters.get(0).mPurchased);
        settle();
        assertTrue(bought(card(home, HX1_C1)));

        // Simulates a logout by blanking the session id and sending the logout-success broadcast,
        // which makes the catalog reload as unbought.
        app().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, 0).edit()
                .putString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "").commit();
        app().sendBroadcast(new Intent(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS));
        settle();
        assertFalse(bought(card(home, HX1_C1)));
    }

    @Test
    public void aPurchaseReloadsTheCatalogOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        View home = home(controller.get());
        login();
        // A plain pause and resume does not reload, so HX1_C1 stays unbought even though the user
        // is now logged in.
        controller.pause().resume();
        settle();
        assertFalse(bought(card(home, HX1_C1)));

        // With the flag set, resume reloads and then clears the flag. A purchase result in the
        // course list therefore triggers exactly one reload here.
        HomeFragment.mNeedUpdateData = true;
        controller.pause().resume();
        settle();
        assertTrue(bought(card(home, HX1_C1)));
        assertFalse(HomeFragment.mNeedUpdateData);
    }

    @Test
    public void bannerSlidesOpenTheNotesAndTheTwoFormulaPdfs() throws Exception {
        MainActivity main = start(MainActivity.class);
        Banner<?, ?> banner = home(main).findViewById(R.id.fragment_home_banner);
        Intent[] opened = new Intent[3];
        for (int slide = 0; slide < 3; slide++) {
            // Banner positions run one ahead of the slide index here, so slide + 1 brings that
            // slide into view. The page is then matched by its banner_pos_key tag, because the
            // ViewPager2's RecyclerView can hold more than one page.
            banner.setCurrentItem(slide + 1, false);
            settle();
            RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
            for (int i = 0; i < pages.getChildCount(); i++) {
                View page = pages.getChildAt(i);
                if (Integer.valueOf(slide).equals(page.getTag(com.youth.banner.R.id.banner_pos_key))) {
                    click(page);
                    opened[slide] = nextStarted(main);
                    break;
                }
            }
        }
        // Slide 0 opens the notes, and slides 1 and 2 open the PDF viewer with their own titles
        // and file names.
        assertEquals(HuaXueNotesActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ChapterPdfViewActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("高中化学公式大全", opened[1].getStringExtra("ARTICLE_TITLE"));
        assertEquals("9-1.pdf", opened[1].getStringExtra("ARTICLE_URL"));
        assertEquals(ChapterPdfViewActivity.class.getName(), opened[2].getComponent().getClassName());
        assertEquals("常用离子方程式", opened[2].getStringExtra("ARTICLE_TITLE"));
        assertEquals("9-2.pdf", opened[2].getStringExtra("ARTICLE_URL"));
    }
}
