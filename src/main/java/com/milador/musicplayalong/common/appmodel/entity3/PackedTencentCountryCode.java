/*
 * Holds a Gson-mapped block of TencentCountryCode records: the "List" array and its "UpdateTime"
 * string. Both are read and replaced only through the SystemSet.PackedData getters and setters.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedTencentCountryCode implements SystemSet.PackedData<TencentCountryCode> {

	@SerializedName("List")
	@Expose
	private List<TencentCountryCode> data;

	@SerializedName("UpdateTime")
	@Expose
	private String updateTime;

	@Override
	public void setUpdateTime(String s) {
		updateTime = s;
	}

	@Override
	public String getUpdateTime() {
		return updateTime;
	}

	@Override
	public List<TencentCountryCode> getDataList() {
		return data;
	}

	@Override
	public void setDataList(List<TencentCountryCode> list) {
		data = list;
	}
}
