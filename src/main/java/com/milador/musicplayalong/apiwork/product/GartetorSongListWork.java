/*
 * Fetches one page of a numbered song list and turns it into a ResultPage of products. preExecute
 * sets the reply type to PackedData of GartetorSongList and, only when a section id is known,
 * sends SongListNo plus PageNum and PageSize if they are set. onExecuted removes duplicate
 * products by id and caches the rest through ProductHelper. It then builds the page from the song
 * list's title, total and product list, stamped with this work's page number.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorSongList;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GartetorSongListWork
        implements
        ModelExecutionHandler<MiladorAPIExecutor, PackedData<GartetorSongList>, ResultPage<List<ProductV3>>> {
    private String sectionId;
    private int pageSize;
    private int pageNumber;

    public GartetorSongListWork(String sectionId) {
        this.sectionId = sectionId;
    }

    /**
     * A work built this way has no section id and no setter to add one, so preExecute sends no
     * JSON parameters for it.
     */
    public GartetorSongListWork(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor api) throws Exception {
        Type entityType = new TypeToken<PackedData<GartetorSongList>>() {}.getType();
        api.setEntityType(entityType);

        if (!TextUtils.isEmpty(sectionId)) {
            Map<String, Object> params = new Hashtable<String, Object>();
            params.put("SongListNo", sectionId);
            // A page number or page size of zero or less is left out of the request.
            if (pageNumber > 0)
                params.put("PageNum", String.valueOf(pageNumber));
            if (pageSize > 0)
                params.put("PageSize", String.valueOf(pageSize));

            api.setJsonParameters(params);
        }
    }

    @Override
    public ResultPage<List<ProductV3>> onExecuted(Context context, PackedData<GartetorSongList> res)
            throws Exception {
        // A missing or unsuccessful reply yields null.
        if (res != null && res.isSuccessful()) {
            List<ProductV3> products = res.getData().getProductList();
            if (products != null && !products.isEmpty()) {
                ArrayList<ProductV3> distinctProducts = new ArrayList<ProductV3>();
                // HashSet.add returns false for an id already seen, so only the first product with
                // each id is kept, e.g. ids A, B, A give A, B.
                Set<String> existPro = new HashSet<String>();
                ProductV3 pro = null;
                final int size = products == null ? 0 : products.size();
                for (int i = 0; i < size; i++) {
                    pro = products.get(i);
                    if (existPro.add(pro.getProductId())) {
                        distinctProducts.add(pro);
                    }
                }
                if (!distinctProducts.isEmpty()) {
                    ProductHelper.obtain(context).syncCacheListPageProduct(context, distinctProducts);
                }
            }

            ResultPage<List<ProductV3>> resultPage = new ResultPage<List<ProductV3>>();
            GartetorSongList songList = res.getData();
            resultPage.setTitle(songList.getSongListTitle());
            // The page number is the one this work requested, not a value read from the reply.
            resultPage.setPageNumber(pageNumber);
            resultPage.setDataTotal(songList.getTotal());

            // The page holds the product list as received, duplicates included; only the cache
            // sync gets the de-duplicated copy.
            resultPage.setData(songList.getProductList());
            return resultPage;
        } else {
            return null;
        }
    }

    @Override
    public void handleError(Context context, MusicPlayAlongAPIException ex) {

    }

}
