/*
 * Fetches the user's product summary from the API and caches part of it locally. preExecute
 * attaches the stored token and the Gson response type. On a successful response, onExecuted
 * writes the favorite and purchased counts into SharedPrefManager, where GetMyProductsInfoWork
 * later reads them, and then returns the payload.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class MyProductsInfoWork implements ModelExecutionHandler<MiladorAPIExecutor, PackedData<PackedMyProductsInfo>, PackedMyProductsInfo>{

	
	@Override
	public void preExecute(Context context,MiladorAPIExecutor executor) throws Exception {
		Type type = new TypeToken<PackedData<PackedMyProductsInfo>>(){}.getType();
		
		SharedPrefManager manager = SharedPrefManager.shared();
		String tokenId = manager.getTokenId();
		
		// The token is read from preferences at execution time, so the request carries whatever
		// token is stored at that moment.
		executor.setToken(tokenId).setEntityType(type);
	}

	@Override
	public PackedMyProductsInfo onExecuted(Context context, PackedData<PackedMyProductsInfo> result)
			throws Exception {
		PackedMyProductsInfo cloudData = null;
		
		if(result != null && result.isSuccessful()){
			cloudData = result.getData();
			
			if(cloudData != null){
				SharedPrefManager manager = SharedPrefManager.shared();
				// The cached counts change only when the response succeeds with non-null data;
				// otherwise the previous values stay and null is returned.
				if(manager != null){
					manager.setFavoriteCount(cloudData.getFavoriteProductCount());
					manager.setMyProductListCount(cloudData.getPurchasedProductCount());
				}
			}
		}

		return cloudData;
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException error) {
		
		
	}

}
