/*
 * Requests a shareable link for one local playlist. preExecute asks getParam for the parameters
 * and tells the executor to parse the reply as PackedData of SharedPlaylistLink. getParam loads
 * the playlist through GetPlaylistWork and attaches its products in plp_order. It wraps the
 * playlist in a SharingPlaylistPack stamped in seconds, serializes it with Gson restricted to
 * @Expose fields, and returns the "Title" and "JsonContent" entries. onExecuted hands back the
 * link only when the reply reports success.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistLink;
import com.milador.musicplayalong.common.appmodel.entity3.SharingPlaylistPack;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SharedPlaylistLinkWork implements
		ModelExecutionHandler<MiladorAPIExecutor, PackedData<SharedPlaylistLink>, SharedPlaylistLink> {

	private String	playlistId;

	public SharedPlaylistLinkWork(String playlistId) {
		super();
		this.playlistId = playlistId;
	}

	/**
	 * Leaves playlistId null, so getParam returns an empty map and the request carries no
	 * parameters.
	 */
	public SharedPlaylistLinkWork() {
		super();
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {

		Type type = new TypeToken<PackedData<SharedPlaylistLink>>() {
		}.getType();
		HashMap<String, String> params = getParam(context, playlistId);
		// Raw cast, because a HashMap<String, String> cannot be passed as Map<String, Object>
		// directly.
		executor.setEntityType(type).setJsonParameters((Map) params);

	}

	public HashMap<String, String> getParam(Context context, String playlistId) {

		HashMap<String, String> params = new HashMap<String, String>();
		// An empty or null id skips all loading and returns the empty map.
		if (!TextUtils.isEmpty(playlistId)) {

			LocalDataExecutor subexec = ExecutorUtils.dataExecutor(context);
			GetPlaylistWork getPlaylistWork = new GetPlaylistWork(playlistId);
			getPlaylistWork.setSimplePlaylist(true);
			subexec.setExecutionHandler(getPlaylistWork);

			Playlist playlist = null;
			try {
				// A failed load is printed and leaves playlist null, which again yields an empty
				// map.
				playlist = (Playlist) subexec.execute();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}

			if (playlist != null) {

				params.put("Title", playlist.getName());

				GartetorDBHelper db = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
				RuntimeExceptionDao<PlaylistProductTable, String> tableDao = db.getPlaylistProductDao();
				QueryBuilder<PlaylistProductTable, String> query;

				query = tableDao.queryBuilder();
				try {
					// Products are ordered ascending by plp_order. A SQLException is printed and
					// the pack is still built with the playlist as loaded.
					query.where().eq("plp_playlist_id", playlist.getId());
					query.orderBy("plp_order", true);
					playlist.setPlaylistProducts(query.query());
				}
				catch (SQLException e) {
					e.printStackTrace();
				}

				SharingPlaylistPack sharingItem = new SharingPlaylistPack();
				sharingItem.setPlaylists(new Playlist[] { playlist });
				// Seconds since the epoch, for example 98765432 ms becomes 98765.
				sharingItem.setSharingDateTime(System.currentTimeMillis() / 1000L);

				GsonBuilder builder = new GsonBuilder();
				// The Date adapter here is the static RestAPIConfig.DATE_DESERIALIZER, not one
				// taken from a config's parser.
				builder.registerTypeAdapter(Date.class, RestAPIConfig.DATE_DESERIALIZER).excludeFieldsWithoutExposeAnnotation();
				Gson gson = builder.create();
				String jsonText = gson.toJson(sharingItem);
				params.put("JsonContent", jsonText);

			}
		}
		return params;
	}

	@Override
	public SharedPlaylistLink onExecuted(Context context, PackedData<SharedPlaylistLink> results) throws Exception {

		// A missing or unsuccessful reply returns null without throwing, unlike the
		// verification-code works.
		if (results != null) {
			if (results.isSuccessful()) {

				return results.getData();

			}
		}
		return null;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {

	}

}
