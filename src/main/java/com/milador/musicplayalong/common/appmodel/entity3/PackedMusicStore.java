/*
 * Holds a Gson-mapped block of MusicStore records: the "List" array and the "UpdateTime" string.
 * Both are exposed through the SystemSet.PackedData getters and setters so shared code can read or
 * replace them.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedMusicStore implements SystemSet.PackedData<MusicStore> {

    @SerializedName("List")
    @Expose
    private List<MusicStore> stores;
    @SerializedName("UpdateTime")
    @Expose
    private String updateTime;

    @Override
    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(String s) {
        updateTime = s;
    }

    @Override
    public List<MusicStore> getDataList() {
        return stores;
    }

    @Override
    public void setDataList(List<MusicStore> musicStores) {
        stores = musicStores;
    }
}
