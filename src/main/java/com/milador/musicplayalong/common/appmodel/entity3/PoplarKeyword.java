/*
 * Maps one row of the ORMLite table poplar_keyword, which holds a single keyword under an integer
 * key the database generates on insert. Because the key is generated, nothing here stops the same
 * keyword text from being stored in several rows.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A popular search keyword.
 */
@DatabaseTable(tableName = PoplarKeyword.TABLE_NAME)
public class PoplarKeyword {
    public static final String TABLE_NAME = "poplar_keyword";
    public static final String FIELD_ID = "pk_id";
    public static final String FIELD_KEYWORD = "pk_keyword";

    @DatabaseField(generatedId = true, columnName = FIELD_ID)
    private int id;
    @DatabaseField(columnName = FIELD_KEYWORD)
    private String keyword;

    public PoplarKeyword() {
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
