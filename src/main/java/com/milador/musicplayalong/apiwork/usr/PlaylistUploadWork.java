/*
 * Prepares the playlist upload request for two executor styles. preExecute serves
 * MiladorAPIExecutor and beforeCallApi serves the ApiWorkV3 route. Both declare PackedData<String>
 * as the response type and serialize the playlists plus their modify time into one JSON string
 * under "JosnList". onExecuted and onCalled both unwrap the returned string. With a null playlist,
 * only the response type is set and no parameter is added.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class PlaylistUploadWork implements ApiWorkV3<String>, ModelExecutionHandler<MiladorAPIExecutor, PackedData<String>, String> {
	private PackedPlaylist updatePlaylist;
	
	public PlaylistUploadWork(PackedPlaylist updatePlaylist) {
		this.updatePlaylist = updatePlaylist;
	}
	
	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		// The executor needs the response type before the call so it can parse the reply into
		// PackedData<String>.
		executor.setEntityType(new TypeToken<PackedData<String>>() {}.getType());
		
		if (updatePlaylist != null) {
			Map<String, Object> jsonLists = new HashMap<String, Object>();
			jsonLists.put("playlist", updatePlaylist.getPlaylists());
			jsonLists.put("modify_datetime", updatePlaylist.getModifiedDateTime());
			
			// Only @Expose fields are written, and Dates go through
			// RestAPIConfig.DATE_DESERIALIZER.
			Gson gson = new GsonBuilder()
											.registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER)
											.excludeFieldsWithoutExposeAnnotation()
											.create();
			Map<String, Object> params = new Hashtable<String, Object>();
			// The key is sent exactly as spelled, holding the whole JSON object as a string.
			params.put("JosnList", gson.toJson(jsonLists));
			executor.setJsonParameters(params);
		}
	}
	
	@Override
	public String onExecuted(Context context, PackedData<String> result) throws Exception {
		if (result != null) {
			return result.getData();
		}
		
		return null;
	}
	

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<String>>() {}.getType());
		
		if (updatePlaylist != null) {
			Map<String, Object> jsonLists = new HashMap<String, Object>();
			jsonLists.put("playlist", updatePlaylist.getPlaylists());
			jsonLists.put("modify_datetime", updatePlaylist.getModifiedDateTime());
			
			// The Date adapter comes from the config's own parser, so dates are written in the
			// same format the API layer uses.
			Gson gson = new GsonBuilder()
							.registerTypeAdapter(Date.class, config.getParser().getAdapter(Date.class))
							.excludeFieldsWithoutExposeAnnotation()
							.create();
			
			// Added to the caller's params map rather than replacing it, so any parameters already
			// there are kept.
			params.put("JosnList", gson.toJson(jsonLists));
		}
	}
	
	@Override
	public String onCalled(Context context, PackedData<String> result) throws Exception {
		if (result != null) {
			return result.getData();
		}
		return null;
	}
	

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}
}
