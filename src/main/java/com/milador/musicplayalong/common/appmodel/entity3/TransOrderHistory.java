/*
 * Gson fills both fields from the TotalCount and List keys; totalCount can be larger than
 * orderList's size, and orderList stays null when the List key is absent.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A page of the user's orders and their total count.
 */
public class TransOrderHistory {
    @SerializedName("TotalCount")
    private int totalCount;
    @SerializedName("List")
    private List<TransOrder> orderList;

    public TransOrderHistory() {
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<TransOrder> getOrderList() {
        return orderList;
    }

}
