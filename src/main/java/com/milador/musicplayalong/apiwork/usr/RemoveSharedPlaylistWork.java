/*
 * Removes a shared playlist on the server, then updates the local cache from the server's reply.
 * preExecute sends sharedId as the "ID" JSON parameter and tells the executor to parse the reply
 * as PackedData holding a list of PackedSharePlaylist. onExecuted receives that parsed reply. It
 * first runs DelSharedPlaylistProductWork for the same id on the local data executor. It then
 * turns each returned pack into Playlist objects through SharedPlaylistWork and caches the
 * products of every playlist that has any. handleError does nothing.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSharePlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RemoveSharedPlaylistWork implements
		ModelExecutionHandler<MiladorAPIExecutor, PackedData<List<PackedSharePlaylist>>, List<PackedSharePlaylist>> {

	private String	sharedId;
	
	public RemoveSharedPlaylistWork(String sharedId) {

		this.sharedId = sharedId;
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {

		// The anonymous TypeToken subclass keeps the generic arguments at runtime, so the nested
		// list is parsed into PackedSharePlaylist objects rather than untyped maps.
		Type type = new TypeToken<PackedData<List<PackedSharePlaylist>>>() {
		}.getType();

		Map<String, Object> map = new Hashtable<String, Object>();
		map.put("ID", sharedId);

		executor.setEntityType(type).setJsonParameters(map);

	}

	@Override
	public List<PackedSharePlaylist> onExecuted(Context context, PackedData<List<PackedSharePlaylist>> results)
			throws Exception {

		if (null != results) {

			// This runs before the reply list is examined, so local products stored under sharedId
			// are deleted even when the server sends back an empty or null list.
			Integer intRes = (Integer) ExecutorUtils.dataExecutor(context.getApplicationContext()).setExecutionHandler(new DelSharedPlaylistProductWork(null, sharedId)).execute();

			List<PackedSharePlaylist> list = results.getData();

			// A null or empty list falls through to return null, not an empty list.
			if (null != list && !list.isEmpty()) {

				SharedPlaylistWork work = new SharedPlaylistWork();
				GartetorDBHelper db = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
				Gson gson = new GsonBuilder().create();
				for (PackedSharePlaylist packed : list) {
					// The parsed playlists replace the pack's own field, and the result may be
					// null, which is why it is checked before looping.
					packed.setPlaylists(work.parseToPlaylist(packed, gson));
					if(packed.getPlaylists() != null){
						for (Playlist pl : packed.getPlaylists()) {
							// Playlists without products are skipped, so nothing is cached for
							// them under the pack's shared id.
							if (pl.getPlaylistProducts() != null && !pl.getPlaylistProducts().isEmpty()) {
								work.cachePlaylistProduct(db, packed.getSharedId(), pl);
							}
						}
					}
				}

				return list;
			}
		}
		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}

}
