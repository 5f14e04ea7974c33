/*
 * Asks the server for products recommended alongside one product id. After the response arrives,
 * it syncs the user's products for the recommended list. It then swaps the server's list for base
 * products loaded locally by the same ids, but only when every id resolved. It returns the
 * response data, or null when there is none.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductRecommend;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductRecommendWork implements
		ApiWorkV3<ProductRecommend> {

	private String prodId;

	public ProductRecommendWork(String prodId) {
		this.prodId = prodId;
	}

	public ProductRecommendWork() {
	}

	@Override
	public void beforeCallApi(Context appCtx, RestAPIConfig apiConfig,
			Map<String, Object> params) throws Exception {
		Type entityType = new TypeToken<PackedData<ProductRecommend>>() {
		}.getType();
		apiConfig.setEntityType(entityType);
		params.put("ProductID", prodId);

	}

	@Override
	public ProductRecommend onCalled(Context appCtx,
			PackedData<ProductRecommend> result) throws Exception {
		if (result != null && result.getData() != null) {
			if(result.getData().getRecommendProducts()!=null){
				List<ProductV3> src = result.getData()
				.getRecommendProducts();
				ProductHelper php = ProductHelper.obtain(appCtx);
				php.syncFeatchUserProductsIfNeed(src);
			
				// Null entries are skipped, so ids can be shorter than src.
				ArrayList<String> ids = new ArrayList<String>();
				for (ProductV3 prod : src) {
					if (prod != null) {
						ids.add(prod.getProductId());
					}
				}
				List<ProductV3> prods = php.getBaseProducts(ids);
				// Replacement needs a complete match, e.g. 3 ids but only 2 local products keeps
				// the server's list.
				if (prods != null && prods.size() == ids.size()) {
					result.getData().setRecommendProducts(prods);

				}
			}
			return result.getData();
		}
		return null;
	}
}
