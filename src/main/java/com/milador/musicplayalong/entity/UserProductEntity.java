/*
 * Maps a row of the user_product_entity table through ORMLite: an owned product's id, user id,
 * type, purchase time, detail JSON and creation time. The FIELD_ constants name the columns for
 * queries.
 */
package com.milador.musicplayalong.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product a user owns, with its purchase date and its detail as JSON.
 */
@DatabaseTable(tableName = UserProductEntity.TABLE_NAME)
public class UserProductEntity {
    public static final String TABLE_NAME = "user_product_entity";
    public static final String FIELD_PRODUCT_ID = "product_id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    /**
     * The constant named for the buy date maps to the column buy_time, so queries should use the
     * constant rather than spelling the name.
     */
    public static final String FIELD_BUY_DATE = "buy_time";
    public static final String FIELD_DETAIL = "detail";
    public static final String FIELD_CREATE_TIME = "create_time";

    /**
     * The product id alone is the primary key, so there is at most one row per product id,
     * whatever the user id.
     */
    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_USER_ID)
    private String userId;
    @DatabaseField(columnName = FIELD_PRODUCT_TYPE)
    private String productType;
    /**
     * The purchase time is kept as a string in whatever format the caller writes.
     */
    @DatabaseField(columnName = FIELD_BUY_DATE)
    private String buyDate;
    /**
     * LONG_STRING stores the JSON as a text column without the default string width.
     */
    @DatabaseField(columnName = FIELD_DETAIL, dataType = DataType.LONG_STRING)
    private String detail;
    @DatabaseField(columnName = FIELD_CREATE_TIME)
    private String createTime;

    /**
     * ORMLite needs the no-argument constructor to build the objects it reads.
     */
    public UserProductEntity() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getBuyDate() {
        return buyDate;
    }

    public void setBuyDate(String buyDate) {
        this.buyDate = buyDate;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

}
