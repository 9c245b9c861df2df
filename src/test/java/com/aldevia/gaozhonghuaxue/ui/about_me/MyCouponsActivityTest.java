/*
 * Tests the my-coupons screen. A logged-in account's coupons split into unused, used and expired
 * tabs, and the use button broadcasts ACTION_ID_USE_COUPON and closes the screen. It also covers
 * the login prompt for a logged-out start and the reload after another login. tab() selects a tab
 * as a user would, then returns the page view of the adapter's item at that position, so each page
 * is inspected after selection.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.ui.home.HomeFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The page of this tab, after selecting the tab as the user does. */
    private static View tab(MyCouponsActivity coupons, int position) throws Exception {
        TabLayout tabs = coupons.findViewById(R.id.tb_my_coupons);
        tabs.getTabAt(position).select();
        settle();
        ViewPager pager = coupons.findViewById(R.id.vp_my_coupons);
        return ((MyCouponsActivity.TabPageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void splitsTheCouponsIntoUnusedUsedAndExpiredTabs() throws Exception {
        login();
        MyCouponsActivity coupons = start(MyCouponsActivity.class);
        TabLayout tabs = coupons.findViewById(R.id.tb_my_coupons);
        assertEquals(3, tabs.getTabCount());
        assertEquals("未使用", tabs.getTabAt(0).getText().toString());
        assertEquals("已使用", tabs.getTabAt(1).getText().toString());
        assertEquals("已过期", tabs.getTabAt(2).getText().toString());

        View unused = tab(coupons, 0);
        // The unused tab holds exactly one coupon, worth 5.
        assertEquals(1, ((ListView) unused.findViewById(R.id.lv_coupon_list)).getAdapter().getCount());
        assertNotNull(text(unused, "新人立减券"));
        assertNotNull(text(unused, "5"));
        LocalDate from = LocalDate.now().minusDays(2);
        // Validity starts two days ago, and the end date shown is the start plus 29 days.
        assertNotNull(text(unused, "有效期: " + from + " 至 " + from.plusDays(29)));
        // Days left are counted to 30 seconds before midnight at the start of day 30 and truncated
        // to whole days. At 10:00 today that is 27 days, 13 h, 59 min and 30 s, shown as 剩27天.
        long left = Duration.between(LocalDateTime.now(), from.plusDays(30).atStartOfDay().minusSeconds(30)).toDays();
        assertNotNull(text(unused, "剩" + left + "天"));
        assertNotNull(text(unused, "去使用"));

        View used = tab(coupons, 1);
        assertNotNull(text(used, "开学季立减券"));
        assertNull(text(used, "新人立减券"));
        assertNull(text(used, "去使用"));
        // Used coupons show no remaining-days label anywhere on the page.
        assertFalse(shown(used).contains("剩"));

        View expired = tab(coupons, 2);
        assertNotNull(text(expired, "限时立减券"));
        // The expired coupon is worth 10 and, like the used one, has no use button.
        assertNotNull(text(expired, "10"));
        assertNull(text(expired, "去使用"));
    }

    @Test
    public void useBroadcastsAndCloses() throws Exception {
        login();
        MyCouponsActivity coupons = start(MyCouponsActivity.class);
        click(text(tab(coupons, 0), "去使用"));
        // Tapping use closes the screen, and the last broadcast the app sent carries the
        // use-coupon action.
        assertTrue(coupons.isFinishing());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals(AppConstants.ACTION_ID_USE_COUPON, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void loggedOutItAsksToLogInAndANewAccountSeesEachTabsEmptyPrompt() throws Exception {
        System.setProperty("tauth.openid", "QQ-NEW-0002");
        MyCouponsActivity coupons = start(MyCouponsActivity.class);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("请登录查看你的专属优惠券", ((TextView) ask.findViewById(R.id.content_text)).getText().toString());
        // The tabs are not built while logged out.
        assertEquals(0, ((TabLayout) coupons.findViewById(R.id.tb_my_coupons)).getTabCount());

        click(ask.findViewById(R.id.confirm_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_dlg_qq));
        // The login also sets HomeFragment's static mNeedUpdateData flag.
        assertTrue(HomeFragment.mNeedUpdateData);
        assertEquals(3, ((TabLayout) coupons.findViewById(R.id.tb_my_coupons)).getTabCount());
        assertNotNull(text(tab(coupons, 0), "暂无可用的优惠券"));
        assertNotNull(text(tab(coupons, 1), "暂无已使用的优惠券"));
        assertNotNull(text(tab(coupons, 2), "暂无已过期的优惠券"));
    }

    @Test
    public void aReloadAfterAnotherLoginReplacesTheTabs() throws Exception {
        login();
        MyCouponsActivity coupons = start(MyCouponsActivity.class);
        login("QQ-NEW-0002");
        // The login-success broadcast makes the open screen reload. Three tabs afterwards, not
        // six, show that the old tabs were replaced, and the new account's unused tab is empty.
        app().sendBroadcast(new Intent(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS));
        settle();
        assertEquals(3, ((TabLayout) coupons.findViewById(R.id.tb_my_coupons)).getTabCount());
        assertNotNull(text(tab(coupons, 0), "暂无可用的优惠券"));
    }
}
