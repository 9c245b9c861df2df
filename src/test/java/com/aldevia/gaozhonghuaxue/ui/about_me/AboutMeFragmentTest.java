/*
 * Tests the me tab of MainActivity: its logged-out and logged-in header, a login that finishes
 * after the activity is destroyed, and the service, rate, share and check-update rows. Each test
 * opens the tab through meTab(), which sets the controller and main fields that tests later use to
 * destroy the activity or to read the intents it started. Rows that hand off to other apps are
 * checked twice. The first check runs with no app to take the intent, and the second runs after a
 * matching activity is registered in the shadow package manager. ShadowBeta stands in for Bugly's
 * update check and records its arguments.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.bugly.beta.Beta;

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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AboutMeFragmentTest.ShadowBeta.class)
public class AboutMeFragmentTest {
    /**
     * Set by meTab() and kept so a test can drive the activity's lifecycle, as the destroyed-login
     * test does.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The activity meTab() built; intents it starts are read through nextStarted(main).
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        reset();
        agreed();
        // checks is static, so calls recorded by earlier tests must be cleared.
        ShadowBeta.checks.clear();
    }

    private View meTab() throws Exception {
        // setup() takes the activity through create, start and resume before the tab is switched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_about_me);
        settle();
        // The viewpager holds the tab pages, so text and row lookups reach the me page through it.
        return main.findViewById(R.id.viewpager);
    }

    @Test
    public void loggedOutShowsTheLoginTextAndATapOpensTheLoginDialog() throws Exception {
        View me = meTab();
        assertNotNull(text(me, "点击登录"));
        ImageView avatar = me.findViewById(R.id.iv_about_fragment_avatar);
        // Logged out, the avatar must come from the default_avatar drawable resource.
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        click(me.findViewById(R.id.layout_about_fragment_user_info));
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertNotNull(dlg.findViewById(R.id.btn_login_dlg_qq));
        // The tap only shows the login dialog; no activity is started.
        assertNull(nextStarted(main));
    }

    @Test
    public void aLoginThatEndsAfterTheScreenClosedIsStillStored() throws Exception {
        click(meTab().findViewById(R.id.layout_about_fragment_user_info));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_dlg_qq).performClick();
        // The QQ login is started, then the activity is destroyed before settle(). The login's
        // result must still land in the app's stored session.
        controller.pause().stop().destroy();
        settle();
        assertFalse(app().getRedSessionId().isEmpty());
    }

    @Test
    public void loggedInStoresAndShowsTheServerProfileAndATapOpensUserDetail() throws Exception {
        login();
        SharedPreferences login = app().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, 0);
        login.edit().putString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, "旧昵称")
                .putString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, "https://media.example/old.png").commit();

        View me = meTab();
        assertEquals("化学小达人", login.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, ""));
        assertEquals("https://media.example/avatars/U10001.png",
                login.getString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, ""));
        assertNotNull(text(me, "化学小达人"));
        // Logged in, the arrow is visible, and the header tap opens the user detail screen with
        // the stored session id.
        assertEquals(View.VISIBLE, me.findViewById(R.id.iv_about_fragment_arrow).getVisibility());

        click(me.findViewById(R.id.layout_about_fragment_user_info));
        Intent detail = nextStarted(main);
        assertEquals(UserInfoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, ""), detail.getStringExtra("SESSION_ID"));
    }

    @Test
    public void serviceCopiesTheWeChatIdAndOkOpensWeChatOrToastsItIsMissing() throws Exception {
        View me = meTab();
        // With checkActivities(true), the shadow application refuses to start an intent that no
        // activity resolves, so an intent without a handler cannot count as started.
        shadowOf(app()).checkActivities(true);
        click(me.findViewById(R.id.layout_about_fragment_service));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The tap copies the service account id to the clipboard before the confirmation dialog
        // appears.
        assertEquals("service_account_01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // WeChat is registered as an activity with a MAIN/LAUNCHER filter so its launch intent
        // resolves, and the second confirm starts exactly that component.
        pm.addActivityIfNotPresent(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(weChat, launcher);
        click(me.findViewById(R.id.layout_about_fragment_service));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        assertEquals(weChat, nextStarted(main).getComponent());
    }

    @Test
    public void rateOpensTheMarketLinkOrToastsWithoutAStore() throws Exception {
        View me = meTab();
        shadowOf(app()).checkActivities(true);
        click(me.findViewById(R.id.layout_about_fragment_rate));
        // With no activity for market links, the row toasts instead of starting anything.
        assertEquals("请先安装应用市场", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(main));

        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The store is registered for VIEW intents on the market scheme, which the rating link
        // uses.
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        click(me.findViewById(R.id.layout_about_fragment_rate));
        Intent market = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The link is the market details page for this app's package id.
        assertEquals("market://details?id=com.aldevia.gaozhonghuaxue", market.getDataString());
    }

    @Test
    public void shareSendsTheAppLinkAsText() throws Exception {
        click(meTab().findViewById(R.id.layout_about_fragment_share_app));
        Intent share = nextStarted(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared as plain text through ACTION_SEND, with the app's download link in EXTRA_TEXT.
        assertEquals("text/plain", share.getType());
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.aldevia.gaozhonghuaxue",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Bugly's Beta is not initialised under Robolectric, so its check shows nothing: its call is recorded. */
    @Test
    public void checkUpdateAsksBuglyForAManualCheck() throws Exception {
        click(meTab().findViewById(R.id.layout_about_fragment_check_update));
        // A single call, manual and not silent, is the whole effect of the tap.
        assertEquals(List.of("manual=true silent=false"), ShadowBeta.checks);
    }

    @Implements(Beta.class)
    public static class ShadowBeta {
        static final List<String> checks = new ArrayList<>();

        @Implementation
        protected static void checkUpgrade(boolean isManual, boolean isSilence) {
            checks.add("manual=" + isManual + " silent=" + isSilence);
        }
    }
}
