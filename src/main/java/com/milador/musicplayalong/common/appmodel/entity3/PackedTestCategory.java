/*
 * Holds a Gson-mapped block of TestCategory records from the "List" array, with its "UpdateTime"
 * string. Both are read and written through the SystemSet.PackedData contract.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedTestCategory implements SystemSet.PackedData<TestCategory> {

	@SerializedName("List")
	@Expose
	private List<TestCategory> data;
	@SerializedName("UpdateTime")
	@Expose
	private String updateTime;

	@Override
	public List<TestCategory> getDataList() {
		return data;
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
	public void setDataList(List<TestCategory> list) {
		data = list;
	}

}
