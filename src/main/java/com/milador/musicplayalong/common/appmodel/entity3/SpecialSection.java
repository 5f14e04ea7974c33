/*
 * Describes one storefront section as received from the server and cached locally. Gson fills it
 * by the serialized names, and ORMLite stores only the fields that carry a column annotation. The
 * cover banner and both product lists have no column, so a section loaded from the database comes
 * back with them null, and they must be filled again from a fresh response.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = SpecialSection.TABLE_NAME)
public class SpecialSection {

    public static final String TABLE_NAME = "special_sections";

    public static final String FIELD_SECTION_ID = "ss_id";
    public static final String FIELD_SECTION_NAME = "ss_name";
    public static final String FIELD_MORE_PRODUCTS = "ss_more_product";
    public static final String FIELD_PRODUCT_TOTAL = "ss_product_total";
    /**
     * Column names are kept as public constants so the annotations and any query refer to the same
     * string.
     */
    public static final String FIELD_ORDER = "ss_order";

    @SerializedName("OperateNo")
    @DatabaseField(columnName = FIELD_SECTION_ID)
    private String sectionNo;

    @SerializedName("Name")
    @DatabaseField(columnName = FIELD_SECTION_NAME)
    private String sectionName;
    @SerializedName("Cover")
    private SpecialBanner sectionBanner;
    @SerializedName("Products")
    private List<ProductV3> productList;
    @SerializedName("Products_Text")
    private List<ProductV3> textProductList;
    @SerializedName("IsMore")
    @DatabaseField(columnName = FIELD_MORE_PRODUCTS)
    private String moreProduct;

    /**
     * An int, so a missing Count key leaves 0 rather than null.
     */
    @SerializedName("Count")
    @DatabaseField(columnName = FIELD_PRODUCT_TOTAL)
    private int productTotalCount;

    /**
     * The only persisted field with no server key alias. Its value comes from setOrder and is
     * stored in the ss_order column, so sorting by that column restores the sequence that was set.
     */
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public List<ProductV3> getProductList() {
        return productList;
    }

    public void setProductList(List<ProductV3> productList) {
        this.productList = productList;
    }

    public String getSectionNo() {
        return sectionNo;
    }

    public void setSectionNo(String sectionNo) {
        this.sectionNo = sectionNo;
    }

    public int getProductTotalCount() {
        return productTotalCount;
    }

    public void setProductTotalCount(int productTotalCount) {
        this.productTotalCount = productTotalCount;
    }

    public SpecialBanner getSectionBanner() {
        return sectionBanner;
    }

    public void setSectionBanner(SpecialBanner sectionBanner) {
        this.sectionBanner = sectionBanner;
    }

    public List<ProductV3> getTextProductList() {
        return textProductList;
    }

    public void setTextProductList(List<ProductV3> textProductList) {
        this.textProductList = textProductList;
    }

    public String getMoreProduct() {
        return moreProduct;
    }

    /**
     * Only the exact string "1" counts as true; null, "0" or "true" all give false.
     * TextUtils.equals keeps a null flag from throwing.
     */
    public boolean isMoreProduct() {
        return TextUtils.equals(getMoreProduct(), "1");
    }

    public void setMoreProduct(String isMore) {
        this.moreProduct = isMore;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
