/*
 * Runs a playlist sync in three steps. It fetches the recent playlist from the server with
 * RecentPlaylistWork. It merges that into local data with UpdateNPreparePlaylistWork, even when
 * the fetch returned null. It uploads the merged result with PlaylistUploadWork only when the
 * result carries a positive modify time. The upload's response string is returned, or "0" when
 * nothing was uploaded.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.ApiWorkerV3;
import com.milador.musicplayalong.api.DataWorkerV3;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistJson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

public class PlaylistSyncWork implements DatabaseExecutionHandler<String> {
	@Override
	public void preExecute(Context context, LocalDataExecutor executor) throws Exception {}

	@Override
	public String onExecuted(Context context, OrmLiteSqliteOpenHelper helper) throws Exception {
		// The same token authorizes both the fetch and the upload.
		String tokenId = SharedPrefManager.shared().getTokenId();
		PlaylistJson remotePlaylist = null;
		ApiWorkerV3.Builder<PlaylistJson> buildProduct = new ApiWorkerV3.Builder<PlaylistJson>(context.getApplicationContext());
		buildProduct.setApiId(R.string.api_usr_get_recent_playlist).setTokenId(tokenId).setApiWork(new RecentPlaylistWork());
		remotePlaylist = buildProduct.build().call();
		
		PackedPlaylist syncedPlaylist = null;
		if (remotePlaylist != null) {
			syncedPlaylist = remotePlaylist.parseToPackedPlaylist();
		}
		DataWorkerV3.Builder<PackedPlaylist> build = new DataWorkerV3.Builder<PackedPlaylist>(context.getApplicationContext());
		// When the fetch yields nothing, null is passed in so the local merge still runs.
		build.setWork(new UpdateNPreparePlaylistWork(syncedPlaylist));
		syncedPlaylist = build.build().call();
		
		// A null result or a modify time of 0 or less means there is nothing to upload, so "0" is
		// returned without a call.
		if (syncedPlaylist != null && syncedPlaylist.getModifiedDateTime() > 0) {
			ApiWorkerV3.Builder<String> uploadBuilder = new ApiWorkerV3.Builder<String>(context.getApplicationContext());
			uploadBuilder.setApiId(R.string.api_usr_upload_playlist).setTokenId(tokenId).setApiWork(new PlaylistUploadWork(syncedPlaylist));
			return uploadBuilder.build().call();
		}
		else {
			return "0";
		}
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}
}
