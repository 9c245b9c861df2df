/*
 * Exercises the course purchase screen against the RedServer test server. It covers price display
 * and coupon choice, the agreement check before paying, the Alipay and WeChat payment paths,
 * refusal of goods already bought, login from a logged-out start, and retry from the coupon error
 * pages. Each test starts from reset() and usually login(), then opens the screen through
 * purchase(). It drives the screen by clicks and by delivering CouponSelectActivity results
 * through chooseCoupon(). It reads RedServer's last trade number to see whether an order was
 * placed. settle() is called after activity results and payment replies, before their effects are
 * checked.
 */
package com.aldevia.gaozhonghuaxue.ui;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;
import com.aldevia.gaozhonghuaxue.wxapi.WXPayEntryActivity;
import com.aldevia.redserver.RedServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCoursePurchaseActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The purchase screen as the course list opens it for a chapter of 化学必修一. */
    static VideoCoursePurchaseActivity purchase(String goodsId) throws Exception {
        // Prices are in fen: PRICE 1990 shows as ¥19.90, ORI_PRICE 3990 as ¥39.90, and their
        // difference of 2000 as -¥20.00. GOODS_HX1_C1 is the id the refusal test expects to be
        // already bought.
        Intent intent = new Intent(app(), VideoCoursePurchaseActivity.class)
                .putExtra("COURSE_NAME", "化学必修一")
                .putExtra("COURSE_COVER", "https://media.example/covers/hx1_c2.jpg")
                .putExtra("PRICE", 1990).putExtra("ORI_PRICE", 3990).putExtra("GOODS_ID", goodsId);
        return start(VideoCoursePurchaseActivity.class, intent);
    }

    /**
     * Root of the activity's content, the view that the text() lookups search.
     */
    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Reads the payable price line, which is the value a coupon choice changes.
     */
    private static String price(Activity purchase) {
        return ((TextView) purchase.findViewById(R.id.tv_video_course_purchase_price)).getText().toString();
    }

    /**
     * Answers the selection intent the screen started, as CouponSelectActivity would.
     * SELECTED_COUPON carries the list position picked, and -1 means no coupon, shown as 不使用优惠券.
     * The screen must have started the selection before this is called.
     */
    private static void chooseCoupon(Activity purchase, int position) throws Exception {
        shadowOf(purchase).receiveResult(nextStarted(purchase), Activity.RESULT_OK,
                new Intent().putExtra("SELECTED_COUPON", position));
        settle();
    }

    /** Ticks the agreement box (it has no click listener of its own). */
    static void agree(Activity purchase) {
        // performClick toggles the CheckBox itself, so the assertion also catches a box that
        // started out ticked.
        CheckBox box = purchase.findViewById(R.id.cb_video_course_purchase_agree);
        box.performClick();
        assertTrue(box.isChecked());
    }

    /**
     * Fails unless the newest dialog's content_text reads exactly this message, then returns that
     * dialog so a test can press its confirm or cancel button.
     */
    private static Dialog latestDialogSaying(String content) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(content, ((TextView) dlg.findViewById(R.id.content_text)).getText().toString());
        return dlg;
    }

    @Test
    public void showsThePricesAndAChosenCouponLowersThePrice() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        View content = content(purchase);
        assertNotNull(text(content, "化学必修一"));
        // ¥39.90 is the original price, ¥19.90 the price to pay, and -¥20.00 their difference.
        // 有可用优惠券 says the logged-in account holds a usable coupon.
        assertNotNull(text(content, "¥39.90"));
        assertEquals("¥19.90", price(purchase));
        assertNotNull(text(content, "-¥20.00"));
        assertNotNull(text(content, "有可用优惠券"));

        click(purchase.findViewById(R.id.layout_video_course_purchase_coupons));
        Intent select = shadowOf(purchase).peekNextStartedActivity();
        assertEquals(CouponSelectActivity.class.getName(), select.getComponent().getClassName());
        List<CouponsInfo> coupons = select.getParcelableArrayListExtra("COUPONS");
        assertEquals(1, coupons.size());
        assertEquals("CP1001", coupons.get(0).mCouponId);
        // -1 tells the selection screen that no coupon is chosen yet. After a choice, the same
        // extra carries that position back, as checked below with 0.
        assertEquals(-1, select.getIntExtra("SELECTED_COUPON", 0));

        chooseCoupon(purchase, 0);
        // The coupon takes 5.00 off 19.90, giving 14.90. From here the price is written with the
        // full-width ￥ sign, not the ¥ used before any choice.
        assertEquals("￥14.90", price(purchase));
        assertNotNull(text(content, "-￥5.00"));
        // The arrow is gone now, and the value still stands at the row's end, right of 优惠券.
        ViewGroup row = purchase.findViewById(R.id.layout_video_course_purchase_coupons);
        assertTrue(text(content, "-￥5.00").getLeft() > row.getChildAt(0).getRight());

        click(purchase.findViewById(R.id.layout_video_course_purchase_coupons));
        assertEquals(0, shadowOf(purchase).peekNextStartedActivity().getIntExtra("SELECTED_COUPON", -1));
        // Choosing -1 removes the coupon, so the price returns to 19.90.
        chooseCoupon(purchase, -1);
        assertEquals("￥19.90", price(purchase));
        assertNotNull(text(content, "不使用优惠券"));
    }

    @Test
    public void payingNeedsTheAgreementTicked() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali));
        assertEquals("请先同意服务协议和隐私声明再使用本软件", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion sees the WeChat button's own toast and not the Alipay one
        // still recorded.
        ShadowToast.reset();
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_wechat));
        assertEquals("请先同意服务协议和隐私声明再使用本软件", ShadowToast.getTextOfLatestToast());
        // Neither refused tap may reach the server, so no trade number exists.
        assertNull(RedServer.get().getLastTradeNum());
    }

    @Test
    public void alipayOffersTheCouponThenOrdersWithItAndStaysWhenUnpaid() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        agree(purchase);
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali));
        // While a coupon is unused, paying first asks whether to go without it. Confirming does
        // not order; it opens the coupon selection instead, so no trade exists yet.
        click(latestDialogSaying("您有可用的现金券，确定不使用吗？").findViewById(R.id.confirm_button));
        assertEquals(CouponSelectActivity.class.getName(),
                shadowOf(purchase).peekNextStartedActivity().getComponent().getClassName());
        assertNull(RedServer.get().getLastTradeNum());

        chooseCoupon(purchase, 0);
        // Paying again with the coupon chosen places an order, as the new trade number shows.
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali));
        String trade = RedServer.get().getLastTradeNum();
        assertNotNull(trade);
        // Exactly one msp log entry is expected from this attempt. As nothing pays it, no toast
        // appears, and the screen stays open with its pay button showing.
        assertEquals(1, ShadowLog.getLogsForTag("msp").size());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
        assertTrue(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali).isShown());

        // Paid with the chosen coupon, so it is gone from the next purchase.
        assertTrue(RedServer.get().markPaid(trade));
        assertNotNull(text(content(purchase("GOODS_HX2_C1")), "无可用优惠券"));
    }

    @Test
    public void wechatSendsThePayRequestAndItsSuccessBroadcastFinishes() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        agree(purchase);
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_wechat));
        // Cancel on the coupon prompt means paying without the coupon, so the order is placed
        // right away.
        click(latestDialogSaying("您有可用的现金券，确定不使用吗？").findViewById(R.id.cancel_button));
        assertNotNull(RedServer.get().getLastTradeNum());
        List<String> payLog = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("paylog")) {
            payLog.add(item.msg);
        }
        // The request's argument check passes and its send returns false. Both results are logged,
        // in this order, under the paylog tag.
        assertEquals(List.of("checkArgsRet:true", "sendReqRet:false"), payLog);

        // The WeChat callback activity finishes as soon as it is set up; the test keeps it only to
        // call onResp by hand.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(entry.isFinishing());
        PayResp resp = new PayResp();
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment leaves the purchase screen open.
        entry.onResp(resp);
        settle();
        assertFalse(purchase.isFinishing());

        // The same response reused with ERR_OK finishes the purchase screen with result code 2,
        // the code its opener receives.
        resp.errCode = PayResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        settle();
        assertTrue(purchase.isFinishing());
        assertEquals(2, shadowOf(purchase).getResultCode());
    }

    @Test
    public void alreadyBoughtGoodsAreRefused() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C1");
        agree(purchase);
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali));
        // The coupon prompt comes first even for bought goods. Cancelling it goes on towards the
        // order, where the refusal appears as a second dialog.
        click(latestDialogSaying("您有可用的现金券，确定不使用吗？").findViewById(R.id.cancel_button));

        // Confirming the refusal closes the screen, and the refusal comes before any trade is
        // created.
        click(latestDialogSaying("你已经购买课程，无需重复购买").findViewById(R.id.confirm_button));
        assertTrue(purchase.isFinishing());
        assertNull(RedServer.get().getLastTradeNum());
    }

    @Test
    public void loggedOutItAsksToLogInAndANewAccountHasNoCoupons() throws Exception {
        // Set before the screen opens. The QQ login tapped below is expected to sign in with this
        // openid, an account that holds no coupons.
        System.setProperty("tauth.openid", "QQ-NEW-0002");
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        // A logged-out start asks for login first. Confirming opens the login dialog, and its QQ
        // button logs in while this screen stays open.
        click(latestDialogSaying("请先登录再购买课程！").findViewById(R.id.confirm_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_login_dlg_qq));
        assertNotNull(text(content(purchase), "无可用优惠券"));

        // With no coupons, the row only toasts and starts no selection screen.
        click(purchase.findViewById(R.id.layout_video_course_purchase_coupons));
        assertEquals("没有可用的优惠券", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(purchase).peekNextStartedActivity());

        // The newest dialog is kept to show that the pay tap opens none: with no coupon there is
        // no prompt, and the order goes straight through.
        Dialog before = ShadowDialog.getLatestDialog();
        agree(purchase);
        click(purchase.findViewById(R.id.btn_video_course_purchase_pay_by_ali));
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNotNull(RedServer.get().getLastTradeNum());
    }

    @Test
    public void couponErrorPagesRetryOnTap() throws Exception {
        login();
        // A busy server makes the coupon load fail with the unknown-error page.
        RedServer.get().setBusy(true);
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        View unknown = purchase.findViewById(R.id.tv_loading_unknown_error_msg);
        assertTrue(unknown.isShown());

        RedServer.get().setBusy(false);
        RedServer.get().setReachable(false);
        // The tap target is the message's parent view, the error page itself. With the server
        // unreachable, the retry now shows the network-error page.
        click((View) unknown.getParent());
        View network = purchase.findViewById(R.id.tv_loading_network_error_msg);
        assertTrue(network.isShown());

        RedServer.get().setReachable(true);
        // Once the server is reachable, a tap on the network page reloads the coupons and hides
        // the error.
        click((View) network.getParent());
        assertFalse(network.isShown());
        assertNotNull(text(content(purchase), "有可用优惠券"));
    }
}
