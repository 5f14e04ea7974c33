/*
 * Wraps a Gson-mapped keyword list and its "UpdateTime" string behind the SystemSet.PackedData
 * contract, and adds an array view of the keywords.
 */
package com.milador.musicplayalong.common.appmodel.entity3;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackedKeyword implements SystemSet.PackedData<String> {

	@SerializedName("List")
	@Expose
	private List<String> data;
	@SerializedName("UpdateTime")
	@Expose
	private String updateTime;

	/**
	 * Returns a new array sized to the list; a null list gives an empty array rather than null.
	 */
	public String[] getDataArray() {
		String[] array = new String[data == null ? 0 : data.size()];
		if (data != null) {
			data.toArray(array);
		}
		return array;
	}

	public List<String> getDataList() {
		return data;
	}

	public void setDataList(List<String> list) {
		data = list;
	}

	@Override
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String s) {
		updateTime = s;
	}

}
