/*
 * Maps one row of a local ORMLite table of search results; each row ties a product id to the
 * keyword it was found for, the section it falls in and its place in that section.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A product found for a keyword, in its result section and order.
 */
@DatabaseTable(tableName = SearchResultTableV3.TABLE_NAME)
public class SearchResultTableV3 {
    public static final String TABLE_NAME = "search_result";
    public static final String FIELD_ROW_ID = "rult_row_id";
    public static final String FIELD_ID = "rult_id";
    public static final String FIELD_KEYWORD = "rult_keyword";
    public static final String FIELD_SECTION = "rult_section";
    public static final String FIELD_ORDER = "rult_order";

    /**
     * rowId is generated by the database on insert, so the same product id can be stored under
     * many keywords and sections without a key clash.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_ROW_ID)
    private int rowId;
    @DatabaseField(columnName = FIELD_ID)
    private String id;
    @DatabaseField(columnName = FIELD_KEYWORD)
    private String keyword;
    @DatabaseField(columnName = FIELD_SECTION)
    private int section;
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;

    public SearchResultTableV3() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
