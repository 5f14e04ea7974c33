/*
 * Copies the favorited and viewed counts from a list of products onto the matching stored product
 * rows, as a Callable whose call always returns null. Products with no stored row of the same id
 * are skipped.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.List;
import java.util.concurrent.Callable;

public class ProductCountsUpdator implements Callable<List<ProductV3>> {

	private List<ProductV3> data;
	private Context context;
	public ProductCountsUpdator(Context context, List<ProductV3> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public List<ProductV3> call() throws Exception {
		if(data == null){
			return null;
		}

		RuntimeExceptionDao<ProductV3, String> dao = GartetorDBHelper.getDatabaseHelper(context).getProductDao();
		for(ProductV3 uData : data){
			// Loading the stored row means only the two counts change, while every other column
			// keeps its stored value.
			ProductV3 prod = dao.queryForId(uData.getProductId());
			if(prod != null){
				prod.setFavoriteds(uData.getFavoriteds());
				prod.setVieweds(uData.getVieweds());
				dao.update(prod);
			}
		}
		
		return null;
	}

}
