/*
 * Holds one server record pairing an API id with the time it was last updated. The same object is
 * read from JSON through Gson and saved as a row through ORMLite, with the id as the row key. A
 * separate create-or-update flag rides along in memory and has no column of its own.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = ApiUpdateTime.TABLE_NAME)
public class ApiUpdateTime {
    public static final int FLAG_CREATE = 0;
    public static final int FLAG_UPDATE = 1;

    public static final String TABLE_NAME = "api_update_time";
    public static final String FIELD_API_ID = "api_id";
    public static final String FIELD_LAST_TIME = "last_update_time";

    /**
     * The API id is both the JSON "ID" value and the table's primary key, so the table holds at
     * most one row per API id.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, columnName = FIELD_API_ID)
    private String apiId;
    @SerializedName("UpdateTime")
    @DatabaseField(columnName = FIELD_LAST_TIME)
    private Date lastTime;

    /**
     * This field has no column, so a row loaded from the table starts with FLAG_CREATE until
     * setCreateOrUpdate is called.
     */
    private int flag = FLAG_CREATE;

    /**
     * ORMLite builds rows through a no-argument constructor.
     */
    public ApiUpdateTime() {
        super();
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * The value is stored as given, with no check that it is FLAG_CREATE or FLAG_UPDATE.
     */
    public void setCreateOrUpdate(int flag) {
        this.flag = flag;
    }

    public int createOrUpdate() {
        return this.flag;
    }
}
