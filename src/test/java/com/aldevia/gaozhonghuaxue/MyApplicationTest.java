/*
 * Tests signing in through the QQ button of the Me tab's login dialog and through the WeChat
 * answer screen, checking the stored session fields, the pages that update, the success broadcast,
 * the not-installed toast, and the failures when the server cannot be reached.
 */
package com.aldevia.gaozhonghuaxue;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.aldevia.gaozhonghuaxue.ui.MainActivity;
import com.aldevia.gaozhonghuaxue.wxapi.WXEntryActivity;
import com.aldevia.redserver.RedServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private SharedPreferences login;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a fresh static state with the agreement already accepted; login
        // holds the preferences the login command writes.
        reset();
        agreed();
        login = app().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, 0);
    }

    /** Opens the login dialog from the Me tab and answers the tab's page. */
    private View loginDialogFromMeTab() throws Exception {
        // settle runs what selecting the Me tab posted before the user-info area is clicked, which
        // opens the dialog that ShadowDialog returns later.
        main = start(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_about_me);
        settle();
        View pages = main.findViewById(R.id.viewpager);
        click(pages.findViewById(R.id.layout_about_fragment_user_info));
        return pages;
    }

    private WXEntryActivity weChatAnswers(String code) throws Exception {
        // The SDK answer is built by hand and passed straight to onResp; settle then waits for the
        // login thread and runs the message it posts to the main looper.
        WXEntryActivity entry = start(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        entry.onResp(resp);
        settle();
        return entry;
    }

    @Test
    public void qqSignInStoresTheSessionAndTellsTheWaitingScreens() throws Exception {
        View pages = loginDialogFromMeTab();
        ListView myCourses = pages.findViewById(R.id.lv_fragment_my_course_list);
        // Before sign-in the course list is empty; the count of one afterwards shows the signed-in
        // state reached the My Course page.
        assertEquals(0, myCourses.getAdapter().getCount());

        Dialog dlg = ShadowDialog.getLatestDialog();
        click(dlg.findViewById(R.id.btn_login_dlg_qq));
        // The QQ button closes the dialog; the session id, nickname, avatar and a VIP level of 0
        // are what the server returns for that account.
        assertFalse(dlg.isShowing());
        assertFalse(login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "").isEmpty());
        assertEquals("化学小达人", login.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, ""));
        assertEquals("https://media.example/avatars/U10001.png", login.getString(AppConstants.SP_LOGIN_INFO_RED_HEAD_IMG_URL, ""));
        assertEquals(0, login.getInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, -1));
        assertNotNull(text(pages.findViewById(R.id.layout_about_fragment_user_info), "化学小达人"));
        assertEquals(1, myCourses.getAdapter().getCount());
    }

    @Test
    public void weChatSignInStoresTheSessionBroadcastsAndCloses() throws Exception {
        WXEntryActivity entry = weChatAnswers("WX-CODE-7788");
        assertFalse(login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "").isEmpty());
        assertEquals("微信用户7788", login.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, ""));
        // Exactly one broadcast goes out, the login success action, and the entry screen finishes
        // after sending it.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS, sent.get(0).getAction());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void theDialogsWeChatButtonSaysWeChatIsNotInstalled() throws Exception {
        loginDialogFromMeTab();
        Dialog dlg = ShadowDialog.getLatestDialog();
        click(dlg.findViewById(R.id.btn_login_dlg_wechat));
        assertFalse(dlg.isShowing());
        // Robolectric has no WeChat client installed, so the button closes the dialog and the
        // toast says to install it.
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInFailsWithoutTheServer() throws Exception {
        View pages = loginDialogFromMeTab();
        // The server becomes unreachable only after the dialog is open, so just the sign-in fails;
        // the Me page keeps its 点击登录 prompt.
        RedServer.get().setReachable(false);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_dlg_qq));
        assertEquals("登录失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNotNull(text(pages.findViewById(R.id.layout_about_fragment_user_info), "点击登录"));

        // The WeChat path fails the same way: no broadcast is sent, the screen still finishes and
        // no session id is stored.
        WXEntryActivity entry = weChatAnswers("WX-CODE-7788");
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertTrue(entry.isFinishing());
        assertEquals("", login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, ""));
    }
}
