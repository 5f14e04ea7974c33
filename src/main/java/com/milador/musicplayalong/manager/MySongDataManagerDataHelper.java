/*
 * Static conversions between lists and HashMaps used by the playlist merge: playlists are keyed by
 * id, songs by product id and pending actions by playlist id, so lookups and removals by id are
 * quick. Each list-to-map method returns an empty map for null or empty input, and a later element
 * with a repeated key replaces the earlier one.
 */
package com.milador.musicplayalong.manager;

import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 本工具类为了更有效地管理合并歌单的相关数据
 */
public class MySongDataManagerDataHelper {
    /**
     * 把playList的list转换为playList的hashmap
     *
     * @return hashmap:结果
     */
    public static HashMap<String, Playlist> convertPlayListToPlayHashMap(List<Playlist> listToTransform) {
        HashMap<String, Playlist> playListToPlayListHashMap = new HashMap<String, Playlist>();
        if (listToTransform != null && listToTransform.size() > 0) {
            for (Playlist playlist : listToTransform) {
                // A repeated id keeps the last playlist; e.g. two entries with id A map to the
                // second one.
                playListToPlayListHashMap.put(playlist.getId(), playlist);
            }
        }
        return playListToPlayListHashMap;
    }

    /**
     * 把playListHashMap转换为playList的list
     *
     * @param playListToPlayListHashMap 需要转换的playListMap
     * @return playList的list
     */
    public static List<Playlist> convertPlayHashMapToPlayList(HashMap<String, Playlist> playListToPlayListHashMap) {
        Collection<Playlist> values = playListToPlayListHashMap.values();
        // A new ArrayList is returned, so changes to it leave the map untouched; its order is the
        // map's iteration order, not the order of any source list.
        return new ArrayList<Playlist>(values);
    }


    /**
     * 把歌曲转换为hashMap
     *
     * @return 歌曲hashMap
     */
    public static HashMap<String, PlaylistProductTable> convertProductListToProductHashMap(List<PlaylistProductTable> listToTransform) {
        HashMap<String, PlaylistProductTable> productHashMap = new HashMap<String, PlaylistProductTable>();
        if (listToTransform != null && listToTransform.size() > 0) {
            for (PlaylistProductTable playlistProductTable : listToTransform) {
                // Songs with the same product id collapse to the last one, which is how
                // delete-songs ends up with one entry per product.
                productHashMap.put(playlistProductTable.getProductId(), playlistProductTable);
            }
        }
        return productHashMap;
    }

    /**
     * 把songProductMap转换为songProduct的list
     *
     * @param playListProductToListMap mapToTransform
     * @return 结果
     */
    public static List<PlaylistProductTable> convertPlaylistProductTableHashMapToPlaylistProductTableList(HashMap<String, PlaylistProductTable> playListProductToListMap) {
        Collection<PlaylistProductTable> values = playListProductToListMap.values();
        // Same as the playlist version: a new list in the map's iteration order.
        return new ArrayList<PlaylistProductTable>(values);

    }

    /**
     * 把歌单Action转换成歌单Action的hashMap
     *
     * @return 歌单Action的hashMap
     */
    public static HashMap<String, PlaylistAction> convertPlaylistActionListToPlaylistActionHashMap(List<PlaylistAction> listToTransform) {
        HashMap<String, PlaylistAction> actionHashMap = new HashMap<String, PlaylistAction>();
        if (listToTransform != null && listToTransform.size() > 0) {
            for (PlaylistAction playlistAction : listToTransform) {
                // Keeping the last action per id lets MySongDataManager store several add-songs
                // actions for one playlist and still replay only the newest.
                actionHashMap.put(playlistAction.getPlaylistId(), playlistAction);
            }
        }
        return actionHashMap;
    }

}
