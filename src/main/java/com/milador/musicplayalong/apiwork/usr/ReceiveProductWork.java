/*
 * Fetches the products the user can receive and mirrors them locally. onCalled passes the list to
 * ProductHelper to fetch any products that need it. It then rebuilds the receive-product table
 * with one unreceived row per non-null product and forces sync task 1. It returns the list, or
 * null when the response carries no data.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.musicplayalong.api.ApiWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ReceiveProductTable;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReceiveProductWork implements ApiWorkV3<List<ProductV3>> {

	@Override
	public void beforeCallApi(Context context, RestAPIConfig config, Map<String, Object> params) throws Exception {
		config.setEntityType(new TypeToken<PackedData<List<ProductV3>>>() {}.getType());
	}

	@Override
	public List<ProductV3> onCalled(Context context, PackedData<List<ProductV3>> result) throws Exception {
		if (result != null && result.getData() != null) {
			ProductHelper helper = ProductHelper.obtain(context);
			List<ProductV3> userProducts = result.getData();
			// Runs before the table rebuild, so product data is handled before the receive rows
			// are written.
			helper.syncFeatchUserProductsIfNeed(userProducts);
			
			RuntimeExceptionDao<ReceiveProductTable, Object> receiveProductDao = GartetorDBHelper.getDatabaseHelper(context).getRuntimeExceptionDao(ReceiveProductTable.class);
			// Clearing first makes the table hold only the latest server list.
			receiveProductDao.deleteBuilder().delete();
			// One timestamp is shared by every row in this batch.
			Date modifyDate = new Date(System.currentTimeMillis());
			
			for (ProductV3 product : userProducts) {
				if (product != null) {
					ReceiveProductTable receiveProduct = new ReceiveProductTable();
					receiveProduct.setProductId(product.getProductId());
					// Every newly written row starts as not yet received.
					receiveProduct.setReceived(false);
					receiveProduct.setModifyDate(modifyDate);
					
					receiveProductDao.create(receiveProduct);
				}
			}
			
			// Sync is forced only after all rows are written.
			MiladorDataSyncHelper.getInstance().forceStartingSyncTask(context, 1);
			return result.getData();
		}
		return null;
	}
}
