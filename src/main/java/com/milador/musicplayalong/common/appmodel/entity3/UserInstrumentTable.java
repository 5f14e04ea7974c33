/*
 * Maps one row of a local ORMLite table of instruments, read and written through its getters and
 * setters with no JSON mapping; the selected flag marks the user's current choice.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The instruments a user can choose as his own; the chosen one is checked.
 */
@DatabaseTable(tableName = UserInstrumentTable.TABLE_NAME)
public class UserInstrumentTable {
    public static final String TABLE_NAME = "user_instrument";
    public static final String FIELD_ID = "ui_id";
    public static final String FIELD_NAME = "ui_name";
    public static final String FIELD_FILE = "ui_file";
    /**
     * This column is named checked with no ui_ prefix, the same name UserInterest uses for its own
     * table.
     */
    public static final String FIELD_SELECTED = "checked";

    /**
     * id is the primary key, so each instrument has at most one row and the selected flag lives on
     * that row.
     */
    @DatabaseField(id = true, columnName = FIELD_ID)
    private String id;
    @DatabaseField(columnName = FIELD_NAME)
    private String name;
    @DatabaseField(columnName = FIELD_FILE)
    private String file;
    @DatabaseField(columnName = FIELD_SELECTED)
    private boolean selected;

    public UserInstrumentTable() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
