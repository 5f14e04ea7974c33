/*
 * Merges a playlist snapshot from the server into the local ORMLite tables and decides whether the
 * local playlists should be returned. onExecuted compares the snapshot's modified time with the
 * local playlist modify time kept in SharedPrefManager. If the snapshot is newer, it removes stale
 * local playlists, replaces outdated ones, inserts new ones, renumbers the unpinned order and
 * records the server time. It then returns the local set only if local changes exist beyond the
 * previous sync. An older snapshot returns the local set and an equal one returns null; doWork
 * wraps any failure as MusicPlayAlongAPIException.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.DatabaseExecutionHandler;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateNPreparePlaylistWork implements DataWorkV3<PackedPlaylist>,DatabaseExecutionHandler<PackedPlaylist> {
	/**
	 * Server snapshot whose modified times are in seconds, since they are multiplied by 1000
	 * before being compared as Dates.
	 */
	private PackedPlaylist recentPlaylist;

	public UpdateNPreparePlaylistWork(PackedPlaylist recentPlaylist) {
		super();
		this.recentPlaylist = recentPlaylist;
	}

	@Override
	public void preExecute(Context context, LocalDataExecutor paramExecutor) throws Exception {

	}

	@Override
	public PackedPlaylist onExecuted(Context context,OrmLiteSqliteOpenHelper dbHelper) throws Exception {
		SharedPrefManager mSharePrefManager = SharedPrefManager.shared();
		GartetorDBHelper databaseHelper = GartetorDBHelper.getDatabaseHelper(context);
		// Without a usable snapshot, the local playlists are returned unchanged.
		if (recentPlaylist == null || recentPlaylist.getModifiedDateTime() <= 0) {
			return getRecentPlaylist(context);
		}
		Date compareDate = recentPlaylist.getModifiedDateObject();
		// The stored time is in seconds; a stored 0 becomes the epoch, so any positive snapshot
		// time counts as newer.
		Date modifyDate = new Date(mSharePrefManager.getPlaylistModifyDateTime() * 1000L);
		int compare = compareDate.compareTo(modifyDate);
		if (compare > 0) {
			// Evaluated before the database changes and before the server time is updated, because
			// it reads the previous sync time and the untouched local rows.
			boolean hasRecentFromLocal = hasRecentFromLocal(databaseHelper,recentPlaylist.getModifiedDateTime());
			deletePlaylistIfNeed(context,databaseHelper,recentPlaylist);
			updateDataToDB(context,databaseHelper,recentPlaylist);
			reorderPlaylist(context, databaseHelper);
			// Recorded after the merge; on the next run, deletePlaylistIfNeed and
			// hasRecentFromLocal use it as the last sync time.
			mSharePrefManager.setPlaylistUpdateTimeFromServer(recentPlaylist.getModifiedDateTime());
			if(hasRecentFromLocal){
				return getRecentPlaylist(context);
			}
		} else if (compare < 0) {
			return getRecentPlaylist(context);
		}
		// Reached when the times are equal, or when a newer snapshot was merged and no local
		// changes need returning.
		return null;
	}

	@Override
	public PackedPlaylist doWork(Context context, GartetorDBHelper databaseHelper) throws MusicPlayAlongAPIException {
		try {
			return onExecuted(context, databaseHelper);
		} catch (Exception e) {
			e.printStackTrace();
			throw new MusicPlayAlongAPIException(e);
		}
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
	}

	/**
	 * True when local data holds changes the snapshot may lack. With no previous sync, any local
	 * playlist counts. A snapshot older than the last sync gives false. Otherwise it is true if a
	 * playlist was created after the last sync, or if the local modify time is after the snapshot.
	 * Example: last sync 100, snapshot 200, a playlist created at 150 gives true.
	 */
	private boolean hasRecentFromLocal(GartetorDBHelper databaseHelper,long modifiedDateTime) {
		SharedPrefManager mSharedPrefMgr = SharedPrefManager.shared();
		long currentLastModify = mSharedPrefMgr.getPlaylistUpdateTimeFromServer();
		RuntimeExceptionDao<Playlist, String> playlistDao = databaseHelper
				.getPlaylistDao();
		List<Playlist> playlists = playlistDao.queryForAll();
		if (currentLastModify <= 0) {
			return playlists != null
					&& !playlists.isEmpty();
		} else if (currentLastModify > 0
				&& playlists != null && !playlists.isEmpty()) {
			Date lastModify = new Date(currentLastModify
					* 1000L);
			Date modifyDate = new Date(modifiedDateTime
					* 1000L);
			if (modifyDate.compareTo(lastModify) < 0) {
				return false;
			}
			for (Playlist playlist : playlists) {
				if (playlist == null) {
					continue;
				}
				if (playlist.getCreateDateTimeObject().compareTo(lastModify) > 0) {
					return true;
				}
			}
			long playlistModifyDateTime = mSharedPrefMgr
					.getPlaylistModifyDateTime();
			Date localModifyDate = new Date(playlistModifyDateTime
					* 1000L);
			if (localModifyDate.compareTo(modifyDate) > 0) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Runs only after a previous sync and when the snapshot is newer than it. It deletes local
	 * playlists absent from the snapshot whose modify time is not after the last sync, so
	 * playlists created or edited locally since then are kept.
	 */
	private void deletePlaylistIfNeed(Context context, GartetorDBHelper databaseHelper, PackedPlaylist recentPlaylist) {
		SharedPrefManager mSharedPrefMgr = SharedPrefManager.shared();
		long currentLastModify = mSharedPrefMgr.getPlaylistUpdateTimeFromServer();
		if (context == null 
				|| databaseHelper == null 
				|| recentPlaylist == null 
				|| recentPlaylist.getPlaylists() == null
				|| recentPlaylist.getModifiedDateTime() <= 0 
				|| currentLastModify <= 0) {
			return;
		}
		Date currentModify = new Date(recentPlaylist.getModifiedDateTime()
				* 1000L);
		Date lastModify = new Date(currentLastModify
				* 1000L);
		int compare = currentModify.compareTo(lastModify);
		if (compare <= 0) {
			return;
		}
		RuntimeExceptionDao<Playlist, String> playlistDao = databaseHelper
				.getPlaylistDao();
		List<Playlist> recentPlaylists = recentPlaylist.getPlaylists();
		List<String> playlistIds = new ArrayList<String>();
		// Snapshot entries must be non-null here, because getId is called on each one.
		for (Playlist playlist : recentPlaylists) {
			playlistIds.add(playlist.getId());
		}
		List<Playlist> deleteList = new ArrayList<Playlist>();
		List<Playlist> playlists = null;
		QueryBuilder<Playlist, String> queryBuilder = playlistDao
				.queryBuilder();
		try {
			queryBuilder.where().notIn("pl_id", playlistIds);
			playlists = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (playlists != null && !playlists.isEmpty()) {
			for (Playlist playlist : playlists) {
				if (playlist != null
						&& playlist.getModifyDateTimeObject().compareTo(lastModify) <= 0) {
					deleteList.add(playlist);
				}
			}
		}
		if (!deleteList.isEmpty()) {
			RuntimeExceptionDao<PlaylistProductTable, String> playlistProductDao = databaseHelper
					.getPlaylistProductDao();
			// Product rows are deleted before their playlist; a failed product delete is printed
			// and the playlist row is still deleted.
			for (Playlist playlist : deleteList) {
				DeleteBuilder<PlaylistProductTable, String> ppDeleteBuilder = playlistProductDao
						.deleteBuilder();
				try {
					ppDeleteBuilder.where().eq(
							"plp_playlist_id", playlist.getId());
					ppDeleteBuilder.delete();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				playlistDao.delete(playlist);
			}
		}
	}

	/**
	 * For each snapshot playlist, a local copy with an older modify time is deleted with its
	 * product rows so that it gets re-inserted. A missing id is then inserted with its products,
	 * and PlaylistStatusWork runs for it. A local copy that is equal or newer is left untouched.
	 */
	private void updateDataToDB(Context context,GartetorDBHelper databaseHelper,PackedPlaylist recentPlaylist) {
		if (context == null || databaseHelper == null || recentPlaylist == null 
				|| recentPlaylist.getPlaylists() == null || recentPlaylist.getPlaylists().isEmpty()) {
			return;
		}
		List<Playlist> recentPlaylists = recentPlaylist.getPlaylists();
		RuntimeExceptionDao<Playlist, String> playlistDao = databaseHelper
				.getPlaylistDao();
		RuntimeExceptionDao<PlaylistProductTable, String> playlistProductDao = databaseHelper
				.getPlaylistProductDao();
		long recentPlaylistModify = recentPlaylist.getModifiedDateTime();
		SharedPrefManager mSharedPrefMgr = SharedPrefManager.shared();
		// Read once before the loop, so on a first sync (stored 0) the snapshot time is stored
		// even after earlier iterations have already set it.
		long playlistModifyDateTime = mSharedPrefMgr
				.getPlaylistModifyDateTime();
		for (Playlist recentPl : recentPlaylists) {
			if (recentPl == null) {
				continue;
			}
			Playlist dbPl = playlistDao.queryForId(recentPl.getId());
			if (dbPl != null) {
				// update
				Date modifyDateTimeObject = dbPl.getModifyDateTimeObject();
				int compareTo = recentPl.getModifyDateTimeObject().compareTo(
						modifyDateTimeObject);
				if (compareTo > 0) {
					DeleteBuilder<PlaylistProductTable, String> ppDeleteBuilder = playlistProductDao
							.deleteBuilder();
					try {
						ppDeleteBuilder.where().eq(
								"plp_playlist_id", dbPl.getId());
						ppDeleteBuilder.delete();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					if (playlistDao.delete(dbPl) > 0) {
						if (playlistModifyDateTime == 0) {
							mSharedPrefMgr
									.setPlaylistModifyDateTime(recentPlaylistModify);
						}
					}
				}
			}
			// insert
			if (!playlistDao.idExists(recentPl.getId())) {
				int created = playlistDao.create(recentPl);
				// A failed insert skips the products and the status work for that playlist.
				if (created == 0) {
					continue;
				}
				List<PlaylistProductTable> playlistProducts = recentPl
						.getPlaylistProducts();
				if (playlistProducts != null) {
					for (PlaylistProductTable playlistProduct : playlistProducts) {
						if (playlistProduct != null) {
							playlistProductDao.create(playlistProduct);
						}
					}
				}
				// Runs synchronously for each inserted playlist; a failure is only printed.
				LocalDataExecutor executor = ExecutorUtils
						.dataExecutor(context.getApplicationContext());
				try {
					executor.setExecutionHandler(
									new PlaylistStatusWork(recentPl.getId()))
									.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (playlistModifyDateTime == 0) {
					mSharedPrefMgr
							.setPlaylistModifyDateTime(recentPlaylistModify);
				}
			}
		}
	}

	/**
	 * Unpinned playlists, newest modify time first, are numbered 1..n; pinned ones keep their
	 * order. Example: unpinned playlists modified at 30, 20 and 10 get orders 1, 2 and 3.
	 */
	private void reorderPlaylist(Context context,
			GartetorDBHelper databaseHelper) {
		RuntimeExceptionDao<Playlist, String> playlistDao = databaseHelper
				.getPlaylistDao();
		QueryBuilder<Playlist, String> queryBuilder = playlistDao
				.queryBuilder();
		List<Playlist> playlists = null;
		try {
			queryBuilder.where().eq("pl_pinned", false);
			queryBuilder.orderBy("pl_modify_datetime", false);
			playlists = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (playlists != null) {
			int i = 0;
			for (Playlist playlist : playlists) {
				playlist.setOrder(++i);
				playlistDao.update(playlist);
			}
		}

	}

	/**
	 * Loads all playlists through GetAllPlaylistsWork in simple mode, attaches each playlist's
	 * product rows sorted by plp_order, and packs them with the stored local modify time.
	 */
	private PackedPlaylist getRecentPlaylist(Context context) {
		SharedPrefManager mSharedPrefMgr = SharedPrefManager.shared();
		LocalDataExecutor executor = ExecutorUtils.dataExecutor(context);
		GetAllPlaylistsWork getAllPlaylists = new GetAllPlaylistsWork();
		getAllPlaylists.setSimplePlaylists(true);
		List<Playlist> playlists = null;
		executor.setExecutionHandler(getAllPlaylists);
		try {
			playlists = (List<Playlist>) executor.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when loading failed or no local modify time has ever been stored, even if playlists
		// exist.
		if (playlists == null
				|| mSharedPrefMgr.getPlaylistModifyDateTime() <= 0) {
			return null;
		}
		RuntimeExceptionDao<PlaylistProductTable, String> playlistPtDao = GartetorDBHelper
				.getDatabaseHelper(context).getPlaylistProductDao();
		for (Playlist playlist : playlists) {
			if (playlist == null) {
				continue;
			}
			QueryBuilder<PlaylistProductTable, String> queryBuilder = playlistPtDao
					.queryBuilder();
			try {
				queryBuilder.where().eq("plp_playlist_id",
						playlist.getId());
				queryBuilder.orderBy("plp_order", true);
				List<PlaylistProductTable> query = queryBuilder.query();
				playlist.setPlaylistProducts(query);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		PackedPlaylist packedPlaylist = new PackedPlaylist();
		packedPlaylist.setModifiedDateTime(mSharedPrefMgr
				.getPlaylistModifyDateTime());
		packedPlaylist.setPlaylists(playlists);
		return packedPlaylist;
	}
}
