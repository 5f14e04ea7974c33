/*
 * Maps one row of a local ORMLite table that records, per product, a received flag and when that
 * flag last changed; rows are built through the setters and written by the database layer.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * A product given to the user, and whether it was received.
 */
@DatabaseTable(tableName = ReceiveProductTable.TABLE_NAME)
public class ReceiveProductTable {
    /**
     * The table and column names are public so queries elsewhere can name the same columns.
     */
    public static final String TABLE_NAME = "receive_product";
    public static final String FIELD_PRODUCT_ID = "rp_product_id";
    public static final String FIELD_RECEIVED = "rp_received";
    public static final String FIELD_MODIFY_DATE = "rp_modify_date";

    /**
     * productId is the primary key, so the table holds at most one row per product.
     */
    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_RECEIVED)
    private boolean received;
    @DatabaseField(columnName = FIELD_MODIFY_DATE)
    private Date modifyDate;

    public ReceiveProductTable() {
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

}
