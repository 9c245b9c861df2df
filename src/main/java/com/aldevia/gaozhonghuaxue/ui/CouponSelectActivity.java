/*
 * Lets the user pick one coupon, or none, from a list handed over by the calling activity, and
 * returns the choice as an activity result. onCreate reads the coupons from the COUPONS parcelable
 * extra and the current choice from SELECTED_COUPON, fills the ListView through CouponListAdapter,
 * and marks that choice. Tapping a row, or checking the do-not-use radio button, puts the list
 * position, or -1 for none, back under SELECTED_COUPON, sets RESULT_OK and finishes at once.
 */
package com.aldevia.gaozhonghuaxue.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.SwipeBackBaseActivity;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CouponSelectActivity extends SwipeBackBaseActivity {
    private List<CouponsInfo> mCouponList;
    private ListView mLvCouponList;
    private CouponListAdapter mCouponListAdapter;
    private RadioButton mRbDonotUseCoupons;
    /**
     * A position in mCouponList, or -1 for no coupon; the incoming and outgoing Intents use the
     * same convention.
     */
    private int mSelectedCoupon = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_select);
        mRbDonotUseCoupons = findViewById(R.id.rb_do_not_use_coupons);
        mLvCouponList = findViewById(R.id.lv_coupon_list);

        // The extra must be present, because the adapter calls size() on this list.
        mCouponList = getIntent().getParcelableArrayListExtra("COUPONS");
        mSelectedCoupon = getIntent().getIntExtra("SELECTED_COUPON", -1);

        mCouponListAdapter = new CouponListAdapter(CouponSelectActivity.this, mCouponList);
        mLvCouponList.setAdapter(mCouponListAdapter);

        // The result is the row position, so the caller has to index into the same list it sent.
        mLvCouponList.setOnItemClickListener((parent, view, position, id) -> {
            mCouponListAdapter.setSelect(position);
            mRbDonotUseCoupons.setChecked(false);
            mSelectedCoupon = position;
            Intent intent = new Intent();
            intent.putExtra("SELECTED_COUPON", mSelectedCoupon);
            setResult(RESULT_OK, intent);
            finish();
        });

        // Reacts only to becoming checked; calls to setChecked(false) elsewhere arrive here with
        // false and fall through, so they never finish the activity.
        mRbDonotUseCoupons.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                mCouponListAdapter.setSelect(-1);
                mSelectedCoupon = -1;
                Intent intent = new Intent();
                intent.putExtra("SELECTED_COUPON", mSelectedCoupon);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Runs after both listeners are attached; unchecking the radio here leaves isChecked
        // false, so restoring an earlier choice does not close the screen.
        if (mSelectedCoupon != -1) {
            mCouponListAdapter.setSelect(mSelectedCoupon);
            mRbDonotUseCoupons.setChecked(false);
        }
    }

    /**
     * Row state lives in the single selectedPosition. getView resets every row field on each call,
     * because ListView recycles rows and a reused view would otherwise show another coupon's
     * values.
     */
    private static class CouponListAdapter extends BaseAdapter {
        private Context mContext;
        private List<CouponsInfo> mCouponList;
        private int selectedPosition = -1;

        CouponListAdapter(Context context, List<CouponsInfo> list) {
            mContext = context;
            mCouponList = list;
        }

        @Override
        public int getCount() {
            return mCouponList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCouponList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Passing -1 clears the check from all rows; notifyDataSetChanged redraws the visible rows
         * so their radio buttons follow the new value.
         */
        void setSelect(int selectedPos) {
            selectedPosition = selectedPos;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponListItemHolder holder = null;
            // Each new row is inflated once and its child views are cached in a holder kept as the
            // view's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                holder = new CouponListItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_list_item, parent, false);
                holder.choiceButton = convertView.findViewById(R.id.rb_coupon_list_item_choice);
                holder.layoutCoupon_1 = convertView.findViewById(R.id.layout_coupon_list_item_1);
                holder.layoutCoupon_2 = convertView.findViewById(R.id.layout_coupon_list_item_2);
                holder.layoutCoupon_3 = convertView.findViewById(R.id.layout_coupon_list_item_3);
                holder.tvCouponName = convertView.findViewById(R.id.tv_coupon_list_item_coupon_name);
                holder.tvAmount = convertView.findViewById(R.id.tv_coupon_list_item_amount);
                holder.tvValidDate = convertView.findViewById(R.id.tv_coupon_list_item_valid_date);
                holder.layoutRemainDays = convertView.findViewById(R.id.layout_coupon_list_item_remain_days);
                holder.tvRemainDays = convertView.findViewById(R.id.tv_coupon_list_item_remain_days);
                convertView.setTag(holder);
            } else {
                holder = (CouponListItemHolder) convertView.getTag();
            }
            holder.choiceButton.setVisibility(View.VISIBLE);
            holder.choiceButton.setChecked(selectedPosition==position);

            // bg
            holder.layoutCoupon_1.setBackgroundResource(R.drawable.coupon_bg_1);
            holder.layoutCoupon_2.setBackgroundResource(R.drawable.coupon_bg_2);
            holder.layoutCoupon_3.setBackgroundResource(R.drawable.coupon_bg_3);
            // coupon name
            holder.tvCouponName.setText(mCouponList.get(position).mName);
            // amount
            if (mCouponList.get(position).mAmount%100 == 0) {
                holder.tvAmount.setText(String.format(Locale.getDefault(), "%d", mCouponList.get(position).mAmount/100));
            } else {
                holder.tvAmount.setText(String.format(Locale.getDefault(), "%.2f", mCouponList.get(position).mAmount*1.0f/100.0f));
            }
            // valid date
            int remainDays = 30;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // remainDays keeps its default of 30 when reclaimDate fails to parse or parses to
            // null.
            try {
                Date validFrom = formatter.parse(mCouponList.get(position).reclaimDate);
                if (validFrom != null) {
                    // each valid day counts as one second short of 24 hours
                    long validToTs = validFrom.getTime()+((long)mCouponList.get(position).expireDates)*(24*60*60*1000-1000);
                    // With expireDates 1 the offset is 86,399,000 ms, landing at 23:59:59 on the
                    // reclaim day, so the end date equals the start date. With 30 the offset is 30
                    // seconds short of 30 days, so the end date is 29 calendar days later, as long
                    // as no clock change falls in between.
                    Date validTo = new Date(validToTs);
                    String validToDateString = formatter.format(validTo);
                    holder.tvValidDate.setText(String.format(Locale.getDefault(), "有效期: %s 至 %s", mCouponList.get(position).reclaimDate, validToDateString));
                    //remain days
                    Date now = new Date();
                    // The remaining milliseconds are divided by a full day and truncated toward
                    // zero: 36 hours left gives 1, an hour past expiry gives 0, and two days past
                    // gives -2.
                    remainDays = (int)((validTo.getTime()-now.getTime())/(24*60*60*1000));
                }
            } catch (ParseException e) {
                // A parse failure is only printed, and the row falls back to showing 30 days left.
                e.printStackTrace();
            }
            holder.tvRemainDays.setText(String.format(Locale.getDefault(), "剩%d天", remainDays));
            holder.layoutRemainDays.setVisibility(View.VISIBLE);
            return convertView;
        }

        /**
         * Kept as the row view's tag; each field's type must match the view class in
         * coupon_list_item, or the assignments in getView fail with a cast error.
         */
        private static class CouponListItemHolder {
            RadioButton choiceButton;
            LinearLayout layoutCoupon_1;
            RelativeLayout layoutCoupon_2;
            LinearLayout layoutCoupon_3;
            TextView tvCouponName;
            TextView tvAmount;
            TextView tvValidDate;
            RelativeLayout layoutRemainDays;
            TextView tvRemainDays;
        }
    }
}
