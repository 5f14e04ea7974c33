/*
 * Holds the content of a special page read from JSON: banners under "Banner", sections under
 * "Operate" and one NewTrialActivity under "NewTrial". Two ProductV3 lists under "Package" and
 * "Product" are still mapped but marked deprecated. Every member is a plain field with a getter
 * and setter, and nothing is created here, so absent keys stay null.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedSpecial {

    @SerializedName("Banner")
    private List<SpecialBanner> bannders;
    @SerializedName("Operate")
    private List<SpecialSection> sectionList;
    @SerializedName("NewTrial")
    private NewTrialActivity newTrialActivity;

    @SerializedName("Package")
    @Deprecated
    private List<ProductV3> packageds;
    @SerializedName("Product")
    @Deprecated
    private List<ProductV3> singles;

    public List<SpecialBanner> getBannders() {
        return bannders;
    }

    public void setBannders(List<SpecialBanner> bannders) {
        this.bannders = bannders;
    }

    public List<SpecialSection> getSectionList() {
        return sectionList;
    }

    public void setSectionList(List<SpecialSection> sectionList) {
        this.sectionList = sectionList;
    }

    public NewTrialActivity getNewTrialActivity() {
        return newTrialActivity;
    }

    public void setNewTrialActivity(NewTrialActivity newTrialActivity) {
        this.newTrialActivity = newTrialActivity;
    }

    public List<ProductV3> getPackageds() {
        return packageds;
    }

    public void setPackageds(List<ProductV3> packageds) {
        this.packageds = packageds;
    }

    public List<ProductV3> getSingles() {
        return singles;
    }

    public void setSingles(List<ProductV3> singles) {
        this.singles = singles;
    }
}
