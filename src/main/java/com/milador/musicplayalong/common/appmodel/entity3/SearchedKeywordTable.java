/*
 * Holds only the searched_keywords table and srch_keyword column names; the private constructor
 * prevents instances.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

public class SearchedKeywordTable {

    public static final String TABLE_NAME = "searched_keywords";
    public static final String FIELD_KEYWORD = "srch_keyword";

    private SearchedKeywordTable(){

    }
}
