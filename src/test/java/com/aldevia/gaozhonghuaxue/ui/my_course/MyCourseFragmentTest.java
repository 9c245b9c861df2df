/*
 * Tests the my-courses tab of MainActivity: listing bought chapters, the empty prompt for a
 * logged-out user, the refresh button, and the error pages. page() switches the bottom navigation
 * to this tab and returns the fragment's view, so each test starts MainActivity before calling it.
 * Whether login() runs before or after the page loads decides if the first load already sees the
 * bought chapter.
 */
package com.aldevia.gaozhonghuaxue.ui.my_course;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.aldevia.gaozhonghuaxue.ui.about_me.PlayHistoryActivity;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.redserver.RedServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCourseFragmentTest {

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
    }

    /** The my-courses page, after its tab was chosen. */
    private static View page(MainActivity main) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_my_course);
        // The fragment is looked up after settle(), and the test fails if no MyCourseFragment is
        // attached.
        settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyCourseFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no my-courses page");
    }

    @Test
    public void listsTheBoughtChapterWhichOpensThePlayer() throws Exception {
        login();
        MainActivity main = start(MainActivity.class);
        View page = page(main);
        ListView list = page.findViewById(R.id.lv_fragment_my_course_list);
        // Only HX1_C1 is bought, so exactly one row appears. Its label is the course name and the
        // chapter name joined by a hyphen.
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(text(list, "化学必修一-第一章 从实验学化学"));
        assertNotNull(text(list, "视频:3集"));
        assertNull(text(page, "你还没有购买任何课程"));

        // Clicks the row's root view rather than performing a ListView item click.
        click(list.getChildAt(0).findViewById(R.id.layout_course_list_item_root));
        Intent player = nextStarted(main);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("化学必修一", player.getStringExtra("COURSE_NAME"));
        assertEquals("HUAXUE_BX1", player.getStringExtra("COURSE_ID"));
        assertEquals("HX1_C1", player.getStringExtra("CATALOG_ID"));

        // The history icon on this page opens the play-history screen.
        click(page.findViewById(R.id.iv_fragment_my_course_play_history));
        assertEquals(PlayHistoryActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void loggedOutTheEmptyPromptLeadsToTheHomeTab() throws Exception {
        MainActivity main = start(MainActivity.class);
        View page = page(main);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Choosing the my-course tab puts the pager at index 2.
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(text(page, "你还没有购买任何课程"));
        assertEquals(View.GONE, page.findViewById(R.id.lv_fragment_my_course_list).getVisibility());

        // The prompt's button moves the pager back to index 0 and checks the first navigation item
        // as well.
        click(text(page, "去看看课程"));
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(0).isChecked());
    }

    @Test
    public void refreshReloadsWithTheNewSession() throws Exception {
        MainActivity main = start(MainActivity.class);
        View page = page(main);
        // Logging in after the page has loaded changes nothing until a refresh.
        login();
        assertNull(text(page, "化学必修一-第一章 从实验学化学"));

        // While replies are held back, the refresh leaves the list empty. settle() then delivers
        // the reply made with the new session, and the bought chapter appears.
        holdingReplies(() -> page.findViewById(R.id.btn_fragment_my_course_refresh).performClick());
        ListView list = page.findViewById(R.id.lv_fragment_my_course_list);
        assertEquals(0, list.getAdapter().getCount());
        settle();
        assertNotNull(text(page, "化学必修一-第一章 从实验学化学"));
        assertNull(text(page, "你还没有购买任何课程"));
    }

    @Test
    public void errorPagesRetryOnTap() throws Exception {
        login();
        // A busy server shows the unknown-error view first. Each tap on a message's parent
        // retries, and an unreachable server then shows the network-error view instead.
        RedServer.get().setBusy(true);
        MainActivity main = start(MainActivity.class);
        View page = page(main);
        View unknown = page.findViewById(R.id.tv_loading_unknown_error_msg);
        // isShown also checks every ancestor, so it tells whether the whole error page is visible,
        // not just this text view.
        assertTrue(unknown.isShown());

        RedServer.get().setBusy(false);
        RedServer.get().setReachable(false);
        click((View) unknown.getParent());
        assertFalse(unknown.isShown());
        View network = page.findViewById(R.id.tv_loading_network_error_msg);
        assertTrue(network.isShown());

        RedServer.get().setReachable(true);
        click((View) network.getParent());
        assertFalse(network.isShown());
        assertNotNull(text(page, "化学必修一-第一章 从实验学化学"));
    }
}
