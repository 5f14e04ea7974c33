/*
 * Handles the response of the single-product detail API call and mirrors it into the local
 * database. preExecute declares the expected response type and sends the product id as a JSON
 * parameter. onExecuted, for a successful response, saves the product through DetailDataAccessor
 * inside the DAO's batch mode, then returns the copy ProductHelper supplies for that id, with
 * response fields copied onto it. For a package, BulkSinglesCreator first inserts or updates every
 * single, and the singles' ids, sorted by title, are stored on the package as a comma list before
 * the package itself is saved.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;
import android.text.TextUtils;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MiladorAPIExecutionHandler;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MusicScore;
import com.milador.musicplayalong.common.appmodel.entity3.PlayerInstrumentTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.Recommend;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ProductDetail2Work implements MiladorAPIExecutionHandler<PackedData<ProductV3>, ProductV3> {

	/**
	 * Sent as the ProductID parameter. The no-argument constructor leaves it null, and preExecute
	 * needs it non-null because Hashtable rejects null values.
	 */
	private String               productId;

	public ProductDetail2Work(String productId) {
		this.productId = productId;
	}
	
	public ProductDetail2Work() {
	}
	

	@Override
	public ProductV3 onExecuted(Context context, PackedData<ProductV3> packData) throws Exception {
		
		// A missing or unsuccessful response yields null, and nothing is written to the database.
		if(packData == null || !packData.isSuccessful())
			return null;
		
		ProductV3 data = packData.getData();
		if (data != null) {
			 GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(context);
			 RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
			 ProductHelper helper = ProductHelper.obtain(context);
			 
			 // Only single and package products are handled; any other product type falls through
			 // to the null return at the end.
			 if (data.isSingle()) {
				 List<ProductV3> rawDataList = Arrays.asList(data);
				 // The product row and its preview scores are written inside the DAO's batch mode,
				 // so these writes are issued as one group before the state check reads them.
				 productDao.callBatchTasks(new DetailDataAccessor(dbHelper, data));
				 helper.checkingProductsState(rawDataList);				 
				 // The result is the object ProductHelper returns for the id, not the response
				 // object, so the response's tags, recommendations, VIP product and users are
				 // copied onto it below.
				 ProductV3 cachedProduct = helper.getDetailProduct(data.getProductId());
				 cachedProduct.setTagList(data.getTagList());
				 List<Recommend> recommendList = data.getRecommendList();
				 List<Recommend> resultList = new ArrayList<Recommend>();
				 // Every recommendation is kept, in order. Its title is replaced only when a local
				 // base product with a non-null title exists for its id; otherwise it is added
				 // unchanged.
				 for (Recommend r : recommendList) {
					 ProductV3 product = helper.getBaseProduct(r.getProductID());
					 if (product != null && product.getTitle() != null) {
						 r.setTitle(product.getTitle());
						 resultList.add(r);
					 } else {
						 resultList.add(r);
					 }
				 }
				 cachedProduct.setRecommendList(resultList);
				 cachedProduct.setVipProduct(data.getVipProduct());
				 cachedProduct.setUsers(data.getUsers());
				 return cachedProduct;
			 }
			 
			 if (data.isPackage()) {
				 List<ProductV3> singleList = data.getSingles();
				 BulkSinglesCreator bulkAccessor = null;
				 List<String> addedIds = null;
				 
				 // Returns the ids of all singles in list order, whether each was newly created or
				 // updated.
				 bulkAccessor = new BulkSinglesCreator(productDao, singleList);
				 addedIds = productDao.callBatchTasks(bulkAccessor);
				 
				 // The list is empty when the response has no singles; singleIds is then left as
				 // the response gave it.
				 if(!addedIds.isEmpty()) {
					
					 QueryBuilder<ProductV3, String> builder = productDao.queryBuilder();
					 // Only the id column is read back, ordered by title ascending. For example,
					 // singles titled B (id 7) and A (id 9) give "9,7".
					 builder.selectColumns("prod_id").where().in("prod_id", addedIds);
					 builder.orderBy("prod_title", true);
					 
					 List<ProductV3> sortedSingles = builder.query();
					 StringBuilder ids = new StringBuilder();
					 for (ProductV3 single : sortedSingles) {
						 // Comma-joined with no leading separator, so one single yields just its
						 // id.
						 if (ids.length() == 0) {
							 ids.append(single.getProductId());
						 } else {
							 ids.append(",");
							 ids.append(single.getProductId());
						 }
					 }
					 
					 data.setSingleIds(ids.toString());
				 }
				 
				 List<ProductV3> rawDataList = Arrays.asList(data);
				 // The package is saved only after setSingleIds, so the stored row carries the
				 // title-sorted id list.
				 productDao.callBatchTasks(new DetailDataAccessor(dbHelper, data));
				 helper.checkingProductsState(rawDataList);
				 ProductV3 cachedProduct = helper.getDetailProduct(data.getProductId());
				 cachedProduct.setUsers(data.getUsers());
				 // The singles list comes from the response and is attached to the returned
				 // object, not reloaded from the database.
				 cachedProduct.setSingles(singleList);
				 cachedProduct.setVipProduct(data.getVipProduct());
				 cachedProduct.setTagList(data.getTagList());
				 List<Recommend> recommendList = data.getRecommendList();
				 List<Recommend> resultList = new ArrayList<Recommend>();
				 for (Recommend r : recommendList) {
					 ProductV3 product = helper.getBaseProduct(r.getProductID());
					 if (product != null && product.getTitle() != null) {
						 r.setTitle(product.getTitle());
						 resultList.add(r);
					 } else {
						 resultList.add(r);
					 }
				 }
				 cachedProduct.setRecommendList(resultList);
				 return cachedProduct;
			 }
			 
			 return null;
		} else {
			return null;
		}
	}

	@Override
	public void preExecute(Context context, MiladorAPIExecutor executor) throws Exception {
		executor.setEntityType(new TypeToken<PackedData<ProductV3>>() {
		}.getType());
		Map<String, Object> apiparams = new Hashtable<String, Object>();
		apiparams.put("ProductID", productId); //$NON-NLS-1$
		executor.setJsonParameters(apiparams);
	}

	@Override
	public void handleError(Context context, MusicPlayAlongAPIException exception) {
	}
	
	/**
	 * Inserts each single that has no row yet. For an existing row it updates only cover, title,
	 * trial file, type and VIP flag, so the other stored columns of that row keep their values.
	 */
	private static class BulkSinglesCreator implements Callable<List<String>> {

		private RuntimeExceptionDao<ProductV3, String> pdao;
		private List<ProductV3> singleList;

		public BulkSinglesCreator(RuntimeExceptionDao<ProductV3, String> pdao, List<ProductV3> singleList) {
			this.pdao = pdao;
			this.singleList = singleList;
		}

		@Override
		public List<String> call() throws Exception {
			
			List<String> allproductIds = new ArrayList<String>();
			
			if(singleList != null) {
				UpdateBuilder<ProductV3, String> builder = pdao.updateBuilder();
				
				for(ProductV3 product : singleList) {
					if(!pdao.idExists(product.getProductId())) {
						pdao.create(product);
					} else {
						// The builder is reused across iterations. Without reset, the columns and
						// where clause from the previous single would still be in it.
						builder.reset();
						builder.updateColumnValue("prod_cover", product.getCover());
						// Apostrophes are replaced with U+2018 only on this update path; newly
						// created rows keep the title as received.
						builder.updateColumnValue("prod_title", product.getTitle().replaceAll("'","\u2018"));
						builder.updateColumnValue("prod_trial_file", product.getTrialMP3Url());
						builder.updateColumnValue("prod_type", product.getProductType());
						builder.updateColumnValue("prod_vip_product", product.isVIPProduct());
						builder.where().idEq(product.getProductId());
						
						builder.update();
					}
					
					allproductIds.add(product.getProductId());
				}
			}
			
			// Fields are cleared after use, so calling this callable a second time returns an
			// empty list.
			pdao = null;
			singleList = null;
			
			return allproductIds;
		}
	}
	
	/**
	 * Saves one product. Before overwriting an existing row, it keeps that row's local state, and
	 * it replaces the product's preview music scores.
	 */
	private static class DetailDataAccessor implements Callable<ProductV3> {

		private ProductV3 data;
		private GartetorDBHelper dbHelper;
		 
		DetailDataAccessor(GartetorDBHelper dbHelper, ProductV3 data) {
			 this.data = data;
			 this.dbHelper = dbHelper;
		}
		 
		@Override
		public ProductV3 call() throws Exception {
			 
			// This also returns null on a second call, because call clears both fields at its end.
			if (dbHelper == null || data == null) {
				return null;
			}
			 
			RuntimeExceptionDao<ProductV3, String> productDao = dbHelper.getProductDao();
			ProductV3 cachedProduct = productDao.queryForId(data.getProductId());
			
			RuntimeExceptionDao<PlayerInstrumentTable, String> playerInstrumentDao = dbHelper.getPlayerInstrumentDao();
			
			RuntimeExceptionDao<MusicScore, String> musicScoreDao = dbHelper.getMusicScoreDao();
			// Deletes only rows marked as previews for this product, with the product id bound to
			// the placeholder, so non-preview scores stay.
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append("music_score").append(" where ").append("score_product_id") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.append(" = ? ") //$NON-NLS-1$
					.append(" and ").append("score_preview").append(" = 1 ;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			if (data.isSingle()) {
				// A missing solo icon is filled from the instrument whose id is the first entry of
				// getItemSoloArray. It is left empty if no such instrument row exists.
				if (TextUtils.isEmpty(data.getSoloIcon()) && !TextUtils.isEmpty(data.getItemSolo())) {
					PlayerInstrumentTable instrument = playerInstrumentDao.queryForId(data.getItemSoloArray()[0]);
					if (instrument != null) {
						data.setSoloIcon(instrument.getFileUriString());
					}
				}
				if (TextUtils.isEmpty(data.getAccIcon()) && !TextUtils.isEmpty(data.getItemAcc())) {
					PlayerInstrumentTable instrument = playerInstrumentDao.queryForId(data.getItemAcc());
					if (instrument != null) {
						data.setAccIcon(instrument.getFileUriString());
					}
				}
			}
			
			if (cachedProduct == null) {
				productDao.createIfNotExists(data);
			} else {
				// Local state is carried over only when the cached row has a non-empty publish
				// date; otherwise the response replaces the row as-is.
				if (!TextUtils.isEmpty(cachedProduct.getPubDate())) {
					recoverDataFromCached(cachedProduct, data);
				}
				productDao.update(data);
			}
			
			List<MusicScore> scores = data.getMusicScores();
			// The delete runs before the inserts so old previews are replaced. It also runs when
			// the response has no scores, which leaves the product with none.
			musicScoreDao.executeRaw(sql.toString(), data.getProductId());
			if (scores != null) {
				for (MusicScore score : scores) {
					if (score == null) {
						continue;
					}
					// Each score is tagged with the product id and preview flag, so the delete
					// statement above matches it on the next refresh.
					score.setProductId(data.getProductId());
					score.setPreview(true);
					musicScoreDao.create(score);
				}
			}
			
			dbHelper = null;
			ProductV3 result = data;
			data = null;
			return result;
		 }
		 
		 /**
		  * Copies locally tracked fields from the stored row onto the new data. The cached publish
		  * date is kept only while a redownload is pending. Packages keep their downloaded-singles
		  * count; other products keep their downloading size and position.
		  */
		 private void recoverDataFromCached(ProductV3 cached, ProductV3 newData) {
			 newData.setFavorited(cached.isFavorited());
			 newData.setSelected(cached.isSelected());
			 newData.setStatus(cached.getStatus());
			 newData.setNeedToRedownload(cached.isNeedToRedownload());
			 if (cached.isNeedToRedownload()) {
				 newData.setPubDate(cached.getPubDate());
			 }
			 
			 if (newData.isPackage()) {
				 newData.setDownloadedSinglesCount(cached.getDownloadedSinglesCount());
			 } else {
				 newData.setDownloadingSize(cached.getDownloadingSize());
				 newData.setDownloadingPosition(cached.getDownloadingPosition());
			 }
		 }
	}

}
