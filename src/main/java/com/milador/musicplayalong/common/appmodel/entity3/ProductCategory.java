/*
 * Describes a product category with a banner background, either loaded from JSON and the
 * product_category table or wrapped around a UserInterest. When the constructor receives an
 * interest, the id, name and file getters read from it, and the id and name setters write to both
 * the local field and the interest. Without an interest, the local fields are used.
 * getBackgroundRes looks the effective id up in backgroundMap to pick a drawable. The bitmap,
 * color and interest live only in memory, because none of them has a DatabaseField column.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.graphics.Bitmap;

import com.milador.musicplayalong.R;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = ProductCategory.TABLE_NAME)
public class ProductCategory {

    public static final String TABLE_NAME = "product_category";
    public static final String FIELD_CATEGORY_NAME = "prod_category_name";
    public static final String FIELD_CATEGORY_ID = "prod_category_id";
    public static final String FIELD_FILE_URL = "prod_category_fileurl";
    public static final String FIELD_STORE_ID = "prod_category_store";
    public static final String FIELD_ORDER = "prod_category_order";

    /**
     * Static map from category or interest id to banner drawable resource, filled once by the
     * instance initializer of an anonymous HashMap subclass. It is public and mutable, so a put
     * from anywhere changes the lookup for every instance.
     */
    public static final Map<String, Integer> backgroundMap = new HashMap<String, Integer>() {
        {
            put("0123", R.drawable.bg_banner_item_learning);
            put("0101", R.drawable.bg_banner_item_christmas_carols);
            put("0114", R.drawable.bg_banner_item_vocal_songs);
            put("0102", R.drawable.bg_banner_item_childrens_songs);
            put("0126", R.drawable.bg_banner_item_examination);
            put("0103", R.drawable.bg_banner_item_wedding);
            put("0104", R.drawable.bg_banner_item_etude);
            put("0105", R.drawable.bg_banner_item_dance);
            put("0106", R.drawable.bg_banner_item_classic);
            put("0108", R.drawable.bg_banner_item_tradition);
            put("0109", R.drawable.bg_banner_item_hymn);
            put("0110", R.drawable.bg_banner_item_media);
            put("0111", R.drawable.bg_banner_item_musical);
            put("0112", R.drawable.bg_banner_item_patriotic_songs);
            put("0119", R.drawable.bg_banner_item_pop_music);
            put("0120", R.drawable.bg_banner_item_jass);
            put("0125", R.drawable.bg_banner_item_jesus);
            put("0127", R.drawable.bg_banner_item_classical_music);
            put("0128", R.drawable.bg_banner_item_classical_rearrangement);
            put("0129", R.drawable.bg_banner_item_mood_music);
            put("0130", R.drawable.bg_banner_item_ballad);
            put("9999", R.drawable.bg_banner_item_a_cappella);
        }
    };

    @SerializedName("Name")
    @DatabaseField(columnName = ProductCategory.FIELD_CATEGORY_NAME)
    private String categoryDisplayName;

    /**
     * Set only by the one-argument constructor; when non-null, it takes the place of categoryId,
     * categoryDisplayName and fileUrl in the getters.
     */
    private UserInterest userInterest;
    private int colorRes;

    @SerializedName("ID")
    @DatabaseField(columnName = ProductCategory.FIELD_CATEGORY_ID)
    private String categoryId;

    @SerializedName("FileName")
    @DatabaseField(columnName = ProductCategory.FIELD_FILE_URL)
    private String fileUrl;

    /**
     * Column prod_category_store; it has no SerializedName, so Gson can fill it only under the
     * field name itself.
     */
    @DatabaseField(columnName = ProductCategory.FIELD_STORE_ID)
    private String storyId;

    /**
     * Held only in memory and never stored in the table, so a category read from the database
     * starts with a null bitmap.
     */
    private Bitmap imageBitmap;

    @DatabaseField(columnName = ProductCategory.FIELD_ORDER)
    private int order;

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    /**
     * Wraps an interest and leaves the other fields at their defaults, so order is 0 and storyId
     * is null until set.
     */
    public ProductCategory(UserInterest interest) {
        this.userInterest = interest;
    }

    public ProductCategory() {
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * An id that is not a key of backgroundMap gives 0, meaning no background. With an interest,
     * its id is used, not categoryId.
     */
    public int getBackgroundRes() {
        Integer res = backgroundMap.get(userInterest != null ? userInterest.getInterestId() : categoryId);
        return res != null ? res : 0;
    }

    /**
     * Returns the interest's file when an interest is set, otherwise fileUrl, which comes from the
     * FileName key or the prod_category_fileurl column.
     */
    public String getFile() {
        return userInterest != null ? userInterest.getFile() : fileUrl;
    }

    public String getCategoryDisplayName() {

        return userInterest != null ? userInterest.getInterestName() : this.categoryDisplayName;
    }

    /**
     * Always updates the local name, but with an interest present getCategoryDisplayName keeps
     * reading the interest's name, which is why the interest is updated as well.
     */
    public void setCategoryDisplayName(String categoryDisplayName) {
        this.categoryDisplayName = categoryDisplayName;
        if (userInterest != null) {
            userInterest.setInterestName(categoryDisplayName);
        }
    }

    public String getCategoryId() {
        return userInterest != null ? userInterest.getInterestId() : this.categoryId;
    }

    /**
     * Writes both places so that getCategoryId and getBackgroundRes, which read the interest
     * first, see the new id. For example, setting "0119" with an interest present makes
     * getBackgroundRes return bg_banner_item_pop_music.
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
        if (userInterest != null) {
            userInterest.setInterestId(categoryId);
        }
    }

    public int getColorRes() {
        return colorRes;
    }

    public void setColorRes(int colorRes) {
        this.colorRes = colorRes;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    @Override
    public String toString() {
        // Prints the raw local fields, not the interest-backed values the getters return, and
        // leaves out imageBitmap.
        final StringBuffer sb = new StringBuffer("ProductCategory{");
        sb.append("categoryDisplayName='").append(categoryDisplayName).append('\'');
        sb.append(", userInterest=").append(userInterest);
        sb.append(", colorRes=").append(colorRes);
        sb.append(", categoryId='").append(categoryId).append('\'');
        sb.append(", fileUrl='").append(fileUrl).append('\'');
        sb.append(", storyId='").append(storyId).append('\'');
        sb.append(", order='").append(order).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
