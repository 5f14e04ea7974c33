/*
 * Keeps the user's playlists in shared preferences and syncs them with the server. Each public
 * edit method goes through updatePlaylist. It records the edit in one of five pending-action
 * lists, applies it to the stored copy at once, posts UPDATE_LOCAL_PLAYLIST_SUCCESS, raises the
 * need-upload flag and calls upload. upload pulls the server copy, replays the pending actions
 * over it in getMergedPlayList and sends the result; only the newest upload that succeeds clears
 * the pending lists and the flag, and a failure schedules a retry on mTimer. The stored copy, the
 * pending lists and the flag live in SharedPrefManager and are shared by the query path, the edit
 * path, the RxJava io-thread callbacks and the timer thread.
 */
package com.milador.musicplayalong.manager;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistJson;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.eventbus.EventBusUtil;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.eventbus.MyEventCode;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 用户歌单管理类，负责本地存储的用户歌单与服务器之间的同步
 * <p/>
 * 添加、删除歌单，添加、删除歌单中的歌曲以及修改歌单名字后，
 * 会先更新本地存储的歌单并记录本次操作，再把合并后的歌单上传至服务器。
 * 上传成功后清空已记录的操作，上传失败则稍后重试。
 */
public class MySongDataManager {

    /**
     * Background timer used by upload's error path to retry ten seconds later; each failure
     * schedules its own task on this timer's single thread.
     */
    Timer mTimer = new Timer();

    /**
     * One Gson instance serialises every list and playlist this class writes back to preferences.
     */
    private Gson mGson = new Gson();
    /**
     * Counts the uploads started. Only the latest one saves its merge locally and clears the
     * pending actions, so an edit made while an earlier upload is in flight stays for its own.
     */
    private final AtomicInteger mUploadCount = new AtomicInteger();
    /**
     * Store for the synced playlist JSON, the five pending-action lists and the need-upload flag;
     * updatePlaylist looks it up again if this field is ever null.
     */
    SharedPrefManager mPrefManager = SharedPrefManager.shared(GartetorApplication.getApp());

    /**
     * Holds the shared instance, built when Holder is first initialised through getInstance; JVM
     * class initialisation runs that creation once even across threads.
     */
    public static class Holder {
        private static final MySongDataManager sManager = new MySongDataManager();

        public static MySongDataManager getInstance() {
            return sManager;
        }
    }

    //获取服务器上的歌单并保存在本地
    public void query() {
        // Replaces the stored list with the server's raw JSON as is; pending actions are not
        // merged in here and stay recorded for the next upload. Both the request and the write run
        // on io threads.
        AppModelManager.shared().getMyPlaylist()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<PackedData<PlaylistJson>>() {
                    @Override
                    public void call(PackedData<PlaylistJson> packedData) {
                        SharedPrefManager.shared(GartetorApplication.getApp()).setUserPlayList(packedData.getData().getJson());
                    }
                });
    }

    /**
     * Replays the recorded pending actions over the playlists pulled from the server and returns
     * the result stamped with the current time. It works in place: locally added playlists are
     * appended to the pulled list, and the pulled Playlist objects themselves are renamed and have
     * songs added or removed.
     */
    private PackedPlaylist getMergedPlayList(final PackedPlaylist pulledUserPlayList) {
        PackedPlaylist mergedPlayList = new PackedPlaylist();
        List<Playlist> mergedPlayListList = new ArrayList<>();
        List<Playlist> queriedPlaylists = pulledUserPlayList.getPlaylists();
        // With no playlists on the server, the stored local copy is returned as the merge result;
        // updatePlaylist has already applied every edit to that copy, so no actions are replayed.
        if (queriedPlaylists == null || queriedPlaylists.size() == 0) {
            PackedPlaylist savedLocalDataPlayList = mPrefManager.getUserPlayList();
            savedLocalDataPlayList.setModifiedDateTime(System.currentTimeMillis());
            return savedLocalDataPlayList;
        }
        // Pending actions are read fresh from preferences at merge time, so edits recorded after
        // upload was called but before the server reply arrived are included.
        List<Playlist> userPlayListNeedAdd = mPrefManager.getUserNewAddedPlayList();
        List<String> userPlayListNeedDeletePlayListId = mPrefManager.getUserNewDeletedPlayListIds();
        // Each map keeps one action per playlist id, the last one in its stored list; for added
        // songs that last one carries the combined ids, because updatePlaylist appends a combined
        // action after the earlier one.
        HashMap<String, PlaylistAction> playlistAddSongsMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(mPrefManager.getUserNewAddSongsPlayListActionList());
        HashMap<String, PlaylistAction> playListDeleteSongsMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(mPrefManager.getUserNewDeleteSongsPlayActionList());
        HashMap<String, PlaylistAction> playListUpdateNameMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(mPrefManager.getUserNewUpdateNamePlayList());

        //如果本地新增的歌单数大于0,那就把它添加到api成功返回的歌单list里去
        if (userPlayListNeedAdd.size() > 0) {
            // Locally created playlists are appended so the loop below also applies renames and
            // song edits recorded for them.
            queriedPlaylists.addAll(userPlayListNeedAdd);
        }
        //遍历用户的playList数据
        for (Playlist loopPlayList : queriedPlaylists) {
            // Stays true only if no rename, add-songs or delete-songs action touched this
            // playlist; such untouched playlists are added once at the end unless they are
            // deleted.
            boolean isPlayListNeedAddToMergePlayList = true;
            String readingPlayListId = loopPlayList.getId();
            if (playListUpdateNameMap.containsKey(readingPlayListId)) {//playList的名称有更新的情况下就加入list中
                PlaylistAction playListAction = playListUpdateNameMap.get(readingPlayListId);
                loopPlayList.setName(playListAction.getNewPlaylistName());
                mergedPlayListList.add(loopPlayList);
                isPlayListNeedAddToMergePlayList = false;
            }
            // A playlist can have a rename and song actions at once; the song branches drop any
            // same-id entry from the merged list before re-adding it, so it appears once.
            if (playlistAddSongsMap.containsKey(readingPlayListId)) {//如果说需要添加歌曲到歌单里
                PlaylistAction playListAction = playlistAddSongsMap.get(readingPlayListId);
                List<String> playListActionProductIds = playListAction.getActionProductIds();
                List<PlaylistProductTable> playListProducts = loopPlayList.getPlaylistProducts();
                //把还不在歌单里的歌曲加入歌单
                HashMap<String, PlaylistProductTable> playListProductMap = MySongDataManagerDataHelper.convertProductListToProductHashMap(playListProducts);
                for (String productId : playListActionProductIds) {
                    if (!playListProductMap.containsKey(productId)) {
                        PlaylistProductTable playlistProductTable = new PlaylistProductTable();
                        playlistProductTable.setProductId(productId);
                        playListProducts.add(playlistProductTable);
                    }
                }
                loopPlayList.setPlaylistProducts(playListProducts);
                //剔除原有merged歌单列表中的同Id的歌单，这里用hashMap快速查找，减少时间性能损耗
                HashMap<String, Playlist> mergedPlayListMap = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(mergedPlayListList);
                if (mergedPlayListMap.containsKey(readingPlayListId)) {
                    mergedPlayListList.remove(mergedPlayListMap.get(readingPlayListId));
                }
                mergedPlayListList.add(loopPlayList);
                isPlayListNeedAddToMergePlayList = false;
            }
            if (playListDeleteSongsMap.containsKey(readingPlayListId)) {//如果说需要从歌单里删除歌曲
                PlaylistAction playListAction = playListDeleteSongsMap.get(readingPlayListId);
                List<String> playListActionProductIds = playListAction.getActionProductIds();
                List<PlaylistProductTable> playListProducts = loopPlayList.getPlaylistProducts();
                //把歌单里存在的待删除歌曲移除
                HashMap<String, PlaylistProductTable> playListProductMap = MySongDataManagerDataHelper.convertProductListToProductHashMap(playListProducts);
                for (String productId : playListActionProductIds) {
                    if (playListProductMap.containsKey(productId)) {
                        playListProducts.remove(playListProductMap.get(productId));
                    }
                }
                loopPlayList.setPlaylistProducts(playListProducts);
                //剔除原有merged歌单列表中的同Id的歌单，这里用hashMap快速查找，减少时间性能损耗
                HashMap<String, Playlist> mergedPlayListMap = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(mergedPlayListList);
                if (mergedPlayListMap.containsKey(readingPlayListId)) {
                    mergedPlayListList.remove(mergedPlayListMap.get(readingPlayListId));
                }
                mergedPlayListList.add(loopPlayList);
                isPlayListNeedAddToMergePlayList = false;
            }
            //如果要删除的歌单列表里存在这次遍历的歌单号，那就利用这个id来对应mergedPlayListList中的歌单删除。这里用hashMap快速查找，减少时间性能损耗
            if (userPlayListNeedDeletePlayListId.size() > 0 && userPlayListNeedDeletePlayListId.contains(readingPlayListId)) {
                HashMap<String, Playlist> mergedPlayListMap = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(mergedPlayListList);
                if (mergedPlayListMap.containsKey(readingPlayListId))
                    mergedPlayListList.remove(mergedPlayListMap.get(readingPlayListId));
            } else {//如果不需要删除而且是非歌曲以及歌单名字修改状态的列表，直接加入mergedPlayListList中
                if (isPlayListNeedAddToMergePlayList)
                    mergedPlayListList.add(loopPlayList);
            }
        }
        // The timestamp is the time of merging, not of the last edit.
        mergedPlayList.setModifiedDateTime(System.currentTimeMillis());
        mergedPlayList.setPlaylists(mergedPlayListList);
        return mergedPlayList;
    }

    //添加歌单
    public PackedPlaylist addNewPlayList(String playListId, String userPlayListName, List<String> songsProductIds) {
        return updatePlaylist(playListId, userPlayListName, songsProductIds, "action_add_play_list");
    }

    //删除歌单
    public PackedPlaylist deletePlayList(String playListId) {
        return updatePlaylist(playListId, null, null, "action_delete_play_list");
    }

    //添加歌曲
    public PackedPlaylist addSongsToPlayList(String playListId, List<String> songsProductIds) {
        // Songs already in the playlist are skipped both in the stored copy and when the action is
        // replayed at upload.
        return updatePlaylist(playListId, null, songsProductIds, "action_add_songs_to_play_list");
    }

    //删除单首歌曲
    public PackedPlaylist deleteSongFromPlayList(String playListId, String songProductId) {
        List<String> songsProductIds = new ArrayList<>();
        songsProductIds.add(songProductId);
        return updatePlaylist(playListId, null, songsProductIds, "action_delete_songs_from_play_list");
    }

    //删除多首歌曲
    public PackedPlaylist deleteSongsFromPlayList(String playListId, List<String> songsProductIds) {
        return updatePlaylist(playListId, null, songsProductIds, "action_delete_songs_from_play_list");
    }

    //修改歌单名字
    public PackedPlaylist updatePlayListName(String playListId, String newPlayListName) {
        return updatePlaylist(playListId, newPlayListName, null, "action_update_play_list_name");
    }

    //需要保存添加或删除的记录，目前设计每个歌单名称可以被覆盖的模式
    /**
     * 歌单的数据更新接口
     *
     * @param playListId  歌单的Id
     * @param songsIds    歌单的新加入或者新删除的歌曲
     * @param newPlayListName 歌单的新名称
     * @param action      本次数据更新的动作
     * @return 本地存储更新后的歌单数据
     */
    private PackedPlaylist updatePlaylist(String playListId, String newPlayListName, List<String> songsIds, String action) {
        // Each known action saves its pending list first, then the stored copy, posts the UI
        // event, sets the flag and calls upload; upload's merge reads the pending lists, so they
        // must be saved before it runs.
        PlaylistAction playListAction = new PlaylistAction(playListId, newPlayListName, songsIds, action);
        Type pulledPlaylistGsonType = new TypeToken<PackedPlaylist>() {
        }.getType();
        if (mPrefManager == null) {
            mPrefManager = SharedPrefManager.shared(GartetorApplication.getApp());
        }
        // The stored copy is edited in memory, written back by each case, and this same object is
        // returned.
        PackedPlaylist localSavedUserPlayListPackedData = mPrefManager.getUserPlayList();
        switch (playListAction.getAction()) {
            case "action_add_play_list":
                Type playlistGsonType = new TypeToken<List<Playlist>>() {
                }.getType();
                List<Playlist> userPlayListNeedAdd = mPrefManager.getUserNewAddedPlayList();
                // Keyed by id so adding the same playlist id twice records one pending entry.
                HashMap<String, Playlist> userPlayListNeedAddHashMap = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(userPlayListNeedAdd);
                //创建新歌单
                Playlist newPlaylist = new Playlist();
                newPlaylist.setId(playListAction.getPlaylistId());
                newPlaylist.setName(playListAction.getNewPlaylistName());
                List<PlaylistProductTable> newPlayListProduct = new ArrayList<>();
                List<String> newAddedPlayProductIds = playListAction.getActionProductIds();
                //添加新歌单的歌曲
                for (String songProductId : newAddedPlayProductIds) {
                    PlaylistProductTable playlistProductTable = new PlaylistProductTable();
                    playlistProductTable.setProductId(songProductId);
                    newPlayListProduct.add(playlistProductTable);
                }
                newPlaylist.setPlaylistProducts(newPlayListProduct);
                //存入
                if (!userPlayListNeedAddHashMap.containsKey(newPlaylist.getId())) {
                    userPlayListNeedAdd.add(newPlaylist);
                }
                String newAddedPlayListJson = mGson.toJson(userPlayListNeedAdd, playlistGsonType);
                //保存待上传的新增歌单
                mPrefManager.setUserNewAddedPlayList(newAddedPlayListJson);
                Logger.t("sync_songs").i("未添加歌单之前sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //把新歌单存进去
                localSavedUserPlayListPackedData.getPlaylists().add(newPlaylist);
                String jsonString = mGson.toJson(localSavedUserPlayListPackedData, pulledPlaylistGsonType);
                //把刚刚的数据保存到本地
                mPrefManager.setUserPlayList(jsonString);
                Logger.t("sync_songs").i("添加歌单之后sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //发送EventBus通知UI更新
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS));
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                upload();
                break;
            case "action_delete_play_list":
                Type playlistIdGsonType = new TypeToken<List<String>>() {
                }.getType();
                //删除歌单
                List<String> userPlayListNeedDeletePlayListId = mPrefManager.getUserNewDeletedPlayListIds();
                // Ids are appended without a duplicate check; the merge only tests membership, so
                // a repeated id has no further effect.
                userPlayListNeedDeletePlayListId.add(playListAction.getPlaylistId());
                String newDeletedPlayListIdJson = mGson.toJson(userPlayListNeedDeletePlayListId, playlistIdGsonType);
                //保存待上传的已删除歌单Id
                mPrefManager.setUserNewDeletedPlayListIds(newDeletedPlayListIdJson);
                Logger.t("sync_songs").i("未删除歌单之前sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                List<Playlist> playlists = localSavedUserPlayListPackedData.getPlaylists();
                List<Playlist> finalPlayLists = new ArrayList<>();
                // Filtering into a new list keeps the order of the remaining playlists and drops
                // every entry with this id.
                for (Playlist item : playlists) {
                    if (!item.getId().equals(playListAction.getPlaylistId())) {
                        finalPlayLists.add(item);
                    }
                }
                localSavedUserPlayListPackedData.setPlaylists(finalPlayLists);
                String resultString = mGson.toJson(localSavedUserPlayListPackedData, pulledPlaylistGsonType);
                //把刚刚的数据保存到本地
                mPrefManager.setUserPlayList(resultString);
                Logger.t("sync_songs").i("删除歌单之后sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //发送EventBus通知UI更新
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS));
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                upload();
                break;
            case "action_add_songs_to_play_list"://如果动作是添加歌曲,需要保存下来Action
                Type playlistActionGsonType = new TypeToken<List<PlaylistAction>>() {
                }.getType();
                List<PlaylistAction> userNewAddSongsPlayListActionList = mPrefManager.getUserNewAddSongsPlayListActionList();
                HashMap<String, PlaylistAction> userNewAddSongsPlayListActionListHashMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(userNewAddSongsPlayListActionList);
                //合并这个歌单之前已保存的待添加歌曲Id
                if (userNewAddSongsPlayListActionListHashMap.containsKey(playListAction.getPlaylistId())) {
                    PlaylistAction recentAddSongsPlayListAction = userNewAddSongsPlayListActionListHashMap.get(playListAction.getPlaylistId());
                    List<String> playListActionProductIds = recentAddSongsPlayListAction.getActionProductIds();
                    playListActionProductIds.addAll(playListAction.getActionProductIds());
                    playListAction.setActionProductIds(playListActionProductIds);
                }
                userNewAddSongsPlayListActionList.add(playListAction);
                String userNewAddSongsPlayListActionListJson = mGson.toJson(userNewAddSongsPlayListActionList, playlistActionGsonType);
                //保存待上传的添加歌曲操作
                mPrefManager.setUserNewAddSongsPlayListActionList(userNewAddSongsPlayListActionListJson);
                Logger.t("sync_songs").i("未添加歌曲之前sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //通过这样做直接改变本地存储的信息
                HashMap<String, Playlist> playListToPlayListHashMap = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(localSavedUserPlayListPackedData.getPlaylists());
                // The lookup assumes the playlist is in the stored copy; songs already in it are
                // skipped by product id.
                Playlist needActionPlayListFromSaved = playListToPlayListHashMap.get(playListAction.getPlaylistId());
                HashMap<String, PlaylistProductTable> savedProductHashMap = MySongDataManagerDataHelper.convertProductListToProductHashMap(needActionPlayListFromSaved.getPlaylistProducts());
                //如果这个歌单中不存在,那就加入这个集合中去
                for (String productId : playListAction.getActionProductIds()) {
                    if (!savedProductHashMap.containsKey(productId)) {
                        PlaylistProductTable playlistProductTable = new PlaylistProductTable();
                        playlistProductTable.setProductId(productId);
                        needActionPlayListFromSaved.getPlaylistProducts().add(playlistProductTable);
                    }
                }
                //把结果存储下来
                playListToPlayListHashMap.put(needActionPlayListFromSaved.getId(), needActionPlayListFromSaved);
                // Rebuilding from the map puts the playlists in HashMap iteration order, so the
                // stored order can change.
                localSavedUserPlayListPackedData.setPlaylists(MySongDataManagerDataHelper.convertPlayHashMapToPlayList(playListToPlayListHashMap));
                String resultFromAddSongsString = mGson.toJson(localSavedUserPlayListPackedData, pulledPlaylistGsonType);
                //把刚刚的数据保存到本地
                mPrefManager.setUserPlayList(resultFromAddSongsString);
                Logger.t("sync_songs").i("添加歌曲之后sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //发送EventBus通知UI更新
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS));
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                upload();
                break;
            case "action_delete_songs_from_play_list":
                Type playlistActionDeleteSongsGsonType = new TypeToken<List<PlaylistAction>>() {
                }.getType();
                List<PlaylistAction> userNewDeleteSongsPlayActionList = mPrefManager.getUserNewDeleteSongsPlayActionList();
                HashMap<String, PlaylistAction> userNewDeleteSongsPlayActionListHashMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(userNewDeleteSongsPlayActionList);
                //合并这个歌单之前已保存的待删除歌曲Id，并移除旧的Action
                if (userNewDeleteSongsPlayActionListHashMap.containsKey(playListAction.getPlaylistId())) {
                    PlaylistAction recentDeleteSongsPlayListAction = userNewDeleteSongsPlayActionListHashMap.get(playListAction.getPlaylistId());
                    List<String> playListActionProductIds = recentDeleteSongsPlayListAction.getActionProductIds();
                    List<String> needActionProductIds = playListAction.getActionProductIds();
                    needActionProductIds.addAll(playListActionProductIds);
                    playListAction.setActionProductIds(needActionProductIds);
                    userNewDeleteSongsPlayActionList.remove(recentDeleteSongsPlayListAction);
                }
                userNewDeleteSongsPlayActionList.add(playListAction);
                String userNewDeleteSongsPlayActionListJson = mGson.toJson(userNewDeleteSongsPlayActionList, playlistActionDeleteSongsGsonType);
                //保存待上传的删除歌曲操作
                mPrefManager.setUserNewDeleteSongsPlayListActionList(userNewDeleteSongsPlayActionListJson);
                // The log reads the first product id, so this case needs at least one id in
                // songsIds.
                Logger.t("sync_songs").i("未删除歌单ID:" + playListAction.getPlaylistId() + "中歌曲ID:" + playListAction.getActionProductIds().get(0) + "之前sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //通过这样做直接改变本地存储的信息
                HashMap<String, Playlist> playListToPlayListHashMapFromDeleteSongs = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(localSavedUserPlayListPackedData.getPlaylists());
                Playlist needActionPlayListFromSavedFromDeleteSongs = playListToPlayListHashMapFromDeleteSongs.get(playListAction.getPlaylistId());
                HashMap<String, PlaylistProductTable> savedProductHashMapFromDeleteSongs = MySongDataManagerDataHelper.convertProductListToProductHashMap(needActionPlayListFromSavedFromDeleteSongs.getPlaylistProducts());
                //如果这个id中的歌曲存在，那就剔除掉
                for (String productId : playListAction.getActionProductIds()) {
                    // Removing from the id map and rebuilding the list drops the songs, collapses
                    // any repeated product id to one entry and leaves the songs in HashMap order.
                    savedProductHashMapFromDeleteSongs.remove(productId);
                }
                needActionPlayListFromSavedFromDeleteSongs.setPlaylistProducts(MySongDataManagerDataHelper.convertPlaylistProductTableHashMapToPlaylistProductTableList(savedProductHashMapFromDeleteSongs));
                //把结果存储下来
                playListToPlayListHashMapFromDeleteSongs.put(needActionPlayListFromSavedFromDeleteSongs.getId(), needActionPlayListFromSavedFromDeleteSongs);
                localSavedUserPlayListPackedData.setPlaylists(MySongDataManagerDataHelper.convertPlayHashMapToPlayList(playListToPlayListHashMapFromDeleteSongs));
                String resultFromDeleteSongsString = mGson.toJson(localSavedUserPlayListPackedData, pulledPlaylistGsonType);
                //把刚刚的数据保存到本地
                mPrefManager.setUserPlayList(resultFromDeleteSongsString);
                Logger.t("sync_songs").i("删除歌单ID:" + playListAction.getPlaylistId() + "中歌曲ID:" + playListAction.getActionProductIds().get(0) + "之后sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //发送EventBus通知UI更新
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS));
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                upload();
                break;
            case "action_update_play_list_name":
                //保存改名操作，同一歌单只保留最新的一次
                Type playlistActionUpdateGsonType = new TypeToken<List<PlaylistAction>>() {
                }.getType();
                List<PlaylistAction> userNewUpdateNamePlayListAction = mPrefManager.getUserNewUpdateNamePlayList();
                HashMap<String, PlaylistAction> stringPlaylistHashMap = MySongDataManagerDataHelper.convertPlaylistActionListToPlaylistActionHashMap(userNewUpdateNamePlayListAction);
                // Only the newest rename per playlist is kept; the earlier action is removed
                // before the new one is appended.
                if (stringPlaylistHashMap.containsKey(playListAction.getPlaylistId())) {
                    PlaylistAction waitRemovePlaylistAction = stringPlaylistHashMap.get(playListAction.getPlaylistId());
                    userNewUpdateNamePlayListAction.remove(waitRemovePlaylistAction);
                }
                userNewUpdateNamePlayListAction.add(playListAction);
                String userNewUpdateNamePlayListJson = mGson.toJson(userNewUpdateNamePlayListAction, playlistActionUpdateGsonType);
                //保存待上传的改名操作
                mPrefManager.setUserNewUpdateNamePlayList(userNewUpdateNamePlayListJson);
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                Logger.t("sync_songs").i("未修改歌单名字之前sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //通过这样做直接改变本地存储的信息
                HashMap<String, Playlist> playListToPlayListHashMapFromUpdateNameSongs = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(localSavedUserPlayListPackedData.getPlaylists());
                // As with song edits, the playlist must already be in the stored copy for the
                // rename to apply.
                Playlist needActionPlayListFromSavedFromUpdateNameSongs = playListToPlayListHashMapFromUpdateNameSongs.get(playListAction.getPlaylistId());
                //更新这个ID对应歌单的名字
                needActionPlayListFromSavedFromUpdateNameSongs.setName(playListAction.getNewPlaylistName());
                //把结果存储下来
                playListToPlayListHashMapFromUpdateNameSongs.put(needActionPlayListFromSavedFromUpdateNameSongs.getId(), needActionPlayListFromSavedFromUpdateNameSongs);
                localSavedUserPlayListPackedData.setPlaylists(MySongDataManagerDataHelper.convertPlayHashMapToPlayList(playListToPlayListHashMapFromUpdateNameSongs));
                String resultFromUpdateNameSongsString = mGson.toJson(localSavedUserPlayListPackedData, pulledPlaylistGsonType);
                //把刚刚的数据保存到本地
                mPrefManager.setUserPlayList(resultFromUpdateNameSongsString);
                Logger.t("sync_songs").i("修改歌单名字之后sharePreference中存储的歌单:" + mPrefManager.getUserPlayListJson());
                //发送EventBus通知UI更新
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS));
                //通知服务器重新保存信息
                mPrefManager.setIsNeedUploadPlayList(true);
                upload();
                break;
            default:
                Logger.t("update_playlist_error").e("This is no such kind of action for update playlist");
                // An unknown action writes nothing, uploads nothing and makes the method return
                // null.
                localSavedUserPlayListPackedData = null;
        }
        return localSavedUserPlayListPackedData;
    }


    public void upload() {
        // Each call takes the next number. For example, two quick edits start uploads 1 and 2; if
        // upload 1 finishes first it sees the counter at 2 and leaves the local store and the
        // pending lists to upload 2.
        final int uploadNumber = mUploadCount.incrementAndGet();
        // The server copy is fetched fresh on every upload so the merge starts from its current
        // state; the fetch, merge and update request all run on io threads.
        AppModelManager.shared().getMyPlaylist()
                .flatMap(new Func1<PackedData<PlaylistJson>, Observable<PackedData>>() {
                    @Override
                    public Observable<PackedData> call(PackedData<PlaylistJson> packedData) {
                        PackedPlaylist playlist = packedData.getData().parseToPackedPlaylist();
                        PackedPlaylist mergedPlayList = MySongDataManager.this.getMergedPlayList(playlist);
                        Type pulledPlaylistGsonType = new TypeToken<PackedPlaylist>() {
                        }.getType();
                        String json = mGson.toJson(mergedPlayList, pulledPlaylistGsonType);
                        // The local store is replaced by the merged result only when the network
                        // is available and no later upload has started. The update request is
                        // sent either way, and its failure goes to onError.
                        if (AppUtils.isNetworkAvailable(GartetorApplication.getApp()) && uploadNumber == mUploadCount.get()) {
                            mPrefManager.setUserPlayList(json);
                            Logger.t("sync_songs").i("更新本地存储", json);
                        }
                        return AppModelManager.shared().updatePlaylist(json);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Observer<PackedData>() {
            @Override
            public void onError(Throwable e) {
                Logger.t("update_playlist").e("更新歌单失败", e);
                e.printStackTrace();
                //10秒后若仍需上传则重试
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mPrefManager.getIsNeedUploadPlayList()) {
                            upload();
                        }
                    }
                }, 10000L);
                mPrefManager.setIsNeedUploadPlayList(true);
                // Listeners get UPLOAD_PLAYLIST_FAIL after each failed attempt, retries included.
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPLOAD_PLAYLIST_FAIL));
            }

            @Override
            public void onNext(PackedData packedData) {
                Logger.t("update_playlist").i("更新歌单成功");
                // The pending action lists are cleared only after the server has accepted the
                // merged list, so the next merge does not apply them again. A later upload, started
                // by a newer edit, clears them itself.
                if (uploadNumber == mUploadCount.get()) {
                    mPrefManager.setIsNeedUploadPlayList(false);
                    mPrefManager.setUserNewAddedPlayList("");
                    mPrefManager.setUserNewDeletedPlayListIds("");
                    mPrefManager.setUserNewAddSongsPlayListActionList("");
                    mPrefManager.setUserNewDeleteSongsPlayListActionList("");
                    mPrefManager.setUserNewUpdateNamePlayList("");
                }
                // Every successful upload posts this event, including a superseded one that
                // cleared nothing.
                EventBusUtil.sendEvent(new MessageEvent<PackedPlaylist>(MyEventCode.UPLOAD_PLAYLIST_SUCCESS));
            }

            // Nothing to do on completion; the result and failures are handled in onNext and
            // onError.
            @Override
            public void onCompleted() {

            }

        });
    }
}
