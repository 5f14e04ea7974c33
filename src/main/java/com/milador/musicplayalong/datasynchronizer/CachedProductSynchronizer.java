package com.milador.musicplayalong.datasynchronizer;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.product.ProductDetailWork;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Refreshes cached ProductV3 rows from the product detail API. All cached ids are sent in one
 * request, and the reply is indexed by product id. Only the marketing label and exam level JSON
 * are copied over, inside one DAO batch. The task disables itself after a successful pass, and
 * also when the cache is empty.
 */
public class CachedProductSynchronizer extends SimpleRemoteDataSynchronizer {

	/**
	 * Runs inside dao.callBatchTasks so that all updates are batched. Values flow from the server
	 * copy into the cached item.
	 */
	private class BulkProcessor implements Callable<List<ProductV3>> {

		private RuntimeExceptionDao<ProductV3, String> dao;
		private Map<String, ProductV3> newData;
		private List<ProductV3> src;


		BulkProcessor(RuntimeExceptionDao<ProductV3, String> dao, Map<String, ProductV3> newData, List<ProductV3> src) {

			this.dao = dao;
			this.newData = newData;
			this.src = src;
		}

		/**
		 * Skips null items and items the server did not return. Example: with A and B cached and
		 * only A returned with a new label, only A is written; B stays as it was. An item whose
		 * two fields already match is not written. The returned list is src itself, holding the
		 * updated items.
		 */
		@Override
		public List<ProductV3> call() throws Exception {

			ProductV3 serverItem = null;
			for (ProductV3 item :
					src) {

				if (item == null)
					continue;

				if (newData == null)
					continue;

				if (newData.containsKey(item.getProductId())) {
					serverItem = newData.get(item.getProductId());
				} else {
					continue;
				}

				boolean updateIt = false;

				if (!TextUtils.equals(serverItem.getMarketingLabelId(), item.getMarketingLabelId())) {

					item.setMarketingLabelId(serverItem.getMarketingLabelId());
					updateIt = true;
				}

				if (!TextUtils.equals(serverItem.getExamLvJson(), item.getExamLvJson())) {

					item.setExamLvJson(serverItem.getExamLvJson());
					updateIt = true;
				}

				if (updateIt) {
					dao.update(item);
				}
			}

			return src;
		}
	}

	public CachedProductSynchronizer() {
		this(16);
	}


	public CachedProductSynchronizer(int taskId) {
		super(taskId);
	}


	@Override
	public int doSyncData(Context context) {

		GartetorDBHelper helper = GartetorDBHelper.getDatabaseHelper(context);

		RuntimeExceptionDao<ProductV3, String> dao = helper.getProductDao();

		List<ProductV3> cached = dao.queryForAll();

		// A null cached entry leaves a null slot in the id array, keeping indexes aligned with
		// cached.
		String[] productIds = new String[cached.size()];
		for (int i = 0; i < productIds.length; ++i) {
			if (cached.get(i) != null) {
				productIds[i] = cached.get(i).getProductId();
			}
		}

		if (productIds.length > 0) {

			MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context, R.string.api_product_detail);

			ProductDetailWork work = new ProductDetailWork(productIds);

			executor.setExecutionHandler(work);

			List<ProductV3> newProducts = null;

			try {
				newProducts = (List<ProductV3>) executor.execute();
			} catch (Exception e) {
				e.printStackTrace();
				return ID_SYNC_FAILURE;
			}

			if (newProducts != null) {

				// If the server returns the same id twice, the later item overwrites the earlier
				// one.
				Map<String, ProductV3> verifyNewProducts = new HashMap<>();
				for (ProductV3 item :
						newProducts) {
					if (item != null)
						verifyNewProducts.put(item.getProductId(), item);
				}

				List<ProductV3> processed =
						dao.callBatchTasks(new BulkProcessor(dao, verifyNewProducts, cached));

				if (processed != null) {

					MiladorDataSyncHelper syncHelper = MiladorDataSyncHelper.getInstance();

					if (syncHelper != null)
						syncHelper.setTaskEnabled(context, getTaskId(), false);
					return getTaskId();
				}
			}
		} else {
			// With nothing cached, the task is disabled but ID_SYNC_FAILURE is still returned.
			MiladorDataSyncHelper syncHelper = MiladorDataSyncHelper.getInstance();
			if (syncHelper != null)
				syncHelper.setTaskEnabled(context, getTaskId(), false);
		}

		return ID_SYNC_FAILURE;
	}

}
