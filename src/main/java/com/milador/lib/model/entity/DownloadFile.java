/*
 * Maps one row of the ORMLite table download_file to a plain bean with getters and setters. The
 * bean holds a string primary key, a destination path, a size, a type code, a status code and a
 * modification value. The column annotations read the FIELD_ constants, so queries can name
 * columns through them. Editing one of those constants also renames the column, which breaks
 * existing databases unless they are migrated. Status and type are stored as bare ints taken from
 * the constants below.
 */
package com.milador.lib.model.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite builds instances with the implicit no-argument constructor when it reads rows, so any
 * added constructor must be paired with an explicit no-argument one.
 */
@DatabaseTable(tableName = "download_file")
public class DownloadFile{
    /**
     * The annotation above uses a literal rather than this constant, so the two must be kept equal
     * by hand.
     */
    public static final String TABLE_NAME = "download_file";
    public static final String FIELD_DOWNLOAD_ID = "dl_id";
    public static final String FIELD_DESTINATION_FILE = "dl_dest_file";
    public static final String FIELD_FILE_SIZE = "dl_file_size";
    public static final String FIELD_DOWNLOAD_TYPE = "dl_download_type";
    public static final String FIELD_DOWNLOAD_STATUS = "dl_status";
    public static final String FIELD_MODIFY_DATE = "dl_modify_date"; 

    /**
     * Codes for the status column. setStatus accepts any int, and nothing here checks that a value
     * lies in 0 to 8 or orders the transitions. An int field defaults to 0, so a row saved without
     * setStatus reads back as STATUS_NONE.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PENDDING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_CANCELING = 4;
    public static final int STATUS_CANCELED = 5;
    public static final int STATUS_NETWORK_ERROR = 6;
    public static final int STATUS_NO_FREE_SPACE = 7;
    public static final int STATUS_FILE_BROKEN = 8;
    
    /**
     * Codes for the downloadType column. A row saved without setDownloadType reads back as 0,
     * which is DL_NO_TYPE.
     */
    public static final int DL_NO_TYPE = 0;
    public static final int DL_TYPE_MUSIC = 1;
    
    /**
     * id = true makes this string the primary key, so ORMLite lookups, updates and deletes by id
     * match on it.
     */
    @DatabaseField(columnName = FIELD_DOWNLOAD_ID, id = true)
    private String downloadId; 
    
    @DatabaseField(columnName = FIELD_DESTINATION_FILE)
    private String destFilePath;
    
    @DatabaseField(columnName = FIELD_FILE_SIZE)
    private long fileSize;
    
    @DatabaseField(columnName = FIELD_DOWNLOAD_TYPE)
    private int downloadType;
    
    @DatabaseField(columnName = FIELD_DOWNLOAD_STATUS)
    private int status;
    
    @DatabaseField(columnName = FIELD_MODIFY_DATE)
    private long modifyDate;

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getDestFilePath() {
        return destFilePath;
    }

    public void setDestFilePath(String destFilePath) {
        this.destFilePath = destFilePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }
}
