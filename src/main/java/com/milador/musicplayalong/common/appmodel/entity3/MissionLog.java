/*
 * Maps one row of the ORMLite table mission_log, whose integer key ml_sequence is generated by the
 * database, so the same mission id can appear in many rows. Start and end times are longs set by
 * callers. The reported flag and reportTime mark a log as sent. PlayerMissionLog copies id and
 * type from a log for upload.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A played session that counts for a mission, kept until it is reported to the server.
 */
@DatabaseTable(tableName = MissionLog.TABLE_NAME)
public class MissionLog {
    public static final String TABLE_NAME = "mission_log";
    public static final String FIELD_SEQUENCE = "ml_sequence";
    public static final String FIELD_ID = "ml_id";
    public static final String FIELD_TYPE = "ml_type";
    public static final String FIELD_START_TIME = "ml_start_time";
    public static final String FIELD_END_TIME = "ml_end_time";
    public static final String FIELD_REPORTED = "ml_reported";
    public static final String FIELD_REPORT_TIME = "ml_report_time";

    /**
     * generatedId means the value is assigned on insert, so a new MissionLog holds 0 until it has
     * been created in the table.
     */
    @DatabaseField(generatedId = true, columnName = FIELD_SEQUENCE)
    private int sequence;
    @DatabaseField(columnName = FIELD_ID)
    private String id;
    @DatabaseField(columnName = FIELD_TYPE)
    private int type;
    @DatabaseField(columnName = FIELD_START_TIME)
    private long startTime;
    @DatabaseField(columnName = FIELD_END_TIME)
    private long endTime;
    /**
     * Defaults to false, so a newly created log counts as unreported.
     */
    @DatabaseField(columnName = FIELD_REPORTED)
    private boolean reported;
    @DatabaseField(columnName = FIELD_REPORT_TIME)
    private long reportTime;

    public MissionLog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

}
