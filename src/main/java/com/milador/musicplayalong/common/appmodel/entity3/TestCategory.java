/*
 * Maps one exam category from the server to a row of the test_category table. ID is the primary
 * key, so saving a category with an existing ID targets that same row.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = TestCategory.TABLE_NAME)
public class TestCategory {

    public static final String TABLE_NAME = "test_category";

    public static final String FIELD_ID = "test_category_id";
    public static final String FIELD_NAME = "test_category_name";
    public static final String FIELD_ICON_PATH = "test_category_icon";
    public static final String FIELD_SORT = "test_category_sequence";

    /**
     * Marked id = true, so ORMLite treats this column as the primary key, and lookups by ID use
     * it.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = FIELD_ID, id = true)
    private String testCategoryId;
    @SerializedName("Name")
    @DatabaseField(columnName = FIELD_NAME)
    private String testCategoryName;
    @SerializedName("FileName")
    @DatabaseField(columnName = FIELD_ICON_PATH)
    private String iconPath;
    /**
     * An int, so a category without a Sort value reads as 0 and comes first in an ascending sort.
     */
    @SerializedName("Sort")
    @DatabaseField(columnName = FIELD_SORT)
    private int sequence;

    /**
     * Levels have neither a column nor a server alias, so they are never stored with the category
     * and must be attached through setLevels after loading.
     */
    private List<TestLevel> levels;

    public List<TestLevel> getLevels() {
        return levels;
    }

    public void setLevels(List<TestLevel> levels) {
        this.levels = levels;
    }

    public String getTestCategoryId() {
        return testCategoryId;
    }

    public void setTestCategoryId(String testCategoryId) {
        this.testCategoryId = testCategoryId;
    }

    public String getTestCategoryName() {
        return testCategoryName;
    }

    public void setTestCategoryName(String testCategoryName) {
        this.testCategoryName = testCategoryName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
