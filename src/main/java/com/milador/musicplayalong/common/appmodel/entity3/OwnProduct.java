/*
 * Describes a product the user owns, as a holder of string fields with getters and setters plus
 * two type checks. The field names start with capitals and have no SerializedName, so under Gson's
 * default naming they match JSON keys spelled the same way. ProductType chooses between a single
 * item ("1") and a package ("2"). ids and ProductIDs are separate fields, and nothing here builds
 * one from the other.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;

import java.util.List;

public class OwnProduct {
    public static final String TYPE_SINGLE = "1";
    public static final String TYPE_PACKAGE = "2";

    /**
     * Dates and flags such as BuyDate, IsOwn and IsSubscribe are kept as raw strings; this class
     * parses none of them.
     */
    private String BuyDate;
    private String ProductID;
    private String ProductType;
    private String ProductIDs;
    /**
     * Its name is lower-case, unlike the other fields, so under default naming it would map to a
     * JSON key "ids".
     */
    private List<String> ids;
    private String IsOwn;
    private String Cover;
    private String ShareUrl;
    private String PubDate;
    private String Title;
    private String SubTitle;
    private String IsSubscribe;
    private String ExpireDate;
    private String PriceLabel;

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public String getBuyDate() {
        return BuyDate;
    }

    public void setBuyDate(String buyDate) {
        BuyDate = buyDate;
    }

    public String getProductID() {
        return ProductID;
    }

    public void setProductID(String productID) {
        ProductID = productID;
    }

    public String getProductType() {
        return ProductType;
    }

    public void setProductType(String productType) {
        ProductType = productType;
    }

    public String getProductIDs() {
        return ProductIDs;
    }

    public void setProductIDs(String productIDs) {
        ProductIDs = productIDs;
    }

    public String getIsOwn() {
        return IsOwn;
    }

    public void setIsOwn(String isOwn) {
        IsOwn = isOwn;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public String getShareUrl() {
        return ShareUrl;
    }

    public void setShareUrl(String shareUrl) {
        ShareUrl = shareUrl;
    }

    public String getPubDate() {
        return PubDate;
    }

    public void setPubDate(String pubDate) {
        PubDate = pubDate;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSubTitle() {
        return SubTitle;
    }

    public void setSubTitle(String subTitle) {
        SubTitle = subTitle;
    }

    public String getIsSubscribe() {
        return IsSubscribe;
    }

    public void setIsSubscribe(String isSubscribe) {
        IsSubscribe = isSubscribe;
    }

    public String getExpireDate() {
        return ExpireDate;
    }

    public void setExpireDate(String expireDate) {
        ExpireDate = expireDate;
    }

    public String getPriceLabel() {
        return PriceLabel;
    }

    public void setPriceLabel(String priceLabel) {
        PriceLabel = priceLabel;
    }


    /**
     * TextUtils.equals returns false when only one side is null, so a missing type gives false
     * here and in isPackage. A type other than "1" or "2" makes both checks false.
     */
    public boolean isSingle() {
        String type = getProductType();
        return TextUtils.equals(type, TYPE_SINGLE);
    }

    public boolean isPackage() {
        String type = getProductType();
        return TextUtils.equals(type, TYPE_PACKAGE);
    }
}
