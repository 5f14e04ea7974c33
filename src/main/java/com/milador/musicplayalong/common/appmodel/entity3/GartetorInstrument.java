/*
 * Describes one instrument read by Gson, with two pairs of icon fields: File with FileName, and
 * File2 with FileName2. Each JSON field carries @Expose, which matters only when Gson is built to
 * exclude fields without that annotation. The selected field is transient and not exposed, so it
 * is never read from or written to JSON. It serves as local selection state, set through
 * setSelected.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An instrument of the system lists (the user's instrument menu and the player's instruments) with its icon files.
 */
public class GartetorInstrument {
    @SerializedName("ID")
    @Expose
    private String instrumentId;
    @SerializedName("Name")
    @Expose
    private String instrumentName;
    @SerializedName("File")
    @Expose
    private String file;
    @SerializedName("FileName")
    @Expose
    private String fileName;
    @SerializedName("File2")
    @Expose
    private String file2;
    @SerializedName("FileName2")
    @Expose
    private String fileName2;
    /**
     * Starts false for every freshly parsed instrument, because Gson does not set transient
     * fields.
     */
    private transient boolean selected;

    public GartetorInstrument() {
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public void setInstrumentName(String instrumentName) {
        this.instrumentName = instrumentName;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFile2() {
        return file2;
    }

    public String getFileName2() {
        return fileName2;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
