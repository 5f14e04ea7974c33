/*
 * Shares an already shared playlist with more users. beforeCallApi sets the expected reply to
 * PackedData of String and adds parameters to the caller's map through getParams. getParams joins
 * the target user ids into "MemberList" and always adds the shared playlist id under "ID".
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ShareSharedPlaylistWork implements ApiWorkV3<String> {

	private String				sharedPlaylistId;
	private List<GartetorUser>	targets;

	public ShareSharedPlaylistWork(String sharedPlaylistId, List<GartetorUser> targets) {
		
		this.sharedPlaylistId = sharedPlaylistId;
		this.targets = targets;
	}

	/**
	 * Leaves both fields null, so getParams omits "MemberList" and puts a null "ID".
	 */
	public ShareSharedPlaylistWork() {

	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {

		Type type = new TypeToken<PackedData<String>>() {
		}.getType();
		config.setEntityType(type);

		// The entries reach the caller through puts into the passed map, not through the
		// reassignment of the local variable.
		params = getParams(params, sharedPlaylistId, targets);
	}

	@Override
	public String onCalled(Context context, PackedData<String> result) throws Exception {

		if (null != result) {
			result.getData();
		}

		return null;
	}

	public Map<String, Object> getParams(Map<String, Object> params, String sharedPlaylistId, List<GartetorUser> targets) {

		if (null != targets) {

			StringBuilder buf = new StringBuilder();
			int i = 0;
			int size = targets.size();
			// For example, users a and b produce "a,b", and a single user produces just that id.
			for (; i < size; i++) {

				if (i == 0) {

					buf.append(targets.get(i).getUserId());

				} else {

					buf.append(",").append(targets.get(i).getUserId());
				}
			}

			// A null or empty target list leaves "MemberList" out.
			if (buf.length() > 0) {
				params.put("MemberList", buf.toString());
			}
		}

		// Put unconditionally, even when no targets were given.
		params.put("ID", sharedPlaylistId);

		return params;
	}
}
