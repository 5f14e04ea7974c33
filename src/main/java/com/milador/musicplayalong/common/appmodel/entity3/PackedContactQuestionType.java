/*
 * Wraps a list of ContactQuestionType under the JSON key "List", with its "UpdateTime" stamp, and
 * exposes both through the SystemSet.PackedData accessor methods. Both fields carry Expose, which
 * matters when Gson is set to skip fields without that annotation.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedContactQuestionType implements SystemSet.PackedData<ContactQuestionType>{
    @Expose
    @SerializedName("UpdateTime")
    private String updateTime;
    @Expose
    @SerializedName("List")
    private List<ContactQuestionType> data;

    @Override
    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String getUpdateTime() {
        return updateTime;
    }

    @Override
    public List<ContactQuestionType> getDataList() {
        return data;
    }

    @Override
    public void setDataList(List<ContactQuestionType> data) {
        this.data = data;
    }
}
