/*
 * Checks the banner ad rule on every screen that has a banner container: each screen is started
 * with the extras it needs, and its container is collected under a readable name. A logged-in user
 * must get a UnifiedBannerView in each container. A user whose stored VIP level is VIP_LEVEL_VIP
 * must get none, and the container must be GONE.
 */
package com.aldevia.gaozhonghuaxue.utils;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CourseChapterInfo;
import com.aldevia.gaozhonghuaxue.ui.ChapterPdfViewActivity;
import com.aldevia.gaozhonghuaxue.ui.HuaXueNotesActivity;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.aldevia.gaozhonghuaxue.ui.home.CourseListActivity;
import com.aldevia.gaozhonghuaxue.ui.player.VideoPlayerActivity;
import com.aldevia.gaozhonghuaxue.ui.zhishidian.ChapterDetailListActivity;
import com.qq.e.ads.banner2.UnifiedBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The banner container of each screen that carries ads, by screen name. */
    private static Map<String, ViewGroup> adScreens() throws Exception {
        // Insertion order is kept, so screens are checked in the order built here, and the key
        // serves as the failure message.
        Map<String, ViewGroup> containers = new LinkedHashMap<>();
        MainActivity main = start(MainActivity.class);
        // The agreement dialog shown by MainActivity is dismissed before the main container is
        // taken.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreement_dlg_agree));
        // Main is not looked up by layout_banner_container; its container is child 1 of the bottom
        // bar's parent, so reordering that layout changes what is picked here.
        containers.put("main", (ViewGroup) ((ViewGroup) main.findViewById(R.id.nav_view).getParent()).getChildAt(1));

        // An empty chapter list is enough, since only the banner container of this screen is
        // inspected.
        Intent course = new Intent(app(), CourseListActivity.class).putExtra("COURSE_NAME", "化学必修一")
                .putExtra("COURSE_ID", "HUAXUE_BX1").putExtra("COURSES", new ArrayList<CourseChapterInfo>());
        containers.put("course list", container(start(CourseListActivity.class, course)));
        Intent player = new Intent(app(), VideoPlayerActivity.class).putExtra("COURSE_NAME", "化学必修一")
                .putExtra("COURSE_ID", "HUAXUE_BX1").putExtra("CATALOG_ID", "HX1_C1");
        containers.put("player", container(start(VideoPlayerActivity.class, player)));
        containers.put("notes", container(start(HuaXueNotesActivity.class)));
        // Chapter 0 and article 0 are the first chapter and its first article.
        Intent articles = new Intent(app(), ChapterDetailListActivity.class).putExtra("CHAPTER_ID", 0);
        containers.put("article list", container(start(ChapterDetailListActivity.class, articles)));
        Intent article = new Intent(app(), ChapterPdfViewActivity.class).putExtra("CHAPTER_ID", 0)
                .putExtra("CHAPTER_DETAIL_ID", 0);
        containers.put("article", container(start(ChapterPdfViewActivity.class, article)));
        return containers;
    }

    private static ViewGroup container(Activity activity) {
        // A screen without this id yields null, and hasBanner then fails on getChildCount.
        return activity.findViewById(R.id.layout_banner_container);
    }

    private static boolean hasBanner(ViewGroup container) {
        // Only direct children count; a banner nested in another view inside the container is not
        // found.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof UnifiedBannerView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void screensWithAdsGetTheBannerForNonVipUsers() throws Exception {
        // login runs before any screen is built, so all screens are created after it.
        login();
        for (Map.Entry<String, ViewGroup> screen : adScreens().entrySet()) {
            // The screen name is the message, so a failure tells which screen lacked its banner.
            assertTrue(screen.getKey(), hasBanner(screen.getValue()));
        }
    }

    @Test
    public void vipUsersGetNoAds() throws Exception {
        // Stored without a session: the Me tab would otherwise store the server account's level 0.
        app().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, 0).edit()
                .putInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, AppConstants.VIP_LEVEL_VIP).commit();
        // For VIP users an empty container is not enough: it must also be hidden with GONE so it
        // takes no space.
        for (Map.Entry<String, ViewGroup> screen : adScreens().entrySet()) {
            assertFalse(screen.getKey(), hasBanner(screen.getValue()));
            assertEquals(screen.getKey(), View.GONE, screen.getValue().getVisibility());
        }
    }
}
