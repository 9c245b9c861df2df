/*
 * Tests the my-orders list. It checks a logged-in account's single paid order with its title,
 * trade number, time and price. It also covers the empty prompt for a new account, the login
 * prompt for a logged-out start, the reload after another login, and retry from the network error
 * page.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.redserver.RedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MyOrdersActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void listsThePaidOrder() throws Exception {
        login();
        MyOrdersActivity orders = start(MyOrdersActivity.class);
        ListView list = orders.findViewById(R.id.lv_my_orders);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertNotNull(text(row, "化学必修一-第一章 从实验学化学"));
        assertNotNull(text(row, "RS000000000001"));
        assertNotNull(text(row, LocalDate.now().minusDays(18) + " 20:15:32"));
        assertNotNull(text(row, "¥14.90"));
        // The empty prompt must not appear next to a non-empty list.
        assertNull(text(orders.findViewById(android.R.id.content), "暂无订单"));
    }

    @Test
    public void aNewAccountSeesTheEmptyPrompt() throws Exception {
        login("QQ-NEW-0002");
        MyOrdersActivity orders = start(MyOrdersActivity.class);
        assertNotNull(text(orders.findViewById(android.R.id.content), "暂无订单"));
        // For a new account the list view is hidden and the prompt is shown in its place.
        assertEquals(View.GONE, orders.findViewById(R.id.lv_my_orders).getVisibility());
    }

    @Test
    public void loggedOutItAsksToLogInAndShowsTheOrdersAfterwards() throws Exception {
        MyOrdersActivity orders = start(MyOrdersActivity.class);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("请登录查看你的订单列表", ((TextView) ask.findViewById(R.id.content_text)).getText().toString());

        click(ask.findViewById(R.id.confirm_button));
        // Confirming the prompt opens the login dialog; after the QQ login, the same screen lists
        // the order without being restarted.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_dlg_qq));
        assertNotNull(text(orders.findViewById(R.id.lv_my_orders), "RS000000000001"));
    }

    @Test
    public void aReloadAfterAnotherLoginChangesTheListOnlyWhenItsReplyIsHandled() throws Exception {
        login();
        MyOrdersActivity orders = start(MyOrdersActivity.class);
        ListView list = orders.findViewById(R.id.lv_my_orders);
        login("QQ-NEW-0002");
        // holdingReplies keeps the server's reply back while the broadcast is sent, so the old row
        // is still counted. The list changes only once settle() lets the reply through.
        holdingReplies(() -> app().sendBroadcast(new Intent(AppConstants.ACTION_ID_WECHAT_LOGIN_SUCCESS)));
        assertEquals(1, list.getAdapter().getCount());

        settle();
        assertNotNull(text(orders.findViewById(android.R.id.content), "暂无订单"));
    }

    @Test
    public void networkErrorPageRetriesOnTap() throws Exception {
        login();
        RedServer.get().setReachable(false);
        MyOrdersActivity orders = start(MyOrdersActivity.class);
        View content = orders.findViewById(android.R.id.content);
        // With the server unreachable, the page shows the network error message instead of the
        // list.
        TextView error = text(content, "网络连接失败，请检查网络设置");
        assertNotNull(error);

        RedServer.get().setReachable(true);
        // The retry target is the message's parent view. Once the server is reachable, the retry
        // removes the message and shows the order.
        click((View) error.getParent());
        assertNull(text(content, "网络连接失败，请检查网络设置"));
        assertNotNull(text(content, "RS000000000001"));
    }
}
