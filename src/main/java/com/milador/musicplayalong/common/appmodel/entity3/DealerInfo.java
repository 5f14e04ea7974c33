/*
 * Holds the dealer page data that Gson reads from JSON: a heading, the list of cities, the dealer
 * data and footer text. The Java field names differ from the JSON keys, so the @SerializedName
 * values are what must match the server.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DealerInfo {
    /**
     * The "Head" key is mapped onto title.
     */
    @SerializedName("Head")
    private String title;
    @SerializedName("CityCodeList")
    private List<DealerCity> cityList;
    /**
     * "DealerList" maps to a single DealerDataSet object, not to a Java list.
     */
    @SerializedName("DealerList")
    private DealerDataSet dealerDataSet;
    @SerializedName("FooterText")
    private String footerText;
    /**
     * The footer phone is held as a string, so any formatting in the value is kept.
     */
    @SerializedName("FooterTel")
    private String footerTel;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DealerCity> getCityList() {
        return cityList;
    }

    public void setCityList(List<DealerCity> cityList) {
        this.cityList = cityList;
    }

    public DealerDataSet getDealerDataSet() {
        return dealerDataSet;
    }

    public void setDealerDataSet(DealerDataSet dealerDataSet) {
        this.dealerDataSet = dealerDataSet;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public String getFooterTel() {
        return footerTel;
    }

    public void setFooterTel(String footerTel) {
        this.footerTel = footerTel;
    }

}
