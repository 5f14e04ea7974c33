package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the dealer page: header, city codes, dealer data and a footer in two parts.
 */
public class DealerInfo {
    @SerializedName("Head")
    private String title;
    @SerializedName("CityCodeList")
    private List<DealerCity> cityList;
    @SerializedName("DealerList")
    private DealerDataSet dealerDataSet;
    /**
     * part1 holds "FooterText" and part2 holds "FooterTel". The JSON keys, not the field names,
     * decide which is which.
     */
    @SerializedName("FooterText")
    private String part1OfFooter;
    @SerializedName("FooterTel")
    private String part2OfFooter;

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

    public String getPart1OfFooter() {
        return part1OfFooter;
    }

    public void setPart1OfFooter(String part1OfFooter) {
        this.part1OfFooter = part1OfFooter;
    }

    public String getPart2OfFooter() {
        return part2OfFooter;
    }

    public void setPart2OfFooter(String part2OfFooter) {
        this.part2OfFooter = part2OfFooter;
    }

}
