/*
 * Tests the coupon picker: the purchase screen hands its coupons over in a parcelled intent, the
 * picker shows each coupon's name, amount, validity and days left and marks the incoming choice,
 * and it answers with the tapped index, or -1 for no coupon, which the purchase screen turns into
 * a new price.
 */
package com.aldevia.gaozhonghuaxue.ui;

import static com.aldevia.gaozhonghuaxue.Harness.*;
import static com.aldevia.gaozhonghuaxue.ui.VideoCoursePurchaseActivityTest.purchase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CouponSelectActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The intent as another process receives it: written to a Parcel and read back. */
    private static Intent parcelled(Intent intent) {
        // Rewinding to position 0 is needed before reading, because writing leaves the position at
        // the end of the data.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    private static boolean marked(ListView list, int row) {
        // row is a child index among the rows laid out on screen, not an adapter position, so it
        // must be a visible row.
        return ((RadioButton) list.getChildAt(row).findViewById(R.id.rb_coupon_list_item_choice)).isChecked();
    }

    @Test
    public void listsTheValidCouponAndATapPicksIt() throws Exception {
        login();
        VideoCoursePurchaseActivity purchase = purchase("GOODS_HX1_C2");
        click(purchase.findViewById(R.id.layout_video_course_purchase_coupons));
        // Parcelling the started intent checks that the coupon list survives the trip as the
        // picker would receive it.
        Intent intent = parcelled(nextStarted(purchase));

        List<CouponsInfo> coupons = intent.getParcelableArrayListExtra("COUPONS");
        CouponsInfo coupon = coupons.get(0);
        // The coupon's reclaim date is two days before today and its validity 30 days, so the
        // joined fields end with that date and false for used.
        LocalDate from = LocalDate.now().minusDays(2);
        assertEquals("CP1001 0 新人立减券 500 30 " + from + " false", coupon.mCouponId + " " + coupon.mType
                + " " + coupon.mName + " " + coupon.mAmount + " " + coupon.expireDates + " "
                + coupon.reclaimDate + " " + coupon.used);

        CouponSelectActivity select = start(CouponSelectActivity.class, intent);
        ListView list = select.findViewById(R.id.lv_coupon_list);
        View row = list.getChildAt(0);
        assertNotNull(text(row, "新人立减券"));
        // Amounts are shown divided by 100: 500 reads as 5 here and 1250 as 12.50 in the other
        // test.
        assertNotNull(text(row, "5"));
        // The range ends 29 days after the reclaim date, so a 30-day coupon counts its first day
        // as day one.
        assertNotNull(text(row, "有效期: " + from + " 至 " + from.plusDays(29)));
        // Days left run from now to 30 seconds before the 30th day's end, truncated; two days in
        // that is 28 days less the time of day and 30 seconds, so toDays gives 27.
        long left = Duration.between(LocalDateTime.now(), from.plusDays(30).atStartOfDay().minusSeconds(30)).toDays();
        assertNotNull(text(row, "剩" + left + "天"));
        assertFalse(marked(list, 0));

        // A tap on row 0 finishes the picker with RESULT_OK and index 0, the coupon's position in
        // the list it was given.
        shadowOf(list).performItemClick(0);
        settle();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(0, result.getIntExtra("SELECTED_COUPON", -1));

        // Handing the result back to the purchase screen applies the coupon, and the price shown
        // becomes ￥14.90.
        shadowOf(purchase).receiveResult(intent, shadowOf(select).getResultCode(), result);
        settle();
        assertNotNull(text(VideoCoursePurchaseActivityTest.content(purchase), "￥14.90"));
    }

    @Test
    public void theIncomingChoiceIsMarkedAndNoCouponAnswersMinusOne() throws Exception {
        // Two coupons of 500 and 1250, both reclaimed today and valid for 30 days, with index 0
        // passed in as the current choice.
        ArrayList<CouponsInfo> coupons = new ArrayList<>();
        for (int amount : new int[] {500, 1250}) {
            CouponsInfo coupon = new CouponsInfo();
            coupon.mCouponId = "C" + amount;
            coupon.mName = "券" + amount;
            coupon.mAmount = amount;
            coupon.expireDates = 30;
            coupon.reclaimDate = LocalDate.now().toString();
            coupons.add(coupon);
        }
        Intent intent = new Intent(app(), CouponSelectActivity.class)
                .putParcelableArrayListExtra("COUPONS", coupons).putExtra("SELECTED_COUPON", 0);

        CouponSelectActivity select = start(CouponSelectActivity.class, intent);
        ListView list = select.findViewById(R.id.lv_coupon_list);
        // The incoming index marks row 0's radio button and leaves row 1 unmarked.
        assertTrue(marked(list, 0));
        assertFalse(marked(list, 1));
        assertNotNull(text(list.getChildAt(1), "12.50"));
        shadowOf(list).performItemClick(1);
        settle();
        assertEquals(1, shadowOf(select).getResultIntent().getIntExtra("SELECTED_COUPON", -1));

        // A fresh picker from the same intent: the do-not-use option answers -1, read with a
        // default of 0 so a missing extra would fail the check.
        select = start(CouponSelectActivity.class, intent);
        select.findViewById(R.id.rb_do_not_use_coupons).performClick();
        settle();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(-1, shadowOf(select).getResultIntent().getIntExtra("SELECTED_COUPON", 0));
    }
}
