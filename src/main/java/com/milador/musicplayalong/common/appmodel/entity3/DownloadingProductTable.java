/*
 * Maps one row of the ORMLite table downloading_product, keyed by product id. The status code
 * follows the class comment, with progress stored beside it, and modifyDate is a long that callers
 * set. The column name constants are public so that queries can refer to them instead of repeating
 * the strings.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product in the download list with its download status (0: not listed, 1: waiting, 2: downloading, 3: done, 4: failed, 5: paused) and progress.
 */
@DatabaseTable(tableName = DownloadingProductTable.TABLE_NAME)
public class DownloadingProductTable {
    public static final String TABLE_NAME = "downloading_product";
    public static final String FIELD_PRODUCT_ID = "dl_product_id";
    public static final String FIELD_PRODUCT_TYPE = "dl_product_type";
    public static final String FIELD_STATUS = "dl_status";
    public static final String FIELD_PROGRESS = "dl_download_progress";
    public static final String FIELD_MODIFY_DATE = "dl_modify_date";

    /**
     * id = true makes the product id the primary key, so a product has at most one row in the
     * download list.
     */
    @DatabaseField(id = true, columnName = FIELD_PRODUCT_ID)
    private String productId;
    @DatabaseField(columnName = FIELD_PRODUCT_TYPE)
    private String productType;
    @DatabaseField(columnName = FIELD_STATUS)
    private int status;
    @DatabaseField(columnName = FIELD_PROGRESS)
    private int progress;
    @DatabaseField(columnName = FIELD_MODIFY_DATE)
    private long modifyDate;

    public DownloadingProductTable() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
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

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }

}
