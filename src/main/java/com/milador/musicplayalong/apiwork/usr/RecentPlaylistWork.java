/*
 * Fetches the user's most recent playlist. It declares PackedData<PlaylistJson> as the response
 * type and unwraps its data, returning null when the response itself is null. PlaylistSyncWork
 * uses it as its first step.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistJson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class RecentPlaylistWork implements ApiWorkV3<PlaylistJson> {

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<PlaylistJson>>() {}.getType());
	}

	@Override
	public PlaylistJson onCalled(Context context, PackedData<PlaylistJson> result) throws Exception {
		if (result != null) {
			// The data can still be null inside a non-null response, and that null is passed
			// through.
			return result.getData();
		}
		return null;
	}
}
