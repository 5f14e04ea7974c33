/*
 * Holds one subscription offer as read from the server: its number, title, tag, and the current
 * and previous price labels.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

public class UserSubscription {

    private String dealerId;

    @SerializedName("SubNo")
    private String subscriptionNum;
    @SerializedName("Title")
    private String title;
    @SerializedName("Tag")
    private String tag;
    /**
     * Prices are kept as label strings, old and current, so nothing in this class does arithmetic
     * on them or checks that both are present.
     */
    @SerializedName("PriceLabel_Old")
    private String priceLabelOld;
    @SerializedName("PriceLabel")
    private String priceLabel;

    public String getDealerId() {
        return dealerId;
    }

    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    public String getSubscriptionNum() {
        return subscriptionNum;
    }

    public void setSubscriptionNum(String subscriptionNum) {
        this.subscriptionNum = subscriptionNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getPriceLabelOld() {
        return priceLabelOld;
    }

    public void setPriceLabelOld(String priceLabelOld) {
        this.priceLabelOld = priceLabelOld;
    }

    public String getPriceLabel() {
        return priceLabel;
    }

    public void setPriceLabel(String priceLabel) {
        this.priceLabel = priceLabel;
    }
}
