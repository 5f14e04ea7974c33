/*
 * Describes one tracked action as a database row holding a generated sequence number, a type, an
 * action, a text value, a creation time and a reported flag. GartetorTracker.trace() creates the
 * row with the current time, and callers chain type(), action() and value() to fill it.
 * GartetorTracker.saveTrace then stores it through AppModelManager. The reported flag starts false
 * and is changed through setReported.
 */
package com.milador.musicplayalong.analytic;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;

/**
 * ORMLite entity for the gartetor_trace table, with one row per recorded action.
 */
@DatabaseTable(tableName = Trace.TABLE_NAME)
public class Trace {


    /**
     * TYPE_ constants are meant for the type column and ACT_ constants for the action column.
     * TYPE_PRODUCT and ACT_PRODUCT share the text "product", so only the column tells them apart.
     */
    public static final String TYPE_INSTALL = "install";

    public static final String TYPE_PRODUCT = "product";
    public static final String TYPE_PLAYER = "player";
    public static final String TYPE_SEARCH = "serach";
    public static final String TYPE_USR_VIEW = "memberview";

    public static final String ACT_VIEW = "view";
    public static final String ACT_ACTIVITY = "activitie";
    public static final String ACT_KEYWORD = "keyword";
    public static final String ACT_PRODUCT = "product";
    public static final String ACT_USE_TIME = "usetime";
    public static final String ACT_MEDIA = "channel";


    /**
     * generatedId lets the database assign the sequence when a row is inserted.
     * allowGeneratedIdInsert also lets a row that already has a non-zero sequence set be inserted
     * with that value.
     */
    @DatabaseField(columnName = FIELD_SEQUENCE,allowGeneratedIdInsert = true,generatedId = true)
    private int squence;

    @DatabaseField(columnName = FIELD_TYPE)
    private String type;

    @DatabaseField(columnName = FIELD_ACTION)
    private String action;

    @DatabaseField(columnName = FIELD_VALUE)
    private String value;

    /**
     * Milliseconds since the epoch, as set by GartetorTracker.trace().
     */
    @DatabaseField(columnName = FIELD_CREATE_TIME)
    private long createTime;

    /**
     * Starts as false for every new Trace.
     */
    @DatabaseField(columnName = FIELD_REPORETED)
    private boolean reported;


    public String getAction() {
        return action;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * setter
     */

    public Trace type(String type){
        this.type = type;
        return this;
    }

    public Trace action(String action){
        this.action = action;
        return this;
    }

    public Trace value(String value){
        this.value = value;
        return this;
    }


    /**
     * Each value overload stores its argument as text through String.valueOf. For example,
     * value(3) stores "3", value(2.5) stores "2.5" and value('x') stores "x".
     */
    public Trace value(char c){
        this.value = String.valueOf(c);
        return this;
    }

    /**
     * A char array is stored as the characters it holds, so {'a','b'} gives "ab". A null array
     * makes String.valueOf throw NullPointerException.
     */
    public Trace value(char[] c){
        this.value = String.valueOf(c);
        return this;
    }

    public Trace value(int value){
        this.value = String.valueOf(value);
        return this;
    }

    public Trace value(float value){
        this.value = String.valueOf(value);
        return this;
    }

    public Trace value(long value){
        this.value = String.valueOf(value);
        return this;
    }

    public Trace value(double value){
        this.value = String.valueOf(value);
        return this;
    }

    public Trace value(BigDecimal value){
        // A null BigDecimal is stored as "0.0", the text of the boxed 0D, while a non-null one
        // keeps its own toString form, so new BigDecimal("1.50") stores "1.50".
        this.value = String.valueOf(value!=null?value:0D);
        return this;
    }

    /**
     * The table and column names used in the annotations above come from these constants, so
     * changing one renames that table or column in the database mapping.
     */
    public static final String TABLE_NAME = "gartetor_trace";

    public static final String FIELD_SEQUENCE = "trace_sequence";

    public static final String FIELD_TYPE = "trace_type";

    public static final String FIELD_ACTION = "trace_action";

    public static final String FIELD_VALUE = "trace_value";

    public static final String FIELD_CREATE_TIME = "trace_create_time";

    public static final String FIELD_REPORETED = "trace_reported";
}
