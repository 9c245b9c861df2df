/*
 * Tests the app's start: the splash screen's hand-off to the main screen, the first-run agreement
 * dialog with its links, agree and disagree buttons, the banner that appears once ads are started,
 * and the bottom navigation driving the pager.
 */
package com.aldevia.gaozhonghuaxue.ui;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Layout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldevia.gaozhonghuaxue.MyApplication;
import com.aldevia.gaozhonghuaxue.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void splashOpensMainWithFourTabs() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // Advancing the main looper by one second lets the splash's delayed step start
        // MainActivity and finish the splash.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = start(MainActivity.class, next);
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Four tabs, the first 首页 and the last 我的; the home page shows the 化学必修一 entry once its
        // content is loaded.
        assertEquals(4, menu.size());
        assertEquals("首页", menu.getItem(0).getTitle().toString());
        assertEquals("我的", menu.getItem(3).getTitle().toString());
        assertNotNull(text(main.findViewById(R.id.viewpager), "化学必修一"));
    }

    @Test
    public void splashAfterAgreementGoesOnThroughTheAdsNoAd() throws Exception {
        agreed();
        SplashActivity splash = start(SplashActivity.class);
        // With the agreement accepted, ad setup runs during start; no screen starts until a second
        // of looper time passes, since no ad is shown.
        assertTrue(MyApplication.mHasGDTInited);
        assertNull(nextStarted(splash));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    /**
     * Native graphics mode gives the TextView a real text layout, so the link's position below can
     * be measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agreeingStoresItStartsAdsAndLinksOpenTheWebPage() throws Exception {
        MainActivity main = start(MainActivity.class);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());

        TextView links = dlg.findViewById(R.id.tv_agreement_dlg_content2);
        // A tap on 《隐私声明: a touch down and up at the link's text, as LinkMovementMethod sees it.
        Layout layout = links.getLayout();
        // Adding 2 skips 《 and the first character, so the offset lands on the third character,
        // inside the link.
        int offset = links.getText().toString().indexOf("《隐私声明") + 2;
        int line = layout.getLineForOffset(offset);
        // The touch point is the character's horizontal position and the middle of its line,
        // shifted by the padding to be relative to the view.
        float x = layout.getPrimaryHorizontal(offset) + links.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + links.getTotalPaddingTop();
        links.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        links.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The link opens the web-page screen with the title and URL passed as extras.
        Intent web = nextStarted(main);
        assertEquals(RedWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("隐私声明", web.getStringExtra("TITLE"));
        assertEquals("http://legal.example/privacy_gzhx.html?a", web.getStringExtra("URL"));

        click(dlg.findViewById(R.id.btn_agreement_dlg_agree));
        assertFalse(dlg.isShowing());
        // Agreeing stores NEED_SHOW_AGREEMENT as false in APP_SETTING and starts the ads, whose
        // banner becomes the one child of the container.
        assertFalse(main.getSharedPreferences("APP_SETTING", 0).getBoolean("NEED_SHOW_AGREEMENT", true));
        assertTrue(MyApplication.mHasGDTInited);
        // The pager's pages hold containers of the same id, so the main screen's own is looked up
        // beside the navigation.
        ViewGroup banner = (ViewGroup) ((ViewGroup) main.findViewById(R.id.nav_view).getParent()).getChildAt(1);
        assertEquals(R.id.layout_banner_container, banner.getId());
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void aReturningUsersMainScreenLoadsTheBanner() throws Exception {
        agreed();
        MainActivity main = start(MainActivity.class);
        ViewGroup banner = (ViewGroup) ((ViewGroup) main.findViewById(R.id.nav_view).getParent()).getChildAt(1);
        // A returning user sees no dialog, and the banner is loaded on start.
        assertEquals(1, banner.getChildCount());
    }

    @Test
    public void disagreeingClosesTheApp() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Disagree finishes the main screen and leaves the flag true, so the dialog appears again
        // on the next start.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_agreement_dlg_disagree));
        assertTrue(main.isFinishing());
        assertTrue(main.getSharedPreferences("APP_SETTING", 0).getBoolean("NEED_SHOW_AGREEMENT", true));
    }

    @Test
    public void bottomNavigationSwitchesPagesAndChecksItsItem() throws Exception {
        agreed();
        MainActivity main = start(MainActivity.class);
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        ViewPager pager = main.findViewById(R.id.viewpager);

        // Selecting an item by id moves the pager to the matching index, my course to 2 and me to
        // 3, and checks only that item.
        nav.setSelectedItemId(R.id.navigation_my_course);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(nav.getMenu().getItem(2).isChecked());
        assertFalse(nav.getMenu().getItem(0).isChecked());

        nav.setSelectedItemId(R.id.navigation_about_me);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(nav.getMenu().getItem(3).isChecked());
    }
}
