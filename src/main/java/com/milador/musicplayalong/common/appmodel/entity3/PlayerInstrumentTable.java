/*
 * Maps one row of the ORMLite table player_instrument, keyed by instrument id, with a name, an
 * icon location and a selected flag stored under the column name checked. getFileUriString turns
 * the stored location into URI text. An empty value gives null, an absolute path becomes a file
 * URI, and anything else is returned unchanged.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import android.net.Uri;
import android.text.TextUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.File;

/**
 * The player's instruments with the local path of each icon.
 */
@DatabaseTable(tableName = PlayerInstrumentTable.TABLE_NAME)
public class PlayerInstrumentTable {
    public static final String TABLE_NAME = "player_instrument";
    public static final String FIELD_ID = "pi_id";
    public static final String FIELD_NAME = "pi_name";
    public static final String FIELD_FILE = "pi_file";
    public static final String FIELD_SELECTED = "checked";

    @DatabaseField(id = true, columnName = FIELD_ID)
    private String id;
    @DatabaseField(columnName = FIELD_NAME)
    private String name;
    @DatabaseField(columnName = FIELD_FILE)
    private String file;
    @DatabaseField(columnName = FIELD_SELECTED)
    private boolean selected;

    public PlayerInstrumentTable() {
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

    /**
     * The icon as a URI: a local path becomes a file URI, a URL stays as it is.
     */
    public String getFileUriString() {
        // A null or empty file gives null rather than an empty URI string.
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        if (file.startsWith("/")) {
            return Uri.fromFile(new File(file)).toString();
        }
        return file;
    }
}
