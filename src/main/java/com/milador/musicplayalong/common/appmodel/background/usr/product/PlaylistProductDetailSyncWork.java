/*
 * Supplies the request body for a playlist product-detail sync. After the base class's setup runs,
 * it turns the given ID array into a list with repeats removed and sets that list as the JSON
 * parameter "ProductIDs".
 */
package com.milador.musicplayalong.common.appmodel.background.usr.product;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PlaylistProductDetailSyncWork extends BaseUsrProductDetailSyncWork {
    private String[] idArray;

    public PlaylistProductDetailSyncWork(String[] idArray) {
        this.idArray = idArray;
    }

    @Override
    public void preExecute(Context context, MiladorAPIExecutor ex) throws Exception {
        super.preExecute(context, ex);
        // With a null array this method sets no JSON parameters of its own.
        if (idArray != null) {
            List<String> productIdList = new ArrayList<String>();
            // The set drops repeats while the list keeps first-seen order, so {"a","b","a"}
            // becomes ["a","b"].
            HashSet<String> productIdSet = new HashSet<String>();
            for (String id : idArray) {
                if (productIdSet.add(id)) {
                    productIdList.add(id);
                }
            }
            Map<String, Object> parameterMap = new Hashtable<String, Object>();
            parameterMap.put("ProductIDs", productIdList);
            ex.setJsonParameters(parameterMap);
        }
    }
}
