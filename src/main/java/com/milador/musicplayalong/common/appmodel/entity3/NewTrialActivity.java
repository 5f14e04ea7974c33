/*
 * Holds a subscription status string and an expiry date, read from the JSON keys "IsSubscribe" and
 * "ExpireDate", and turns that date into the number of whole days left.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.common.util.GartetorUtils;
import com.google.gson.annotations.SerializedName;

public class NewTrialActivity {

    @SerializedName("IsSubscribe")
    private String userSubscribed;

    @SerializedName("ExpireDate")
    private String expireDate;

    public String getUserSubscribed() {
        return userSubscribed;
    }

    public void setUserSubscribed(String userSubscribed) {
        this.userSubscribed = userSubscribed;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * Returns 0 when the date is empty, when context is null, when the date converts to 0, or when
     * the expiry has already passed. Otherwise it rounds the remaining time up to whole days: 1 ms
     * left gives 1, and 7.5 days gives 8, which is lowered to 7. A result of 9 is also lowered to
     * 7; 10 or more is returned unchanged.
     */
    public int getRelativeExpireDays(Context context) {

        long expireTime = 0;
        long now = System.currentTimeMillis();

        if (!TextUtils.isEmpty(getExpireDate()) && context != null) {
            expireTime = GartetorUtils.dateConvertToDateTimeLong(context, getExpireDate());
        }

        if (expireTime != 0 && context != null) {

            long diffTime = expireTime - now;
            if(diffTime <= 0) {
                return 0;
            }
            // One day is 86,400,000 ms. Dividing as doubles keeps the fraction, so ceil can round
            // up partial days.
            int diffDays = (int) Math.ceil((double) diffTime / (double) (24 * 60 * 60 * 1000));
            if (diffDays == 8) {
                diffDays = 7;
            }
            if(diffDays == 9) {
                diffDays = 7;
            }
            return diffDays;
        } else {
            return 0;
        }
    }
}
