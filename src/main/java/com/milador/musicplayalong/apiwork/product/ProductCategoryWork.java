/*
 * Fetches a store's product categories from the API and replaces the categories stored locally for
 * that store. beforeCallApi settles the store id, either the constructor value or the selected
 * music store, and writes it back into storeId. onCalled therefore has to run after beforeCallApi
 * on the same instance. onCalled deletes all category rows of that store, then inserts each
 * non-null category with a 1-based order and the store id.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.List;
import java.util.Map;

public class ProductCategoryWork implements ApiWorkV3<List<ProductCategory>> {

	private String storeId;
	
	public ProductCategoryWork(String storeId) {
		this.storeId = storeId;
	}
	
	@Override
	public void beforeCallApi(Context context, RestAPIConfig config,
			Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<List<ProductCategory>>>(){}.getType());

		if(!TextUtils.isEmpty(storeId)){
			params.put("StoreID", storeId);
		}else{
			MusicStore musicStore = AppModelHelper.appModelHelper(context).getSelectedMusicStore();
			if(musicStore != null){
				// Saved so that onCalled deletes and tags rows with the same store that was sent;
				// with no selected store, no StoreID parameter is sent and storeId stays empty.
				storeId = musicStore.getId();
				params.put("StoreID", musicStore.getId());
			}
		}
		
	}

	@Override
	public List<ProductCategory> onCalled(Context context,
			PackedData<List<ProductCategory>> packedData) throws Exception {

		if(packedData != null && packedData.getData() != null){
		
			final List<ProductCategory> categories = packedData.getData();
			
			GartetorDBHelper dbHelp = GartetorDBHelper.getDatabaseHelper(context);
			
			RuntimeExceptionDao<ProductCategory, String> prodCategoryDao = dbHelp.getProductCategoryDao();
			
			//delete all existing categories of this store
			DeleteBuilder<ProductCategory, String> deleteBuilder = prodCategoryDao.deleteBuilder();
			Where<ProductCategory, String> where = deleteBuilder.where();
			where.eq("prod_category_store", storeId);
			deleteBuilder.delete();

			int categorySize = categories.size();
			
			for(int i = 0; i < categorySize; i++){
				ProductCategory category = categories.get(i);
				if(category != null){
					// The order follows list position, so index 0 gets order 1; a null entry
					// leaves a gap, e.g. a null at index 1 makes the next category order 3.
					category.setOrder(i + 1);
					category.setStoryId(storeId);
					prodCategoryDao.create(category);
				}
			}
			
			return packedData.getData();
		}
		
		return null;
	}


}
