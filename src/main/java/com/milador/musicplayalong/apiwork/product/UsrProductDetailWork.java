/*
 * Fetches product details for a set of ids, using the user's token when one is stored. preExecute
 * removes repeated ids, keeping first-seen order, and sends them as a list under "ProductIDs".
 * onExecuted passes the returned products through syncCacheSimpleProductDetail and then
 * checkingProductsState. It returns the synced list, or the server's list when syncing gives
 * nothing. Failure yields null, and errors are ignored.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class UsrProductDetailWork
		implements
		MiladorAPIExecutionHandler<PackedData<List<ProductV3>>, List<ProductV3>> {
	/**
	 * May contain duplicates; when null, no parameters are sent.
	 */
	private String[] ids;

	public UsrProductDetailWork(String[] ids) {
		this.ids = ids;
	}

	@Override
	public List<ProductV3> onExecuted(Context appCtx,
			PackedData<List<ProductV3>> src) throws Exception {
		if (src != null && src.isSuccessful()) {
			List<ProductV3> prodListBase = src.getData();
			if(prodListBase!=null){
				List<ProductV3> prodListNew = ProductHelper.obtain(appCtx.getApplicationContext()).syncCacheSimpleProductDetail(
						appCtx, prodListBase);
				if (prodListNew != null && !prodListNew.isEmpty()) {
					// The return value of checkingProductsState is not used; prodListNew itself is
					// returned.
					ProductHelper.obtain(appCtx).checkingProductsState(prodListNew);
					return prodListNew;
				} else {
					return prodListBase;
				}
			}
		}
		return null;
	}

	@Override
	public void preExecute(Context appCtx, MiladorAPIExecutor api)
			throws Exception {
		api.setEntityType(new TypeToken<PackedData<List<ProductV3>>>() {
		}.getType());
		SharedPrefManager sp = SharedPrefManager.shared();
		if (sp != null) {
			String tokenId = sp.getTokenId();
			// The token is attached only when a non-empty one is stored.
			if (!TextUtils.isEmpty(tokenId)) {
				api.setToken(tokenId);
			}
		}
		
		if (ids != null) {
			ArrayList<String> uniqueIds = new ArrayList<>();
			{//去除重複的id
				HashSet<String> filter = new HashSet<String>();
				int length = ids.length;
				String cur;
				for (int i = 0; i < length; i++) {
					cur = ids[i];
					// Keeps the first of each repeated id, e.g. ["A","B","A"] becomes ["A","B"].
					if(filter.add(cur)){
						uniqueIds.add(cur);
					}
				}
			}
			
			Map<String, Object> params = new Hashtable<String, Object>();
			// Sent as a list object, unlike ReceiveProductForStoreWork, which joins its ids into a
			// string.
			params.put("ProductIDs",uniqueIds );
			api.setJsonParameters(params);
		}
	}

	@Override
	public void handleError(Context appCtx, MusicPlayAlongAPIException ex) {

	}

}
