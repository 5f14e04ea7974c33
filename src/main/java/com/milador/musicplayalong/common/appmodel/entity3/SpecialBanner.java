/*
 * Serves both as a Gson object for a banner in a server response and as a row of a local ORMLite
 * table, so the same object is parsed and then stored. Fields with a SerializedName come from
 * JSON; id and storeId do not.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A banner of the feature page or of a store; type and content say what a tap opens (see GartetorUtils.parseLink).
 */
@DatabaseTable(tableName = SpecialBanner.TABLE_NAME)
public class SpecialBanner {
    public static final String TABLE_NAME = "special_banner";
    public static final String FIELD_ID = "spec_banner_id";
    public static final String FIELD_STORE_ID = "spec_banner_store_id";
    public static final String FIELD_BANNER_NO = "spec_banner_no";
    public static final String FIELD_TITLE = "spec_banner_title";
    public static final String FIELD_TYPE = "spec_banner_type";
    public static final String FIELD_CONTENT = "spec_banner_content";
    public static final String FIELD_IMAGE_URL = "spec_banner_image";

    /**
     * The row id is generated by the database on insert and is separate from bannerNo, so one
     * banner can be stored once per store.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    private int id;
    /**
     * No JSON key maps here, so a parsed banner has a null storeId until setStoreId is called
     * before it is stored.
     */
    @DatabaseField(columnName = FIELD_STORE_ID)
    private String storeId;
    @SerializedName("ID")
    @DatabaseField(columnName = FIELD_BANNER_NO)
    private String bannerNo;
    @SerializedName("Title")
    @DatabaseField(columnName = FIELD_TITLE)
    private String title;
    @SerializedName("Type")
    @DatabaseField(columnName = FIELD_TYPE)
    private String type;
    @SerializedName("Content")
    @DatabaseField(columnName = FIELD_CONTENT)
    private String content;
    @SerializedName("Image")
    @DatabaseField(columnName = FIELD_IMAGE_URL)
    private String imageUrl;

    public SpecialBanner() {
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
