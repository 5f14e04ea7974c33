/*
 * Holds a Gson-mapped block of GartetorInstrument records. The JSON "List" array fills the
 * instrument list and the "UpdateTime" string fills the update time. Both are read and replaced
 * through the SystemSet.PackedData getters and setters, so shared code can treat it like the other
 * packed types.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedInstrument implements SystemSet.PackedData<GartetorInstrument> {

    @SerializedName("List")
    @Expose
    private List<GartetorInstrument> instruments;
    @SerializedName("UpdateTime")
    @Expose
    private String updateTime;

    @Override
    public List<GartetorInstrument> getDataList() {
        return instruments;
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
    public void setDataList(List<GartetorInstrument> gartetorInstruments) {
        instruments = gartetorInstruments;
    }
}
