/*
 * ORMLite entity for the download_thread_info table. Each row belongs to one download thread of a
 * product and records the byte range that thread covers, how far it has got, the source url, the
 * target file path and the file size. The FIELD_ constants name the columns so that queries can
 * refer to them by name. On logout, DownloadService deletes every row of this table and resets its
 * sqlite_sequence entry.
 */
package com.milador.musicplayalong.filedownload;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = DownloadThreadInfo.TABLE_NAME)
public class DownloadThreadInfo {

    public static final String FIELD_PRODUCT_ID = "product_id";
    public static final String FIELD_URL = "download_url";
    public static final String FIELD_START = "start_position";
    public static final String FIELD_END = "end_position";
    public static final String FIELD_PROGRESS = "progress_position";
    public static final String FIELD_THREAD_ID = "thread_id";
    public static final String FIELD_FILE_SIZE = "file_size";
    public static final String FIELD_FILE_PATH = "file_path";
    public static final String TABLE_NAME = "download_thread_info";

    /**
     * ORMLite generates this id on insert; the class offers no getter or setter for it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Start and end of this thread's byte range; progressPosition records how far within that
     * range the thread has got.
     */
    @DatabaseField(columnName = FIELD_START)
    private Long startPosition;

    @DatabaseField(columnName = FIELD_END)
    private Long endPosition;

    @DatabaseField(columnName = FIELD_PROGRESS)
    private Long progressPosition;

    @DatabaseField(columnName = FIELD_URL)
    private String url;

    /**
     * Which thread of the product's download the row belongs to, stored in the thread_id column.
     */
    @DatabaseField(columnName = FIELD_THREAD_ID)
    private Integer threadId;

    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;

    @DatabaseField(columnName = FIELD_FILE_PATH)
    private String filePath;

    @DatabaseField(columnName = FIELD_FILE_SIZE)
    private Long fileSize;

    /**
     * No-argument constructor that ORMLite needs in order to build objects from query rows.
     */
    public DownloadThreadInfo() {

    }

    /**
     * Takes fileSize first, ahead of the range, so the argument order differs from the field
     * order. The id is left for the database to generate.
     */
    public DownloadThreadInfo(Long fileSize, Long startPosition, Long endPosition, Long progressPosition, String url, Integer threadId, String productId, String filePath) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.progressPosition = progressPosition;
        this.url = url;
        this.threadId = threadId;
        this.productId = productId;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(Long startPosition) {
        this.startPosition = startPosition;
    }

    public Long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(Long endPosition) {
        this.endPosition = endPosition;
    }

    public Long getProgressPosition() {
        return progressPosition;
    }

    public void setProgressPosition(Long progressPosition) {
        this.progressPosition = progressPosition;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getThreadId() {
        return threadId;
    }

    public void setThreadId(Integer threadId) {
        this.threadId = threadId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
