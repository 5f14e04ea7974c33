/*
 * Holds a Gson-mapped block of UserInterest records from the "List" array, with its "UpdateTime"
 * string. Both are exposed through the SystemSet.PackedData getters and setters, so shared code
 * can handle it like the other packed types.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedUserInterest implements SystemSet.PackedData<UserInterest> {

    @SerializedName("List")
    @Expose
    private List<UserInterest> interests;
    @SerializedName("UpdateTime")
    @Expose
    private String updateTime;

    @Override
    public List<UserInterest> getDataList() {
        return interests;
    }

    @Override
    public void setUpdateTime(String s) {
        updateTime = s;
    }

    @Override
    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setDataList(List<UserInterest> userInterests) {
        interests = userInterests;
    }
}
