/*
 * Syncs the user's purchased products from the server into the local product and user_product
 * tables, then returns the user's products as read back from local storage. preExecute asks for
 * changes since dataLastDate when it is positive, otherwise for the whole list. onExecuted first
 * flags cached in-device products whose server publish date is newer for redownload, then lets
 * ProductHelper fetch what it needs. It then fills user_product either incrementally or by
 * rebuilding it, moves the last-sync time in preferences forward, and copies purchase dates onto
 * product rows. Last, it reloads products through GetUserProductsWork, filtered by productType.
 * Both setters must be called before execution.
 */
package com.milador.musicplayalong.apiwork.usr;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.ModelExecutionHandler;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 处理用户产品同步
 * 
 */
public class UserProductsWork
		implements
		ModelExecutionHandler<MiladorAPIExecutor, PackedData<List<ProductV3>>, List<ProductV3>> {
	/**
	 * A raw insert of a product id and its purchase date string, shared by both sync paths inside
	 * their batch tasks.
	 */
	private static final String SQL_INSERT_USER_PRODUCTS = "insert into user_product (usr_product_id,usr_purchase_date) values (?,?);";

	/**
	 * An optional filter passed to GetUserProductsWork for both local reads; when empty, no filter
	 * is set.
	 */
	private String productType;

	/**
	 * Last sync time in milliseconds. A positive value sends a Date parameter and selects the
	 * incremental path; zero selects the full rebuild.
	 */
	private long dataLastDate;

	public void setProductType(String type) {
		this.productType = type;
	}

	public void setDataLastDate(long mills) {
		dataLastDate = mills;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor)
			throws Exception {
		Type returnType = new TypeToken<PackedData<List<ProductV3>>>() {
		}.getType();
		executor.setEntityType(returnType);
		executor.setStreamingJsonParse(false);
		Map<String, Object> params = new HashMap<String, Object>();
		if (dataLastDate > 0) {
			String date = GartetorUtils.dateConvertToDateTimeString(context,
					dataLastDate);
			params.put("Date", date);
		}
		executor.setJsonParameters(params);
	}

	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public List<ProductV3> onExecuted(Context context,
			PackedData<List<ProductV3>> packedData) throws Exception {
		if (packedData == null || packedData.getData() == null)
			return null;

		List<ProductV3> userProducts = packedData.getData();
		List<String> cachedUserPurchasedProductIds = new ArrayList<String>();

		for (ProductV3 userProd : userProducts) {
			if (userProd != null) {
				cachedUserPurchasedProductIds.add(userProd.getProductId());
			}
		}

		// Local products are read before any write, so the publish-date comparison uses the state
		// from before this sync.
		List<ProductV3> cachedUserProducts = getCachedUserProducts(context);

		if (cachedUserProducts != null && !cachedUserProducts.isEmpty()) {
			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper
					.getProductDao();

			for (ProductV3 userProd : userProducts) {
				// Packages are skipped. Each other server product is matched by id against every
				// cached product.
				if (userProd == null || userProd.isPackage()) {
					continue;
				}
				for (ProductV3 pro : cachedUserProducts) {
					if (pro != null
							&& TextUtils.equals(userProd.getProductId(),
									pro.getProductId())) {
						// If either side has no publish date, that pair cannot be compared and is
						// skipped.
						if (TextUtils.isEmpty(userProd.getPubDate())
								|| TextUtils.isEmpty(pro.getPubDate())) {
							continue;
						}
						long serverPubDateLong = GartetorUtils.dateConvertToDateLong(context, userProd.getPubDate());
						long localPubDateLong = GartetorUtils.dateConvertToDateLong(context, pro.getPubDate());
						Date serverDate = new Date(serverPubDateLong);
						Date localDate = new Date(localPubDateLong);
						int compareResult = serverDate.compareTo(localDate);
						// A server publish date later than the local one, on a product whose
						// status is in-device, marks it for redownload. The server date is adopted
						// so the next sync compares equal and does not flag it again. Equal or
						// older dates leave the product alone.
						if (compareResult > 0
								&& ProductV3.PRODUCT_STATUS_IN_DEVICE == pro
										.getStatus()) {
							pro.setNeedToRedownload(true);
							pro.setPubDate(userProd.getPubDate());
							prodDao.update(pro);
						}
					}
				}
			}
		}

		ProductHelper helper = ProductHelper.obtain(context);
		// A fetch failure is logged and swallowed, so the local tables are still synced.
		try {
			helper.syncFeatchUserProductsIfNeed(userProducts);
		} catch (MusicPlayAlongAPIException e) {
			e.printStackTrace();
		}
		// Positive dataLastDate means the server sent only changes, so rows are added. Otherwise
		// user_product is cleared and rebuilt from the full list.
		if (dataLastDate > 0) {
			processPartOfUserProductListData(context, userProducts);
		} else {
			processAllOfUserProductListData(context, userProducts);
		}

		// This second read runs after all writes, so the returned list includes the new purchase
		// dates and redownload flags.
		LocalDataExecutor executor = ExecutorUtils.dataExecutor(context
				.getApplicationContext());
		GetUserProductsWork work = new GetUserProductsWork();
		if (!TextUtils.isEmpty(productType)) {
			work.setProductType(productType);
		}
		List<ProductV3> products = (List<ProductV3>) executor
				.setExecutionHandler(work).execute();
		if (products != null && !products.isEmpty()) {
			ProductManager.shared().updateProductIfNeed(products);
		}

		return products;
	}

	@SuppressWarnings("unchecked")
	private List<ProductV3> getCachedUserProducts(Context context)
			throws Exception {
		LocalDataExecutor executor = ExecutorUtils.dataExecutor(context
				.getApplicationContext());
		GetUserProductsWork work = new GetUserProductsWork();
		if (!TextUtils.isEmpty(productType)) {
			work.setProductType(productType);
		}
		return (List<ProductV3>) executor.setExecutionHandler(work).execute();
	}

	/**
	 * will sync whole user product list data.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processAllOfUserProductListData(final Context context,
			final List<ProductV3> data) {
		GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
		final RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper
				.getProductDao();
		final RuntimeExceptionDao uDao = dbHelper
				.getUserProductDao();
		// Removes every user_product row before reinserting. A failed delete is only logged, and
		// the inserts still run.
		DeleteBuilder deleteBuilder = uDao.deleteBuilder();
		try {
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The inserts run as one batch task. The callable returns the latest purchase date,
		// starting from the stored last-sync time: with a stored 1000 ms and purchases parsed to
		// 800 and 1500, the result is 1500.
		Date lastPurchaseDate = (Date) uDao.callBatchTasks(new Callable<Date>() {

			@Override
			public Date call() throws Exception {
				Date result = new Date(SharedPrefManager.shared()
						.getLastUserProductDataTime());
				for (ProductV3 p : data) {
					if (p != null) {
						// The row is inserted even when its purchase date is empty; only the
						// latest-date calculation skips it.
						uDao.executeRaw(SQL_INSERT_USER_PRODUCTS,
								p.getProductId(), p.getPurchaseDate());
						if (TextUtils.isEmpty(p.getPurchaseDate())) {
							continue;
						}
						long date = GartetorUtils.dateConvertToDateTimeLong(
								context, p.getPurchaseDate());
						Date purscharteDate = new Date(date);
						if (result == null
								|| purscharteDate.compareTo(result) > 0) {
							result = purscharteDate;
						}
					}
				}
				return result;
			}

		});

		SharedPrefManager preference = SharedPrefManager.shared();
		Date date = new Date(preference.getLastUserProductDataTime());
		// The stored time only moves forward. Because the result starts from the stored value, an
		// equal value is not written again.
		if (lastPurchaseDate != null && lastPurchaseDate.compareTo(date) > 0) {
			preference.setLastUserProductDataTime(lastPurchaseDate.getTime());
		}
		// Purchase dates are copied onto product rows only after user_product has been rebuilt.
		prodDao.callBatchTasks(new ProductPurchaseDateUpdater(context, data));
	}

	/**
	 * only sync part of user product list data.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processPartOfUserProductListData(final Context context,
			final List<ProductV3> data) {
		// A null list records nothing and leaves the stored sync time unchanged.
		if (data == null) {
			return;
		}
		GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
		final RuntimeExceptionDao uDao = dbHelper
				.getUserProductDao();
		// Same batch as the full path, but existing user_product rows are kept, and each entry is
		// added as another row.
		Date lastPurchaseDate = (Date) uDao.callBatchTasks(new Callable<Date>() {

			@Override
			public Date call() throws Exception {
				Date result = new Date(SharedPrefManager.shared()
						.getLastUserProductDataTime());
				for (ProductV3 p : data) {
					if (p != null) {
						uDao.executeRaw(SQL_INSERT_USER_PRODUCTS,
								p.getProductId(), p.getPurchaseDate());
						if (TextUtils.isEmpty(p.getPurchaseDate())) {
							continue;
						}
						long date = GartetorUtils.dateConvertToDateTimeLong(
								context, p.getPurchaseDate());
						Date purscharteDate = new Date(date);
						if (result == null
								|| purscharteDate.compareTo(result) > 0) {
							result = purscharteDate;
						}
					}
				}
				return result;
			}

		});
		SharedPrefManager preference = SharedPrefManager.shared();
		Date date = new Date(preference.getLastUserProductDataTime());
		if (lastPurchaseDate != null && lastPurchaseDate.compareTo(date) > 0) {
			preference.setLastUserProductDataTime(lastPurchaseDate.getTime());
		}
		RuntimeExceptionDao<ProductV3, String> prodDao = dbHelper
				.getProductDao();
		prodDao.callBatchTasks(new ProductPurchaseDateUpdater(context, data));
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException e) {
	}

	/**
	 * Writes each purchase date onto the product row with the same prod_id and returns the entries
	 * that matched at least one row.
	 */
	private class ProductPurchaseDateUpdater implements
			Callable<List<ProductV3>> {
		private Context context;
		private List<ProductV3> src;

		public ProductPurchaseDateUpdater(Context context, List<ProductV3> src) {
			this.context = context;
			this.src = src;
		}

		@Override
		public List<ProductV3> call() throws Exception {
			Context context = this.context;
			List<ProductV3> src = this.src;
			if (context == null || src == null) {
				return null;
			}
			List<ProductV3> updateProducts = new ArrayList<ProductV3>();

			GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			RuntimeExceptionDao<ProductV3, String> dao = dbHelper
					.getProductDao();
			for (ProductV3 userProd : src) {
				UpdateBuilder<ProductV3, String> updateBuilder = dao
						.updateBuilder();
				// An empty purchase date is skipped, so the product keeps the date it has stored.
				if (TextUtils.isEmpty(userProd.getPurchaseDate())) {
					continue;
				}
				updateBuilder.updateColumnValue("prod_purchase_date",
						userProd.getPurchaseDate());
				updateBuilder.where().eq("prod_id",
						userProd.getProductId());
				// The count is zero when no local product has that id, and such entries are left
				// out of the result.
				int updated = updateBuilder.update();
				if (updated > 0) {
					updateProducts.add(userProd);
				}
			}
			// Both fields are cleared after one run, so the context and list are released and a
			// second call returns null.
			this.context = null;
			this.src = null;
			return updateProducts;
		}

	}
}
