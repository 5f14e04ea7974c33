/*
 * Describes one mission read by Gson, keeping the status and dates as server text and converting
 * them on demand. getStatusInt turns the status into an int, giving 0 for anything that cannot be
 * parsed. The three date getters share parseDate, which returns null rather than throwing. The
 * currentRate and currentRate fields hold progress exactly as sent.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A mission of the mission centre. Status 1: not accepted, 2: running, 3: completed, reward to claim, 4: reward claimed.
 */
public class Mission {
    @SerializedName("ID")
    private String missionId;
    @SerializedName("Title")
    private String title;
    @SerializedName("SubTitle")
    private String subTitle;
    @SerializedName("Status")
    private String status;
    @SerializedName("CurrentRate")
    private int currentRate;
    @SerializedName("TotalRate")
    private int totalRate;
    @SerializedName("EndDate")
    private String endDate;
    @SerializedName("CompletedDate")
    private String completedDate;
    @SerializedName("ReceivedDate")
    private String receivedDate;

    public Mission() {
    }

    public String getMissionId() {
        return missionId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getCurrentRate() {
        return currentRate;
    }

    public int getTotalRate() {
        return totalRate;
    }

    /**
     * Example: "3" gives 3, while null, "" or "x" make parseInt throw NumberFormatException and
     * give 0, which matches none of the status codes 1 to 4.
     */
    public int getStatusInt() {
        try {
            return Integer.parseInt(status);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Date getEndDateObject() {
        return parseDate(endDate);
    }

    public Date getCompletedDateObject() {
        return parseDate(completedDate);
    }

    public Date getReceivedDateObject() {
        return parseDate(receivedDate);
    }

    /**
     * Dates come as "yyyy/MM/dd HH:mm:ss"; an empty or malformed date gives null.
     */
    private static Date parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared,
            // since that class is not thread-safe. Locale.US keeps parsing independent of the
            // device locale. No time zone is set, so the text is read in the device's default
            // zone.
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
