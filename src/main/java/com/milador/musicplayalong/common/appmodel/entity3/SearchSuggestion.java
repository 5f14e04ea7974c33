/*
 * Holds the search_suggestions table name and its srch_suggestion column name as constants; the
 * class declares no mapped fields.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = SearchSuggestion.TABLE_NAME)
public class SearchSuggestion {

    public static final String TABLE_NAME = "search_suggestions";
    public static final String FIELD_SUGGESTION = "srch_suggestion";
}
