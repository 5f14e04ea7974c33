/*
 * Builds a request that shares one or more local playlists with a set of users. beforeCallApi sets
 * the expected reply to PackedData of String and fills the caller's params map through getParams.
 * getParams loads each playlist through GetPlaylistWork and attaches its products from the
 * playlist-product table in plp_order. It wraps the playlists in a SharingPlaylistPack stamped
 * with the current time, serializes the pack with Gson and adds the target user ids as a
 * comma-separated "MemberList". onCalled returns the reply's data string, or null when there is no
 * reply.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.SharingPlaylistPack;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SharePlaylistWork implements ApiWorkV3<String> {

	/**
	 * Stays null when the list constructor gets a null or empty list, and getParams then adds no
	 * playlist content or title.
	 */
	private String[]			playlistIds;
	private List<GartetorUser>	targets;

	public SharePlaylistWork() {
		super();
	}

	public SharePlaylistWork(String playlistId, List<GartetorUser> targets) {
		this();
		this.playlistIds = new String[] { playlistId };
		this.targets = targets;
	}

	public SharePlaylistWork(List<String> playlistIds, List<GartetorUser> targets) {
		this();
		if (null != playlistIds && !playlistIds.isEmpty()) {
			this.playlistIds = new String[playlistIds.size()];
			// The array is sized exactly to the list, so toArray fills it in place.
			playlistIds.toArray(this.playlistIds);
		}
		this.targets = targets;
	}

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		Type type = new TypeToken<PackedData<String>>() {
		}.getType();
		config.setEntityType(type);

		// getParams puts its entries into the same map object the caller passed. Those puts are
		// what reach the caller, not the assignment to the local variable.
		params = getParams(params, context, playlistIds, targets, config);
	}

	@Override
	public String onCalled(Context context, PackedData<String> result) throws Exception {

		String uid = null;
		if (null != result) {
			uid = result.getData();
		}

		return uid;
	}

	public Map<String, Object> getParams(Map<String, Object> params, Context context, String[] playlistIds, List<GartetorUser> targets,
			RestAPIConfig apiConfig) {

		if (null != playlistIds && playlistIds.length > 0) {

			ArrayList<Playlist> listSelect = new ArrayList<Playlist>();
			Playlist playlist = null;
			for (String item : playlistIds) {

				// An empty id or a failed load yields null and is dropped. For example, three ids
				// with one missing give a two-element array.
				playlist = queryPlaylist(context, item);
				if (null != playlist) {

					listSelect.add(playlist);
				}

			}

			Playlist[] playlistArray = null;
			if (!listSelect.isEmpty()) {

				// The title is taken from the first playlist that loaded, even when several are
				// shared.
				params.put("Title", listSelect.get(0).getName());
				GartetorDBHelper db = GartetorDBHelper.getDatabaseHelper(context.getApplicationContext());
				RuntimeExceptionDao<PlaylistProductTable, String> tableDao = db.getPlaylistProductDao();
				QueryBuilder<PlaylistProductTable, String> query;

				playlistArray = new Playlist[listSelect.size()];
				int i = 0;
				for (Playlist item : listSelect) {

					query = tableDao.queryBuilder();
					try {
						// Products are read per playlist in ascending plp_order. A SQLException is
						// printed, and the playlist is still shared with whatever products it
						// already held.
						query.where().eq("plp_playlist_id", item.getId());
						query.orderBy("plp_order", true);
						item.setPlaylistProducts(query.query());
					}
					catch (SQLException e) {
						e.printStackTrace();
					}

					playlistArray[i] = item;
					i++;
				}
			} else {

				// When no playlist loads, the pack is still sent with an empty playlist array and
				// no Title.
				playlistArray = new Playlist[0];
			}

			SharingPlaylistPack sharingItem = new SharingPlaylistPack();
			sharingItem.setPlaylists(playlistArray);
			// Milliseconds are divided down to whole seconds, for example 12345678 ms becomes
			// 12345.
			sharingItem.setSharingDateTime(System.currentTimeMillis() / 1000L);

			GsonBuilder builder = new GsonBuilder();
			// Only fields marked @Expose are written. Dates use the adapter taken from the
			// config's parser.
			builder.registerTypeAdapter(Date.class, apiConfig.getParser().getAdapter(Date.class)).excludeFieldsWithoutExposeAnnotation();
			Gson gson = builder.create();
			String jsonText = gson.toJson(sharingItem);

			params.put("JosnContent", jsonText);
		}

		if (null != targets) {

			StringBuilder buf = new StringBuilder();
			int i = 0;
			int size = targets.size();
			// Joins the user ids with commas and no trailing separator, for example users u1, u2
			// and u3 give "u1,u2,u3".
			for (; i < size; i++) {

				if (i == 0) {

					buf.append(targets.get(i).getUserId());

				} else {

					buf.append(",").append(targets.get(i).getUserId());
				}
			}

			// An empty targets list builds nothing, so "MemberList" is left out rather than sent
			// empty.
			if (buf.length() > 0) {
				params.put("MemberList", buf.toString());
			}
		}

		return params;
	}

	private Playlist queryPlaylist(Context context, String playlistId) {

		Playlist plist = null;
		// An empty or null id returns null without touching the local data executor.
		if (!TextUtils.isEmpty(playlistId)) {

			LocalDataExecutor subexec = ExecutorUtils.dataExecutor(context);
			GetPlaylistWork getPlaylistWork = new GetPlaylistWork(playlistId);
			getPlaylistWork.setSimplePlaylist(true);
			subexec.setExecutionHandler(getPlaylistWork);
			try {

				// Any exception from the sub-execution is printed and swallowed, so the caller
				// only sees null.
				plist = (Playlist) subexec.execute();
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		return plist;
	}
}
