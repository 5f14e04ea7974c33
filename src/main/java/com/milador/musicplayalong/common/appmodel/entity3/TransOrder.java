/*
 * Gson fills this read-only object from one entry of an order history response, and
 * TransOrderHistory holds a list of them. Every value, price and date included, stays the string
 * the server sent, with no parsing or formatting here.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

/**
 * One order of the user's transaction history.
 */
public class TransOrder {
    @SerializedName("OrderNo")
    private String orderNumber;
    @SerializedName("Title")
    private String title;
    @SerializedName("Description")
    private String description;
    /**
     * The Cover key carries the URL of the order's image.
     */
    @SerializedName("Cover")
    private String imageUrl;
    @SerializedName("OrderDate")
    private String orderDate;
    @SerializedName("Status")
    private String status;
    @SerializedName("Price")
    private String price;

    public TransOrder() {
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getStatus() {
        return status;
    }

    public String getPrice() {
        return price;
    }

}
