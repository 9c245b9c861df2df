/*
 * Tests the chapter list of one course, reached the way a user reaches it from the home tab
 * through viewAll(). row() and bought() find a chapter row by its title and read its purchase
 * state. purchase() taps a row's buy button and returns the request started for a result. The
 * tests answer that request through receiveResult to check when the list reloads and when the home
 * and my-course tabs are flagged to reload.
 */
package com.aldevia.gaozhonghuaxue.ui.home;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.aldevia.gaozhonghuaxue.ui.VideoCoursePurchaseActivity;
import com.aldevia.gaozhonghuaxue.ui.my_course.MyCourseFragment;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.redserver.RedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CourseListActivityTest {
    private static final String HX1_C1 = "第一章 从实验学化学";
    private static final String HX1_C2 = "第二章 化学物质及其变化";

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
    }

    /** Opens the first course's chapters through the home tab's "view all", as the user does. */
    static CourseListActivity viewAll() throws Exception {
        // Fails the test if the home tab's view-all link opens any activity other than
        // CourseListActivity.
        MainActivity main = start(MainActivity.class);
        click(HomeFragmentTest.home(main).findViewById(R.id.layout_course_list_item_view_all));
        Intent intent = nextStarted(main);
        assertEquals(CourseListActivity.class.getName(), intent.getComponent().getClassName());
        return start(CourseListActivity.class, parcelled(intent));
    }

    /**
     * Walks up from the view showing the chapter title to the row root. If the title is missing or
     * sits outside a row, v ends as null and the assert fails with the chapter name as its
     * message.
     */
    static View row(Activity list, String chapter) {
        View v = text(list.getWindow().getDecorView(), chapter);
        while (v != null && v.getId() != R.id.layout_course_list_item_root) {
            v = (View) v.getParent();
        }
        assertNotNull(chapter, v);
        return v;
    }

    /**
     * A row counts as bought only when the purchased badge is visible and the buy button is gone;
     * either condition alone is not enough.
     */
    static boolean bought(View row) {
        return row.findViewById(R.id.layout_course_list_item2_purchased).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.layout_course_list_item2_purchase).getVisibility() == View.GONE;
    }

    /**
     * The buy button starts its activity for a result, which lets a test answer it later with
     * receiveResult.
     */
    static IntentForResult purchase(CourseListActivity list, String chapter) throws Exception {
        click(row(list, chapter).findViewById(R.id.layout_course_list_item2_purchase));
        return shadowOf(list).getNextStartedActivityForResult();
    }

    @Test
    public void viewAllListsTheChaptersWhichOpenThePlayerAndThePurchase() throws Exception {
        CourseListActivity list = viewAll();
        assertEquals("化学必修一", list.getSupportActionBar().getTitle().toString());
        View row = row(list, HX1_C1);
        // Prices travel as integers in hundredths: 1990 shows as ¥19.90 and 3990 as ¥39.90,
        // matching the PRICE and ORI_PRICE extras checked below.
        assertNotNull(text(row, "¥19.90"));
        assertNotNull(text(row, "¥39.90"));
        assertNotNull(text(row, "1268人已购买"));
        assertNotNull(text(row, "视频:3集"));
        assertFalse(bought(row));
        assertNotNull(text(list.getWindow().getDecorView(), HX1_C2));

        // Tapping the row itself, rather than its buy button, opens the player for that chapter.
        click(row);
        Intent player = nextStarted(list);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("化学必修一", player.getStringExtra("COURSE_NAME"));
        assertEquals("HUAXUE_BX1", player.getStringExtra("COURSE_ID"));
        assertEquals("HX1_C1", player.getStringExtra("CATALOG_ID"));

        Intent pay = purchase(list, HX1_C2).intent;
        assertEquals(VideoCoursePurchaseActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("GOODS_HX1_C2", pay.getStringExtra("GOODS_ID"));
        assertEquals(1990, pay.getIntExtra("PRICE", 0));
        assertEquals(3990, pay.getIntExtra("ORI_PRICE", 0));
        assertEquals("https://media.example/covers/hx1_c2.jpg", pay.getStringExtra("COURSE_COVER"));
    }

    @Test
    public void aPurchaseResultReloadsTheListAndFlagsTheTabs() throws Exception {
        CourseListActivity list = viewAll();
        IntentForResult pay = purchase(list, HX1_C1);
        // Logging in after the purchase screen opened means the next reload reports HX1_C1 as
        // bought.
        login();

        // A cancelled result neither reloads the rows nor sets HomeFragment.mNeedUpdateData.
        shadowOf(list).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertFalse(bought(row(list, HX1_C1)));
        assertFalse(HomeFragment.mNeedUpdateData);

        // Result code 2 reloads the list, which then shows HX1_C1 as bought and HX1_C2 as not. It
        // also sets the static reload flags of both the home and my-course tabs.
        shadowOf(list).receiveResult(pay.intent, 2, null);
        settle();
        assertTrue(bought(row(list, HX1_C1)));
        assertFalse(bought(row(list, HX1_C2)));
        assertTrue(HomeFragment.mNeedUpdateData);
        assertTrue(MyCourseFragment.mNeedUpdateData);
    }

    @Test
    public void aReloadChangesTheRowsOnlyWhenItsReplyIsHandled() throws Exception {
        CourseListActivity list = viewAll();
        IntentForResult pay = purchase(list, HX1_C1);
        login();
        // While replies are held back, the adapter still holds the unbought chapter. Only settle()
        // delivers the reply and changes the rows.
        holdingReplies(() -> shadowOf(list).receiveResult(pay.intent, 2, null));
        ListView rows = list.findViewById(R.id.lv_course_list_chapters);
        assertFalse(((CourseChapterInfo) rows.getAdapter().getItem(0)).mPurchased);

        settle();
        assertTrue(bought(row(list, HX1_C1)));
    }

    @Test
    public void aFailedReloadShowsTheErrorPageAndATapRetries() throws Exception {
        CourseListActivity list = viewAll();
        IntentForResult pay = purchase(list, HX1_C1);
        View screen = list.getWindow().getDecorView();
        RedServer.get().setReachable(false);
        // With the server unreachable, the reload fails and the rows are replaced by the network
        // error page.
        shadowOf(list).receiveResult(pay.intent, 2, null);
        settle();
        assertNotNull(text(screen, "网络连接失败，请检查网络设置"));
        assertNull(text(screen, HX1_C1));

        RedServer.get().setReachable(true);
        // The retry click goes to the parent of the 点击重试 label. With the server reachable again,
        // the chapter rows come back.
        click((View) text(screen, "点击重试").getParent());
        assertNull(text(screen, "网络连接失败，请检查网络设置"));
        assertNotNull(text(screen, HX1_C1));
    }
}
