/*
 * Maps one exam level to a test_level row keyed by the server's ID, with the level name as the
 * only other stored value. Both fields are marked @Expose, so they are read even when Gson handles
 * only exposed fields.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TestLevel.TABLE_NAME)
public class TestLevel {

    public static final String TABLE_NAME = "test_level";

    public static final String FIELD_ID = "test_lv_id";
    public static final String FIELD_NAME = "test_lv_name";

    /**
     * id = true makes this the primary key column.
     */
    @Expose
    @SerializedName("ID")
    @DatabaseField(columnName = FIELD_ID, id = true)
    private String testLevelId;

    @Expose
    @SerializedName("Name")
    @DatabaseField(columnName = FIELD_NAME)
    private String testLevelName;

    public String getTestLevelId() {
        return testLevelId;
    }

    public void setTestLevelId(String testLevelId) {
        this.testLevelId = testLevelId;
    }

    public String getTestLevelName() {
        return testLevelName;
    }

    public void setTestLevelName(String testLevelName) {
        this.testLevelName = testLevelName;
    }
}
