/*
 * Wraps one reply of the dealer list. Count is read as its own JSON value, separate from List, so
 * it is not derived from the size of the dealers held in this page.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A page of dealers and the total count.
 */
public class DealerDataSet {
    @SerializedName("Count")
    private int count;
    @SerializedName("List")
    private List<Dealer> dealerList;

    public DealerDataSet() {
    }

    public int getCount() {
        return count;
    }

    public List<Dealer> getDealerList() {
        return dealerList;
    }

}
