/*
 * Caches the products of a list as table rows through ORMLite. Each row records which list,
 * section and function a product belongs to, along with its position. The column constants let
 * queries name the same columns that the annotations declare.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ListProductCacheTable.TABLE_NAME)
public class ListProductCacheTable {
    public static final String TABLE_NAME = "list_product_cache";
    public static final String FIELD_LIST_TYPE = "lpc_list_type";
    public static final String FIELD_SECTION_ID = "lpc_section_id";
    public static final String FIELD_FUNCTION_ID = "lpc_fun_id";
    public static final String FIELD_FUNCTION_TYPE = "lpc_fun_type";
    public static final String FIELD_PRODUCT_LIST_ID = "lpc_product_list_id";
    public static final String FIELD_PRODUCT_ID = "lpc_product_id";
    public static final String FIELD_ORDER = "lpc_order";

    /**
     * This is a value for the listType column. It is not a column name.
     */
    public static final String LIST_TYPE_SPECIAL	= "special";

    /**
     * No field is marked as the id, so no column is declared as the primary key. The same product
     * id may appear in many rows, for example once per list it belongs to.
     */
    @DatabaseField(columnName = FIELD_LIST_TYPE)
    private String listType;
    @DatabaseField(columnName = FIELD_SECTION_ID)
    private String sectionId;
    @DatabaseField(columnName = FIELD_FUNCTION_ID)
    private String functionId;
    @DatabaseField(columnName = FIELD_FUNCTION_TYPE)
    private String functionType;
    @DatabaseField(columnName = FIELD_PRODUCT_LIST_ID)
    private String productListId;
    @DatabaseField(columnName = FIELD_PRODUCT_ID)
    private String productId;
    /**
     * The field is a primitive int, so a row saved without setOrder gets position 0, and several
     * such rows would tie.
     */
    @DatabaseField(columnName = FIELD_ORDER)
    private int order;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public ListProductCacheTable() {
        super();
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }

    public String getProductListId() {
        return productListId;
    }

    public void setProductListId(String productListId) {
        this.productListId = productListId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
