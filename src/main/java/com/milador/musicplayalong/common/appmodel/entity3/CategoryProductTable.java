/*
 * ORMLite table linking store categories to products. Each row names a product, the category and
 * store it belongs to, and its place in the list. The column-name constants are public so queries
 * can refer to them.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Which products a store category lists, in order.
 */
@DatabaseTable(tableName = CategoryProductTable.TABLE_NAME)
public class CategoryProductTable {
    public static final String TABLE_NAME = "category_product";
    public static final String FIELD_ID = "cate_id";
    public static final String FIELD_PRODUCT_ID = "cate_prod_id";
    public static final String FIELD_CATEGORY_ID = "category_id";
    public static final String FIELD_STORE_ID = "store_id";
    public static final String FIELD_ORDER = "array_order";

    /**
     * The database generates the row ID on insert, which is why there is no setter for it.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    private int id;
    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_CATEGORY_ID)
    private String categoryId;
    @DatabaseField(columnName = FIELD_STORE_ID)
    private String storeId;
    /**
     * The column is named array_order rather than order, because ORDER is an SQL keyword.
     */
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;

    public CategoryProductTable() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
