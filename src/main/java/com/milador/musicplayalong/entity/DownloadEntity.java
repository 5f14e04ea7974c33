/*
 * Maps a row of the download_entity table through ORMLite annotations. The FIELD_ constants name
 * the columns for queries. The product detail is stored as one JSON string, and the times and
 * album id are plain strings.
 */
package com.milador.musicplayalong.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A downloaded or downloading product of a user, with the product's detail as JSON; a single of a package carries the package as album id.
 */
@DatabaseTable(tableName = DownloadEntity.TABLE_NAME)
public class DownloadEntity {
    /**
     * Public constants let queries name columns without repeating literals.
     */
    public static final String TABLE_NAME = "download_entity";
    public static final String FIELD_PRODUCT_ID = "product_id";
    public static final String FIELD_USER_ID = "user_id";
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_ALBUM_ID = "album_id";
    public static final String FIELD_DETAIL = "detail";
    public static final String FIELD_CREATE_TIME = "create_time";
    public static final String FIELD_UPDATE_TIME = "update_time";

    /**
     * The product id alone is the primary key, so the table holds at most one row per product id,
     * whatever the user id.
     */
    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_USER_ID)
    private String userId;
    @DatabaseField(columnName = FIELD_PRODUCT_TYPE)
    private String productType;
    /**
     * Stored as an int, so a row saved without a status reads back as 0.
     */
    @DatabaseField(columnName = FIELD_STATUS)
    private int status;
    /**
     * For a single inside a package this holds the package's id.
     */
    @DatabaseField(columnName = FIELD_ALBUM_ID)
    private String albumId;
    /**
     * LONG_STRING stores the JSON as a text column without the default string width.
     */
    @DatabaseField(columnName = FIELD_DETAIL, dataType = DataType.LONG_STRING)
    private String detail;
    /**
     * Times are strings in whatever format the caller writes, and ORMLite does not parse them.
     */
    @DatabaseField(columnName = FIELD_CREATE_TIME)
    private String createTime;
    @DatabaseField(columnName = FIELD_UPDATE_TIME)
    private String updateTime;

    /**
     * ORMLite needs the no-argument constructor to build the objects it reads.
     */
    public DownloadEntity() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * userId, createTime and updateTime have only setters here; they are read back through queries
     * on their columns.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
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

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

}
