/*
 * Maps one row of a local ORMLite table written through its setters; each row puts one product id
 * on one store's special page at a given position.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Which products the special page of a store shows, in order.
 */
@DatabaseTable(tableName = SpecialProductTable.TABLE_NAME)
public class SpecialProductTable {
    public static final String TABLE_NAME = "special_product";
    public static final String FIELD_ID = "spec_id";
    public static final String FIELD_PRODUCT_ID = "spec_product_id";
    public static final String FIELD_STORE_ID = "spec_store_id";
    public static final String FIELD_ORDER = "spec_order";

    /**
     * The id is generated by the database on insert, so one product may appear on several stores'
     * pages, or twice on one, without a key clash.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    private int id;
    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_STORE_ID)
    private String storeId;
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;

    public SpecialProductTable() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
