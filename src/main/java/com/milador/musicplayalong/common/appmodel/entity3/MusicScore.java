/*
 * Holds one score image of a product. Gson maps the "Image" key to imageUrl. ORMLite stores it in
 * music_score together with its product id and a preview flag. Parcel carries it inside
 * MusicFiles' musicScore list.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = MusicScore.TABLE_NAME)
public class MusicScore implements Parcelable {
    public static final String TABLE_NAME = "music_score";

    public static final String FIELD_PRODUCT_ID = "score_product_id";
    public static final String FIELD_IMAGE = "score_img_url";
    public static final String FIELD_PREVIEW = "score_preview";

    /**
     * The JSON key that the SerializedName annotation on imageUrl refers to, kept public so other
     * code can use the same key.
     */
    public static final String JSON_IMAGE_URL = "Image";

    @SerializedName(MusicScore.JSON_IMAGE_URL)
    @DatabaseField(columnName = FIELD_IMAGE)
    private String imageUrl;

    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;

    /**
     * A boolean column with no JSON mapping. It is set through setPreview and goes through the
     * Parcel as byte 1 or 0.
     */
    @DatabaseField(columnName = FIELD_PREVIEW)
    private boolean preview;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.imageUrl);
        dest.writeByte(preview ? (byte) 1 : (byte) 0);
    }

    public MusicScore() {
    }

    protected MusicScore(Parcel in) {
        this.productId = in.readString();
        this.imageUrl = in.readString();
        this.preview = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MusicScore> CREATOR = new Parcelable.Creator<MusicScore>() {
        public MusicScore createFromParcel(Parcel source) {
            return new MusicScore(source);
        }

        public MusicScore[] newArray(int size) {
            return new MusicScore[size];
        }
    };
}
