/*
 * Carries one coupon and flattens it to an Android Parcel, so that a list of coupons can travel
 * between activities in an Intent, as CouponSelectActivity reads it. A Parcel holds no field
 * names, so the private Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them. The boolean travels as a single byte, 1 or 0.
 */
package com.aldevia.gaozhonghuaxue.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponsInfo implements Parcelable {
    public static int COUPON_TYPE_CASH;
    public String mCouponId;
    public int mType;
    public String mName;
    public int mAmount; // in cent
    /**
     * Number of valid days counted from reclaimDate, which CouponSelectActivity turns into an end
     * date.
     */
    public int expireDates;
    public String reclaimDate;
    public boolean used;

    public CouponsInfo() {
    }

    private CouponsInfo(Parcel in) {
        mCouponId = in.readString();
        mType = in.readInt();
        mName = in.readString();
        mAmount = in.readInt();
        expireDates = in.readInt();
        reclaimDate = in.readString();
        used = in.readByte() != 0;
    }

    public static final Creator<CouponsInfo> CREATOR = new Creator<CouponsInfo>() {
        @Override
        public CouponsInfo createFromParcel(Parcel in) {
            return new CouponsInfo(in);
        }

        @Override
        public CouponsInfo[] newArray(int size) {
            return new CouponsInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCouponId);
        dest.writeInt(mType);
        dest.writeString(mName);
        dest.writeInt(mAmount);
        dest.writeInt(expireDates);
        dest.writeString(reclaimDate);
        dest.writeByte((byte) (used ? 1 : 0));
    }
}
