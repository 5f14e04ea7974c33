/*
 * Maps one row of a local ORMLite table of owned products, keyed by product id so each product is
 * stored at most once.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product the user owns, with its purchase date (yyyy/MM/dd HH:mm:ss).
 */
@DatabaseTable(tableName = UserProductTable.TABLE_NAME)
public class UserProductTable {
    public static final String TABLE_NAME = "user_product";
    public static final String FIELD_PRODUCT_ID = "usr_product_id";
    public static final String FIELD_PURCHASE_DATE = "usr_purchase_date";

    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    /**
     * The date is a plain String column, so ORMLite saves it and reads it back unchanged, with no
     * date conversion.
     */
    @DatabaseField(columnName = FIELD_PURCHASE_DATE)
    private String purchaseDate;

    public UserProductTable() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
