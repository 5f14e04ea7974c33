/*
 * Ties an instrument to a product with a sort position and an icon, and ORMLite stores it in
 * score_mapping. Gson fills instrumentId and sort from "InsID" and "Sort". The icon and product id
 * have no JSON mapping and exist only as columns. It does not implement Parcelable.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MusicScoreMappingV3.TABLE_NAME)
public class MusicScoreMappingV3 {
    public static final String TABLE_NAME = "score_mapping";

    public static final String FIELD_PRODUCT_ID = "smapping_product_id";
    public static final String FIELD_INSTRU_ID = "smapping_instrument_id";
    public static final String FIELD_INSTRU_ICON = "smapping_icon";
    public static final String FIELD_SORT = "smapping_sort";

    @SerializedName("InsID")
    @DatabaseField(columnName = FIELD_INSTRU_ID)
    private String instrumentId;

    /**
     * The ordering value is kept exactly as given; nothing in this class sorts by it.
     */
    @SerializedName("Sort")
    @DatabaseField(columnName = FIELD_SORT)
    private int sort;

    @DatabaseField(columnName = FIELD_INSTRU_ICON)
    private String instrumentIcon;

    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;

    public String getInstrumentIcon() {
        return instrumentIcon;
    }

    public void setInstrumentIcon(String instrumentIcon) {
        this.instrumentIcon = instrumentIcon;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
