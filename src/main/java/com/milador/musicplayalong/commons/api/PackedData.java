/*
 * Holds a server reply envelope: a string status code and a payload of type D, bound to the JSON
 * keys "status" and "data" through Gson annotations.
 */
package com.milador.musicplayalong.commons.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PackedData<D> {
    public static final String RESULT_SUCCESS_CODE = "0";
    public static final String RESULT_UNAVAILABLE_TOKENID = "9";
    @SerializedName("status")
    private String status;
    @SerializedName("data")
    private D data;
    /**
     * TextUtils.equals is null-safe, so a null status counts as unsuccessful.
     */
    public boolean isSuccessful() {
        return TextUtils.equals(this.status, RESULT_SUCCESS_CODE);
    }

    /**
     * 回傳TokenId是否有效
     * @return
     */
    public boolean isTokenIdAvailable() {
        // The token counts as valid for any status except "9", including a null status.
        return !(TextUtils.equals(this.status, RESULT_UNAVAILABLE_TOKENID));
    }
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public D getData() {
        return data;
    }

    public void setData(D data) {
        this.data = data;
    }


    /**
     * Turns "|"-separated digits held as a String payload into ints; for example, "3|12|" gives
     * [3, 12]. A payload that is not a String gives an empty array.
     */
    public int[] parseResponseCodeFromData() {
        final int[] accessDenyCodes ;
        if (this.data instanceof String) {
            String accessDenyCodeText = (String)this.data;
            String[] accessDenyTexts = accessDenyCodeText.split("\\|");
            List<Integer> intArrays = new ArrayList<Integer>();
            for (String strIntValue : accessDenyTexts) {
                // Empty pieces, such as those from "a||b" or a leading "|", are skipped; a
                // non-numeric piece makes Integer.valueOf throw NumberFormatException.
                if (strIntValue != null && strIntValue.length() > 0 ) {
                    intArrays.add(Integer.valueOf(strIntValue));
                }
            }
            accessDenyCodes = new int[intArrays.size()];
            int size = intArrays.size();
            for (int idx = 0 ; idx < size ; idx++) {
                accessDenyCodes[idx] = intArrays.get(idx);
            }
        } else {
            accessDenyCodes = new int[0];
        }
        return accessDenyCodes;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PackedData{");
        sb.append("status='").append(status).append('\'');
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }
}
