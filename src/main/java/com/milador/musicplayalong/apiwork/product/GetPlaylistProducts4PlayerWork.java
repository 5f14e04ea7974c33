/*
 * Builds the list of player-ready products for one playlist from local data only, without a
 * network call. doWork looks up the playlist-product rows whose plp_playlist_id equals the given
 * id and asks ProductHelper for the player product of each row's product id, keeping the order in
 * which the query returns the rows.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

import java.util.ArrayList;
import java.util.List;

public class GetPlaylistProducts4PlayerWork implements DataWorkV3<List<ProductV3>> {

    private String playlistId;

    public GetPlaylistProducts4PlayerWork(String playlistId) {
        this.playlistId = playlistId;
    }

    @Override
    public List<ProductV3> doWork(Context context, GartetorDBHelper databaseHelper)
            throws MusicPlayAlongAPIException {

        List<PlaylistProductTable> playlistProducts = databaseHelper.getPlaylistProductDao()
                .queryForEq("plp_playlist_id", playlistId);

        // Stays null only when the query itself returns null; a playlist with no rows gives an
        // empty list.
        List<ProductV3> playerProducts = null;
        if (playlistProducts != null) {
            playerProducts = new ArrayList<ProductV3>();

            ProductHelper productHelper = ProductHelper.obtain(context.getApplicationContext());
            int count = playlistProducts.size();
            PlaylistProductTable playlistProduct = null;
            for (int i = 0; i < count; i++) {
                playlistProduct = playlistProducts.get(i);
                if (playlistProduct != null) {
                    // Null rows are skipped, but whatever getPlayerProduct returns, null included,
                    // is added to the list.
                    playerProducts.add(productHelper.getPlayerProduct(playlistProduct
                            .getProductId()));
                }
            }

        }

        return playerProducts;
    }

}
