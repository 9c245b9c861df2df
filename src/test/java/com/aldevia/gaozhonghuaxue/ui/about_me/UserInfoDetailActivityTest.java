/*
 * Tests the account detail screen, opened with the stored session id: its nickname, the VIP level
 * label, logout and account removal. Each case logs in during setUp and keeps the login
 * preferences so it can inspect what logout wrote. assertLoggedOut is the shared check for a
 * completed logout, while the failure case checks that nothing changed.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.redserver.RedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInfoDetailActivityTest {
    private SharedPreferences login;

    @Before
    public void setUp() throws Exception {
        reset();
        login();
        login = app().getSharedPreferences(AppConstants.SP_LOGIN_INFO_NAME, 0);
    }

    /**
     * Each call starts a new activity, passing the session id saved by login() as the SESSION_ID
     * extra.
     */
    private UserInfoDetailActivity detail() throws Exception {
        Intent intent = new Intent(app(), UserInfoDetailActivity.class)
                .putExtra("SESSION_ID", login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, ""));
        return start(UserInfoDetailActivity.class, intent);
    }

    /**
     * Starts a fresh screen on every call, so a VIP level written to the preferences after an
     * earlier start is read again.
     */
    private String level() throws Exception {
        return ((TextView) detail().findViewById(R.id.tv_user_info_detail_vip_level)).getText().toString();
    }

    @Test
    public void showsTheNicknameAndTheMembershipOfTheVipLevel() throws Exception {
        UserInfoDetailActivity detail = detail();
        assertNotNull(text(detail.findViewById(android.R.id.content), "化学小达人"));
        assertEquals("普通用户", level());
        // Level 1 is labelled 普通会员 and level 2 is labelled 超级会员.
        login.edit().putInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, 1).commit();
        assertEquals("普通会员", level());
        login.edit().putInt(AppConstants.SP_LOGIN_INFO_RED_VIP_LEVEL, 2).commit();
        assertEquals("超级会员", level());
    }

    @Test
    public void logoutClearsTheSessionBroadcastsAndCloses() throws Exception {
        UserInfoDetailActivity detail = detail();
        click(detail.findViewById(R.id.btn_user_info_detail_logout));
        assertLoggedOut(detail);
    }

    @Test
    public void logoutFailureShowsTheNetworkErrorInASnackbar() throws Exception {
        UserInfoDetailActivity detail = detail();
        // With the server unreachable, the logout request fails.
        RedServer.get().setReachable(false);
        click(detail.findViewById(R.id.btn_user_info_detail_logout));
        assertNotNull(text(detail.getWindow().getDecorView(), "退出登录失败，网络连接错误"));
        assertFalse(detail.isFinishing());
        // The session id stays non-empty and no broadcast is sent, so the failed logout leaves the
        // stored login untouched.
        assertFalse(login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, "").isEmpty());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void unregisterAsksFirstThenLogsOutWithAToast() throws Exception {
        UserInfoDetailActivity detail = detail();
        click(detail.findViewById(R.id.btn_user_info_detail_unregister));
        // Tapping unregister only opens a confirmation dialog, and the screen stays open until
        // confirm is pressed.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(R.id.content_text)).getText().toString().startsWith("是否确定要注销账号"));
        assertFalse(detail.isFinishing());

        click(ask.findViewById(R.id.confirm_button));
        assertLoggedOut(detail);
        assertEquals("你的用户信息已全部清除", ShadowToast.getTextOfLatestToast());
    }

    /**
     * getString with a null default passes only when each key exists and holds an empty string.
     * Logout must therefore overwrite these values rather than remove them, and it must send
     * exactly one logout-success broadcast.
     */
    private void assertLoggedOut(UserInfoDetailActivity detail) {
        assertEquals("", login.getString(AppConstants.SP_LOGIN_INFO_RED_SESSION_ID, null));
        assertEquals("", login.getString(AppConstants.SP_LOGIN_INFO_RED_NICK_NAME, null));
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(AppConstants.ACTION_ID_USER_LOGOUT_SUCCESS, sent.get(0).getAction());
        assertTrue(detail.isFinishing());
    }
}
