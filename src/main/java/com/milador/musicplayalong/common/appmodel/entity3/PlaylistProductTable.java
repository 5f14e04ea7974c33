/*
 * Maps one row of the play_list_product table, which links a playlist to a product with an order
 * value. Gson reads it from the JSON keys named in each SerializedName, and Android can pass it
 * between components as a Parcel. ORMLite stores the four annotated fields under the FIELD_
 * constants, with itemId as the primary key, so two rows cannot share an item id. writeToParcel
 * and the Parcel constructor must handle the fields in the same sequence, and CREATOR is the hook
 * the platform calls to rebuild an instance.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PlaylistProductTable.TABLE_NAME)
public class PlaylistProductTable implements Parcelable {

    public static final String TABLE_NAME = "play_list_product";
    public static final String FIELD_PLAYLIST_ID = "plp_playlist_id";
    public static final String FIELD_PRODUCT_ID = "plp_product_id";
    public static final String FIELD_ITEM_ID = "plp_item_id";
    public static final String FIELD_ORDER = "plp_order";

    @Expose
    @SerializedName("playlist_id")
    @DatabaseField(columnName = PlaylistProductTable.FIELD_PLAYLIST_ID)
    private String playlistId;

    @Expose
    @SerializedName("product_id")
    @DatabaseField(columnName = PlaylistProductTable.FIELD_PRODUCT_ID)
    private String productId;

    /**
     * id = true makes this column the primary key, so ORMLite finds, updates and deletes rows by
     * this value rather than by playlist and product.
     */
    @Expose
    @SerializedName("item_id")
    @DatabaseField(columnName = PlaylistProductTable.FIELD_ITEM_ID, id = true)
    private String itemId;

    @Expose
    @SerializedName("order")
    @DatabaseField(columnName = PlaylistProductTable.FIELD_ORDER)
    private int order;

    /**
     * ORMLite and Gson use this no-argument constructor to create an instance before they fill its
     * fields by reflection.
     */
    public PlaylistProductTable() {

    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the Parcel holds only strings and an int, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is playlistId, productId, itemId, order, and the Parcel constructor
        // reads in that same order. Changing one side without the other shifts every value into
        // the wrong field.
        dest.writeString(playlistId);
        dest.writeString(productId);
        dest.writeString(itemId);
        dest.writeInt(order);
    }

    protected PlaylistProductTable(Parcel in) {
        playlistId = in.readString();
        productId = in.readString();
        itemId = in.readString();
        order = in.readInt();
    }

    public static final Parcelable.Creator<PlaylistProductTable> CREATOR = new Creator<PlaylistProductTable>() {
        @Override
        public PlaylistProductTable createFromParcel(Parcel source) {
            return new PlaylistProductTable(source);
        }

        @Override
        public PlaylistProductTable[] newArray(int size) {
            return new PlaylistProductTable[size];
        }
    };
}
