/*
 * Holds a store response split into two Gson-mapped lists: entries under the Package key go to
 * packages, those under Product go to singles, and a missing key leaves its list null.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StoreProducts {

    @SerializedName("Package")
    private List<ProductV3> packages;

    @SerializedName("Product")
    private List<ProductV3> singles;

    public List<ProductV3> getPackages() {
        return packages;
    }

    public void setPackages(List<ProductV3> packages) {
        this.packages = packages;
    }

    public List<ProductV3> getSingles() {
        return singles;
    }

    public void setSingles(List<ProductV3> singles) {
        this.singles = singles;
    }
}
