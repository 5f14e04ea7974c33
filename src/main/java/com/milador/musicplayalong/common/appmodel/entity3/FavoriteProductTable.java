/*
 * Stores one row per favourited product through ORMLite, pairing the product id with the date it
 * was favourited.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FavoriteProductTable.TABLE_NAME)
public class FavoriteProductTable {
    public static final String TABLE_NAME = "favored_product";
    public static final String FIELD_PRODUCT_ID = "favo_product_id";
    public static final String FIELD_FAVORED_DATE = "favo_favored_date";

    /**
     * The product id is the primary key, so a product can have at most one favourite row.
     */
    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    /**
     * The date is kept as a string, so its format is whatever the caller writes.
     */
    @DatabaseField(columnName = FIELD_FAVORED_DATE)
    private String favoriteDate;

    /**
     * ORMLite needs this no-argument constructor to build rows it reads.
     */
    public FavoriteProductTable() {
        super();
    }

    public String getFavoriteDate() {
        return favoriteDate;
    }

    public void setFavoriteDate(String favoriteDate) {
        this.favoriteDate = favoriteDate;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
