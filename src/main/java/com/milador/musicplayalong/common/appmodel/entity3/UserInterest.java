/*
 * Serves both as a Gson object for one interest from the server and as a row of a local ORMLite
 * table, so a parsed list can be stored as is and the user's choices kept beside it.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A music interest the user can choose; the chosen ones are checked.
 */
@DatabaseTable(tableName = UserInterest.TABLE_NAME)
public class UserInterest {
    public static final String TABLE_NAME = "user_interest";
    public static final String FIELD_INTEREST_ID = "interest_id";
    public static final String FIELD_INTEREST_NAME = "interest_name";
    public static final String FIELD_FILE = "interest_file";
    public static final String FIELD_SELECTED = "checked";

    /**
     * interestId is both the ID key in JSON and the table's primary key, so there is at most one
     * row per interest.
     */
    @SerializedName("ID")
    @Expose
    @DatabaseField(id = true, columnName = FIELD_INTEREST_ID)
    private String interestId;
    @SerializedName("Name")
    @Expose
    @DatabaseField(columnName = FIELD_INTEREST_NAME)
    private String interestName;
    @SerializedName("File")
    @Expose
    @DatabaseField(columnName = FIELD_FILE)
    private String file;
    /**
     * selected has no JSON key and no Expose, so a freshly parsed interest is unselected, the flag
     * is set only locally through setSelected, and it is left out when Gson writes only exposed
     * fields.
     */
    @DatabaseField(columnName = FIELD_SELECTED)
    private boolean selected;

    public UserInterest() {
    }

    public String getInterestId() {
        return interestId;
    }

    public void setInterestId(String interestId) {
        this.interestId = interestId;
    }

    public String getInterestName() {
        return interestName;
    }

    public void setInterestName(String interestName) {
        this.interestName = interestName;
    }

    public String getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
