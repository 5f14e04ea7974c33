/*
 * Reuses ReceiveProductWork's handling but changes the request: it expects a list of products and
 * sends the ids as one comma-joined "ProductIDs" string. getParams is public, so callers can build
 * the same parameter map themselves.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.apiwork.usr.ReceiveProductWork;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class ReceiveProductForStoreWork extends ReceiveProductWork {

	private List<String> productIds;

	public ReceiveProductForStoreWork(List<String> productIds) {
		this.productIds = productIds;
	}

	public ReceiveProductForStoreWork() {
		super();
	}

	@Override
	public void beforeCallApi(Context appCtx, RestAPIConfig apiConfig,
			Map<String, Object> params) throws Exception {
		Type resultType = new TypeToken<PackedData<List<ProductV3>>>() {
		}.getType();
		apiConfig.setEntityType(resultType);
		// With the no-arg constructor productIds is null, so no "ProductIDs" parameter is added.
		getParams(productIds, params);
	}

	/**
	 * 取得服用所需的params
	 */
	public Map<String, Object> getParams(List<String> productIds,
			Map<String, Object> params) {
		if (productIds != null) {
			StringBuffer sb = new StringBuffer();
			for (String productId : productIds) {
				// Only the first id is written without a separator, e.g. ["A","B","C"] gives
				// "A,B,C"; an empty list puts an empty string.
				if (sb.length() == 0) {
					sb.append(productId);
				} else {
					sb.append(",");
					sb.append(productId);
				}
			}

			params.put("ProductIDs", sb.toString());
		}

		return params;
	}
}
