/*
 * Maps one row of the shared_pl_product table, which ties a shared id to a playlist, a product and
 * an order value. All four fields are ORMLite columns named by the FIELD_ constants. The implicit
 * no-argument constructor is what ORMLite uses to build the rows it reads. The class has no JSON
 * annotations and no Parcel support.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SharedPlaylistProductTable.TABLE_NAME)
public class SharedPlaylistProductTable {

    public static final String TABLE_NAME = "shared_pl_product";
    public static final String FIELD_SHARED_ID = "splp_shared_id";
    public static final String FIELD_PLAYLIST_ID = "splp_playlist_id";
    public static final String FIELD_PRODUCT_ID = "splp_product_id";
    public static final String FIELD_ORDER = "splp_order";

    @DatabaseField(columnName = SharedPlaylistProductTable.FIELD_SHARED_ID)
    private String sharedId;

    @DatabaseField(columnName = SharedPlaylistProductTable.FIELD_PLAYLIST_ID)
    private String playlistId;

    @DatabaseField(columnName = SharedPlaylistProductTable.FIELD_PRODUCT_ID)
    private String productId;

    /**
     * Order value for the product in the shared playlist; it stays 0 when unset.
     */
    @DatabaseField(columnName = SharedPlaylistProductTable.FIELD_ORDER)
    private int order;

    public String getSharedId() {
        return sharedId;
    }

    public void setSharedId(String sharedId) {
        this.sharedId = sharedId;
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
}
