/*
 * Shows one category of coupons (valid, used or expired) as a list, or as a category-specific
 * message when there are none. newInstance packs the category code and an ArrayList of parcelable
 * coupons into the fragment arguments. onCreate unpacks them, and onCreateView hands the list to
 * an inner adapter that renders each row's style, amount, validity range and remaining days
 * according to the category. A tap on a row's use button goes through a small listener interface
 * back to the fragment, which broadcasts ACTION_ID_USE_COUPON and finishes the host activity.
 */
package com.aldevia.gaozhonghuaxue.ui.about_me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevia.gaozhonghuaxue.AppConstants;
import com.aldevia.gaozhonghuaxue.R;
import com.aldevia.gaozhonghuaxue.model.CouponsInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CouponsFragment extends Fragment {

    // 优惠券类型
    static final int COUPON_TYPE_VALID = 0; // 有效
    static final int COUPON_TYPE_USED = 1; // 已使用
    static final int COUPON_TYPE_EXPIRED = 2; // 已过期

    private static final String ARG_PARAM_TYPE = "type";
    private static final String ARG_PARAM_COUPON_LIST = "coupon_list";

    /**
     * Holds one of the three COUPON_TYPE codes; it decides the empty message, the row backgrounds,
     * and whether rows show a use button and remaining days.
     */
    private int mCouponType;
    private List<CouponsInfo> mCouponList;

    private TextView mTvNoCouponsPrompt;
    private ListView mLvCouponList;
    private CouponListAdapter mCouponListAdapter;

    public CouponsFragment() {
        // Required empty public constructor
    }

    /**
     * Create the fragment through this method: the arguments it sets are what onCreate reads, and
     * they are restored with the fragment when the system re-creates it. The list passed in must
     * be an ArrayList, or the cast throws ClassCastException.
     */
    public static CouponsFragment newInstance(int type, List<CouponsInfo> couponList) {
        CouponsFragment fragment = new CouponsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM_TYPE, type);
        args.putParcelableArrayList(ARG_PARAM_COUPON_LIST, (ArrayList<? extends Parcelable>) couponList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCouponType = getArguments().getInt(ARG_PARAM_TYPE);
            mCouponList = getArguments().getParcelableArrayList(ARG_PARAM_COUPON_LIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_coupons, container, false);

        mTvNoCouponsPrompt = layout.findViewById(R.id.tv_no_coupons_prompt);

        mLvCouponList = layout.findViewById(R.id.lv_coupon_list);
        mCouponListAdapter = new CouponListAdapter(getContext(), mCouponList,
                position -> {
                    // Use button click
                    if (getActivity() != null) {
                        // The position handed to the callback is not used and no coupon data goes
                        // into the intent, so every use button sends the same broadcast and then
                        // closes the activity.
                        Intent intent = new Intent();
                        intent.setAction(AppConstants.ACTION_ID_USE_COUPON);
                        getActivity().sendBroadcast(intent);
                        getActivity().finish();
                    }
                });
        mLvCouponList.setAdapter(mCouponListAdapter);

        // Exactly one of the prompt and the list is visible; an empty list shows the message
        // matching the current category.
        if (mCouponList.isEmpty()) {
            if (mCouponType == COUPON_TYPE_VALID) {
                mTvNoCouponsPrompt.setText("暂无可用的优惠券");
            } else if (mCouponType == COUPON_TYPE_USED) {
                mTvNoCouponsPrompt.setText("暂无已使用的优惠券");
            } else if (mCouponType == COUPON_TYPE_EXPIRED) {
                mTvNoCouponsPrompt.setText("暂无已过期的优惠券");
            }
            mTvNoCouponsPrompt.setVisibility(View.VISIBLE);
            mLvCouponList.setVisibility(View.GONE);
        } else {
            mTvNoCouponsPrompt.setVisibility(View.GONE);
            mLvCouponList.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * 已领取的优惠券列表 Adapter
     */
    private class CouponListAdapter extends BaseAdapter {

        private Context mContext;
        /**
         * This is the same list reference the fragment checked for emptiness, so getCount agrees
         * with the empty-prompt decision.
         */
        private List<CouponsInfo> mCouponList;

        private CouponListItemBtnClickListener mOnBtnClickListener;

        CouponListAdapter(Context context, List<CouponsInfo> couponList,
                          CouponListItemBtnClickListener btnClickListener) {
            mContext = context;
            mCouponList = couponList;
            mOnBtnClickListener = btnClickListener;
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

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponListItemHolder holder;
            // A new row is inflated and its child views are looked up once into a holder stored as
            // the view's tag; a recycled convertView brings its holder back through that tag.
            if (convertView == null) {
                holder = new CouponListItemHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.coupon_list_item,
                        parent, false);

                holder.layoutCoupon_1 = convertView.findViewById(R.id.layout_coupon_list_item_1);
                holder.layoutCoupon_2 = convertView.findViewById(R.id.layout_coupon_list_item_2);
                holder.layoutCoupon_3 = convertView.findViewById(R.id.layout_coupon_list_item_3);
                holder.tvCouponName = convertView.findViewById(R.id.tv_coupon_list_item_coupon_name);
                holder.tvAmount = convertView.findViewById(R.id.tv_coupon_list_item_amount);
                holder.tvValidDate = convertView.findViewById(R.id.tv_coupon_list_item_valid_date);
                holder.layoutRemainDays = convertView.findViewById(R.id.layout_coupon_list_item_remain_days);
                holder.tvRemainDays = convertView.findViewById(R.id.tv_coupon_list_item_remain_days);
                holder.btnUse = convertView.findViewById(R.id.btn_coupon_list_item_use);

                convertView.setTag(holder);
            } else {
                holder = (CouponListItemHolder) convertView.getTag();
            }

            // The position is stored on the button, so the click handler reads the position of the
            // item the row currently shows even after the view is recycled.
            holder.btnUse.setTag(position);

            // The category is fixed for the whole fragment, so every row gets the same style:
            // valid coupons get the active backgrounds and a visible use button, and the other
            // categories get the disabled backgrounds with the button removed.
            if (mCouponType == COUPON_TYPE_VALID) {
                holder.layoutCoupon_1.setBackgroundResource(R.drawable.coupon_bg_1);
                holder.layoutCoupon_2.setBackgroundResource(R.drawable.coupon_bg_2);
                holder.layoutCoupon_3.setBackgroundResource(R.drawable.coupon_bg_3);
                holder.btnUse.setVisibility(View.VISIBLE);
            } else {
                holder.layoutCoupon_1.setBackgroundResource(R.drawable.coupon_disabled_bg_1);
                holder.layoutCoupon_2.setBackgroundResource(R.drawable.coupon_disabled_bg_2);
                holder.layoutCoupon_3.setBackgroundResource(R.drawable.coupon_disabled_bg_3);
                holder.btnUse.setVisibility(View.GONE);
            }

            holder.tvCouponName.setText(mCouponList.get(position).mName);

            // mAmount counts hundredths of a unit: 500 prints as 5 because whole amounts drop the
            // decimals, and 1250 prints as 12.50.
            if (mCouponList.get(position).mAmount % 100 == 0) {
                holder.tvAmount.setText(String.format(Locale.getDefault(), "%d",
                        mCouponList.get(position).mAmount / 100));
            } else {
                holder.tvAmount.setText(String.format(Locale.getDefault(), "%.2f",
                        mCouponList.get(position).mAmount * 1.0f / 100));
            }

            // reclaimDate must be a yyyy-MM-dd string; it parses to midnight at the start of that
            // day in the default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            int remainDays = 30; // 日期解析失败时的默认剩余天数
            try {
                Date fromDate = sdf.parse(mCouponList.get(position).reclaimDate);
                if (fromDate != null) {
                    int expireDays = mCouponList.get(position).expireDates;
                    long fromSeconds = fromDate.getTime();
                    // Each validity day is counted one second short, so the end lands just before
                    // a midnight. With expireDates 1 the end is 23:59:59 on the reclaim day and
                    // formats as that same date; with 30 it is 23:59:30 on the 29th day after. The
                    // long literal keeps the product from overflowing int.
                    long toSeconds = expireDays * (24 * 60 * 60 * 1000L - 1000L) + fromSeconds; // 每天按少 1s 计算结束时间
                    Date toDate = new Date(toSeconds);
                    String toDateStr = sdf.format(toDate);
                    holder.tvValidDate.setText(String.format(Locale.getDefault(), "有效期: %s 至 %s",
                            mCouponList.get(position).reclaimDate, toDateStr));

                    Date currentDate = new Date();
                    // Counts whole days left, truncated toward zero: 36 hours left gives 1, and an
                    // end already passed gives 0 or a negative number.
                    remainDays = (int) ((toDate.getTime() - currentDate.getTime()) / (24 * 60 * 60 * 1000L));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (mCouponType == COUPON_TYPE_VALID) {
                holder.tvRemainDays.setText(String.format(Locale.getDefault(), "剩%d天", remainDays));
                holder.layoutRemainDays.setVisibility(View.VISIBLE);
            } else {
                holder.layoutRemainDays.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, and the null check covers an adapter built
            // without a callback.
            holder.btnUse.setOnClickListener(v -> {
                if (mOnBtnClickListener != null) {
                    mOnBtnClickListener.onUseButtonClick((int) v.getTag());
                }
            });

            return convertView;
        }

        private class CouponListItemHolder {
            LinearLayout layoutCoupon_1;
            RelativeLayout layoutCoupon_2;
            LinearLayout layoutCoupon_3;
            TextView tvCouponName;
            TextView tvAmount;
            TextView tvValidDate;
            RelativeLayout layoutRemainDays;
            TextView tvRemainDays;
            Button btnUse;
        }
    }

    /**
     * Lets the adapter report a use-button tap by position without knowing what using a coupon
     * does; onCreateView supplies the implementation.
     */
    interface CouponListItemBtnClickListener {
        void onUseButtonClick(int position);
    }
}
