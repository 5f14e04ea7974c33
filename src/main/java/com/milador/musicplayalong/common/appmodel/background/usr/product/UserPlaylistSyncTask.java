/*
 * Runnable that syncs the user's playlists in one pass. It asks AppModelManager for the user's
 * products info asynchronously, then waits on its own monitor until the response arrives or the
 * task is stopped. It then saves the counts, merges the server playlists locally, uploads local
 * changes, loads every playlist, and starts a product-detail sync for their distinct product IDs.
 * The response subscriber and stopTask share the myProductsInfo and stop fields with the running
 * thread and wake it with notify. The loop body runs at most once, because it ends by calling
 * stopTask.
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.usr.PlaylistUploadWork;
import com.milador.musicplayalong.apiwork.usr.UpdateNPreparePlaylistWork;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class UserPlaylistSyncTask implements Runnable {
    /**
     * Set by the response callback, then taken and cleared by the loop thread.
     */
    private PackedMyProductsInfo myProductsInfo;
    private boolean finishing;
    /**
     * Set by stopTask, and checked before the fetch, at each loop test and before waiting.
     */
    private boolean stop;
    private Context context;

    public UserPlaylistSyncTask(Context context) {
        this.context = context;
    }

    public PackedMyProductsInfo getMyProductsInfo() {
        return myProductsInfo;
    }

    public void setMyProductsInfo(PackedMyProductsInfo myProductsInfo) {
        this.myProductsInfo = myProductsInfo;
    }

    public boolean isFinishing() {
        return finishing;
    }

    public void setFinishing(boolean finishing) {
        this.finishing = finishing;
    }

    public boolean isStop() {
        return stop;
    }

    public void stopTask() {
        this.stop = true;
        // Wakes the task's thread if it is waiting, so it sees the stop and ends.
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        AppModelManager modelManager = AppModelManager.shared();
        if (modelManager == null) {
            AppModelManager.initManager(context.getApplicationContext());
            modelManager = AppModelManager.shared();
        }
        // A task that is stopped or interrupted before it starts skips the fetch.
        // Thread.interrupted also clears the thread's interrupt flag.
        if (modelManager != null && !isStop() && !Thread.interrupted()) {
            modelManager.asyncFetchMyProductsInfo().subscribe(new RxUtils.ResponseSubscriber<PackedMyProductsInfo>(context) {
                @Override
                public void onResponseNext(PackedMyProductsInfo packedMyProductsInfo) {
                    if (packedMyProductsInfo != null) {
                        setMyProductsInfo(packedMyProductsInfo);
                    }
                    else {
                        // A null response stops the task. If the loop thread is already waiting,
                        // it wakes and still runs one pass without info, syncing only local
                        // playlists. Otherwise the loop is skipped.
                        stopTask();
                    }
                    // Notifying under the task's monitor wakes the loop thread waiting in run.
                    synchronized (UserPlaylistSyncTask.this) {
                        UserPlaylistSyncTask.this.notify();
                    }
                }

                @Override
                public void onResponseError(Throwable throwable) {
                    super.onResponseError(throwable);
                    // A failed fetch stops the task too, and stopTask wakes the loop below.
                    stopTask();
                }
            });

        }
        // If the task was stopped or interrupted before this point, the whole sync is skipped.
        while (!isStop() && !Thread.interrupted()) {
            synchronized (this) {
                try {
                    // A response that came before this point has already notified, so the wait
                    // is skipped.
                    if (getMyProductsInfo() == null && !isStop()) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // The info is taken and cleared here, so each response is used only once.
            PackedMyProductsInfo myProductsInfo = getMyProductsInfo();
            setMyProductsInfo(null);
            UsrProductSyncManager syncManager = UsrProductSyncManager.shared();
            if (syncManager == null) {
                UsrProductSyncManager.init(context);
                syncManager = UsrProductSyncManager.shared();
            }
            SharedPrefManager prefManager = SharedPrefManager.shared();
            PackedPlaylist packedPlaylist = null;
            if (myProductsInfo != null) {
                // Counts are stored only when a response exists, and SharedPrefManager is created
                // on demand.
                if (null == prefManager) {
                    SharedPrefManager.init(context.getApplicationContext());
                    prefManager = SharedPrefManager.shared();
                }
                if (null != prefManager) {
                    prefManager.setMyProductListCount(myProductsInfo.getPurchasedProductCount());
                    prefManager.setFavoriteCount(myProductsInfo.getFavoriteProductCount());
                }
                // Playlists arrive as a JSON string inside the response. The string goes through
                // GartetorUtils.PlaylistStringParse before Gson maps it to PackedPlaylist, and a
                // null or empty string leaves packedPlaylist null.
                String playlistJson = myProductsInfo.getPlaylistsJsonString();
                if (!TextUtils.isEmpty(playlistJson)) {
                    Gson gson = new GsonBuilder().create();
                    Type playlistType = new TypeToken<PackedPlaylist>() {
                    }.getType();
                    packedPlaylist = gson.fromJson(
                        GartetorUtils.PlaylistStringParse(playlistJson), playlistType);
                }
            }
            //播放列表同步
            LocalDataExecutor ex = ExecutorUtils.dataExecutor(context);
            // UpdateNPreparePlaylistWork runs even when packedPlaylist is null. Its result
            // replaces packedPlaylist, and if it fails packedPlaylist becomes null, so no upload
            // follows.
            ex.setExecutionHandler(new UpdateNPreparePlaylistWork(packedPlaylist));
            try {
                packedPlaylist = (PackedPlaylist) ex.execute();
            } catch (Exception e) {
                e.printStackTrace();
                packedPlaylist = null;
            }
            // Only a result with a positive modified timestamp is uploaded. Upload errors are
            // printed and the sync goes on.
            if (packedPlaylist != null && packedPlaylist.getModifiedDateTime() > 0) {
                MiladorAPIExecutor uploadExecutor = ExecutorUtils.apiExecutor(context, R.string.api_usr_upload_playlist);
                uploadExecutor.setToken(prefManager.getTokenId())
                    .setExecutionHandler(new PlaylistUploadWork(packedPlaylist));
                try {
                    String guid = (String) uploadExecutor.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LocalDataExecutor playlistsLoadExecutor = ExecutorUtils.dataExecutor(context);
            playlistsLoadExecutor.setExecutionHandler(new GetAllPlaylistWork2());
            ArrayList<Playlist> allPlaylists = new ArrayList<>();
            try {
                // Listeners get the loaded playlists even when the list is null. If loading
                // throws, both the notification and the product sync are skipped, because
                // allPlaylists stays empty.
                List<Playlist> playlists = (List<Playlist>) playlistsLoadExecutor.execute();
                if (syncManager != null) {
                    syncManager.notifyOnLoadedPlaylistListener(playlists);
                }
                if (playlists != null) {
                    allPlaylists.addAll(playlists);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!allPlaylists.isEmpty()) {
                RuntimeExceptionDao<PlaylistProductTable, String> playlistProductDao =
                    GartetorDBHelper.getDatabaseHelper(context).getPlaylistProductDao();
                HashSet<String> productIdSet = new HashSet<String>();
                ArrayList<String> allProductIds = new ArrayList<String>();
                // Null playlists are skipped, and each playlist's product rows come from a query
                // on plp_playlist_id.
                for (Playlist playlist : allPlaylists) {
                    if (playlist == null) {
                        continue;
                    }
                    List<PlaylistProductTable> tables = playlistProductDao.queryForEq(
                        "plp_playlist_id", playlist.getId());

                    // The set keeps each ID once in first-seen order: playlists holding [a,b] and
                    // [b,c] give [a,b,c].
                    for (PlaylistProductTable playlistProductTable : tables) {
                        if (productIdSet.add(playlistProductTable.getProductId())) {
                            allProductIds.add(playlistProductTable.getProductId());
                        }
                    }
                }
                String[] playlistIds = new String[allProductIds.size()];
                allProductIds.toArray(playlistIds);
                // A product sync starts only when there are IDs and no playlist product sync is
                // already running.
                if (playlistIds.length > 0 && !syncManager.playlistsProductsSyncTaskIsRunning()) {
                    syncManager.startPlaylistProductsSync(playlistIds);
                }
            }
            // Stopping here ends the loop after this single pass.
            this.stopTask();
        }
        // The Context reference is dropped when run ends, whatever path was taken.
        this.context = null;
    }
}
