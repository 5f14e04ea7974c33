/*
 * Wraps a list of ErrorCode under the JSON key "List", with its "UpdateTime" stamp, and exposes
 * both through the SystemSet.PackedData accessors. Expose on both fields keeps them included when
 * Gson skips fields that lack the annotation.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.milador.lib.model.entity.ErrorCode;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedErrorCode implements SystemSet.PackedData<ErrorCode> {
    @Expose
    @SerializedName("UpdateTime")
    private String updateTime;
    @Expose
    @SerializedName("List")
    private List<ErrorCode> errors;

    @Override
    public List<ErrorCode> getDataList() {
        return errors;
    }

    @Override
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setDataList(List<ErrorCode> errors) {
        this.errors = errors;
    }
}
