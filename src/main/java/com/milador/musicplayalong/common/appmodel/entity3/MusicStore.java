/*
 * Serves one music store both as Gson data and as a row of the ORMLite table music_store, keyed by
 * ID. Each server field carries @Expose, a JSON key and a column, so it survives both routes. The
 * selected field is a column only, written locally to mark the user's store. imageBitmap is
 * transient and has no column, so it lives in memory only. Each store has two icons, a plain one
 * and a selected-state one, each with a name and a URL, and both URLs have setters so a caller can
 * replace them.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.graphics.Bitmap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A music store (the catalogue of one instrument) with its menu icons; the user's store is checked.
 */
@DatabaseTable(tableName = MusicStore.TABLE_NAME)
public class MusicStore {
    public static final String TABLE_NAME = "music_store";
    public static final String FIELD_ID = "ms_id";
    public static final String FIELD_NAME = "ms_name";
    public static final String FIELD_INSTRUMENT_NAME = "ms_instrument_name";
    public static final String FIELD_FILE_NAME = "ms_file_name";
    public static final String FIELD_FILE_URL = "ms_file";
    public static final String FIELD_SELECTED_FILE_NAME = "ms_selected_file_name";
    public static final String FIELD_SELECTED_FILE_URL = "ms_selected_file";
    public static final String FIELD_ENABLED = "ms_enabled";
    /**
     * PlayerInstrumentTable.FIELD_SELECTED uses the same column name "checked", but the two live
     * in separate tables, so the names do not clash.
     */
    public static final String FIELD_SELECTED = "checked";

    /**
     * The primary key, so each store id has exactly one row.
     */
    @SerializedName("ID")
    @Expose
    @DatabaseField(id = true, columnName = FIELD_ID)
    private String id;
    @SerializedName("Name")
    @Expose
    @DatabaseField(columnName = FIELD_NAME)
    private String name;
    @SerializedName("InstrumentName")
    @Expose
    @DatabaseField(columnName = FIELD_INSTRUMENT_NAME)
    private String instrumentName;
    @SerializedName("FileName")
    @Expose
    @DatabaseField(columnName = FIELD_FILE_NAME)
    private String fileName;
    @SerializedName("File")
    @Expose
    @DatabaseField(columnName = FIELD_FILE_URL)
    private String fileUrl;
    @SerializedName("SelectedFileName")
    @Expose
    @DatabaseField(columnName = FIELD_SELECTED_FILE_NAME)
    private String selectedFileName;
    @SerializedName("SelectedFile")
    @Expose
    @DatabaseField(columnName = FIELD_SELECTED_FILE_URL)
    private String selectedFileUrl;
    @SerializedName("Enabled")
    @Expose
    @DatabaseField(columnName = FIELD_ENABLED)
    private boolean enabled;
    /**
     * Not part of the JSON and not exposed, so a freshly parsed store is unselected until
     * setSelected(true) is called before saving.
     */
    @DatabaseField(columnName = FIELD_SELECTED)
    private boolean selected;
    /**
     * Has no DatabaseField and is transient, so neither ORMLite nor Gson reads or writes it, and
     * it is null after every load.
     */
    private transient Bitmap imageBitmap;

    public MusicStore() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSelectedFileName() {
        return selectedFileName;
    }

    public String getSelectedFileUrl() {
        return selectedFileUrl;
    }

    public void setSelectedFileUrl(String selectedFileUrl) {
        this.selectedFileUrl = selectedFileUrl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

}
