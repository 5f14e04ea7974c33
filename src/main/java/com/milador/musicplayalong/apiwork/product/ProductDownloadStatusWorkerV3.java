/*
 * A Callable that reconciles the download-status log rows of one or more products. Packages go
 * through startPackagedDownloading. It makes sure the package detail with its singles is
 * available, fetching it with ProductDetail2Work when needed, then recounts its singles and sets
 * the package log status. While the package log is pending, it also marks each single that needs
 * downloading as pending. Singles go through startSingleDownloading. Everything collected is
 * passed through ProductHelper.checkingProductsState, and that result is returned.
 */
package com.milador.musicplayalong.apiwork.product;

import android.content.Context;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.common.file.FileDeleteHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductDownloadStatusWorkerV3 implements Callable<List<ProductV3>> {
	
	private Context appContext;
	private List<ProductV3> stateChangingProduct;
	
	public ProductDownloadStatusWorkerV3(Context appContext, ProductV3 stateChangingProduct) {
		super();
		this.appContext = appContext;
		// A single product is wrapped in a one-element list so call handles both constructors the
		// same way.
		this.stateChangingProduct = new ArrayList<ProductV3>(1);
		this.stateChangingProduct.add(stateChangingProduct);
	}
	
	public ProductDownloadStatusWorkerV3(Context appContext, List<ProductV3> stateChangingProducts) {
		super();
		this.appContext = appContext;
		// The caller's list is stored as given, not copied.
		this.stateChangingProduct = stateChangingProducts;
	}

	@Override
	public List<ProductV3> call() throws Exception {
		if(stateChangingProduct == null) {
			return null;
		}
		
		GartetorDBHelper dbHelper = GartetorDBHelper.getDatabaseHelper(appContext);
		List<ProductV3> products = new ArrayList<ProductV3>();
		
		for(ProductV3 product : stateChangingProduct) {
			if(product.isPackage()) {
				List<ProductV3> prods = startPackagedDownloading(appContext, product, dbHelper);
				if(prods != null) {
					products.addAll(prods);
				}
			} else {
				List<ProductV3> prods = startSingleDownloading(appContext, product, dbHelper);
				if(prods != null) {
					products.addAll(prods);
				}
			}
		}
		
		// Returns null, not an empty list, when no product was collected.
		if(!products.isEmpty()) {
			ProductHelper productHelper = ProductHelper.obtain(appContext);
			return productHelper.checkingProductsState(products);
		}
		
		return null;
	}
	
	// Status values of the downloading log: 0 ready, 1 pending, 2 downloading, 3 downloaded
	private List<ProductV3> startPackagedDownloading(Context context, ProductV3 packageProduct, GartetorDBHelper dbHelper) throws Exception {
		// A package log with status 1 means the package is pending. Then each single is examined
		// and may be queued; any other status, or no log, only recounts the singles and updates
		// the package status.
		RuntimeExceptionDao<DownloadingProductTable, String> downloadingProductDao = dbHelper.getDownloadingProductDao();
		
		DownloadingProductTable localLog = downloadingProductDao.queryForId(packageProduct.getProductId());
		List<ProductV3> prods = new ArrayList<ProductV3>();
		
		ProductHelper productHelper = ProductHelper.obtain(context);
		
		ProductV3 detailProduct = productHelper.getDetailProduct(packageProduct.getProductId());
		// The detail is fetched when ProductHelper has none for the id or it lacks singles.
		// execute returns ProductDetail2Work's result, which is the cached product it built.
		if(detailProduct == null || detailProduct.getSingles() == null ) {
			SharedPrefManager spm = SharedPrefManager.shared();
			MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(context, R.string.api_product_detail2);
			executor.setToken(spm.getTokenId());
			executor.setExecutionHandler(new ProductDetail2Work(packageProduct.getProductId()));
			detailProduct = (ProductV3) executor.execute();
		}
		
		List<ProductV3> singles = detailProduct.getSingles();
		
		AsyncFileManager fileManager = AsyncFileManager.shared();
		if(localLog == null || localLog.getStatus() != 1) {
			int downloadingSinglesCount = 0;
			int downloadedSingles = 0;
			for(ProductV3 single : (singles != null ? singles : new ArrayList<ProductV3>())) {
				boolean inTasks = fileManager.existsInTasks(single.getProductId());
				boolean downloading = productHelper.isProductDownloading(single.getProductId());
				boolean downloaded = productHelper.isProductDownloaded(single.getProductId());
				// A single counts as downloading only if the helper reports it downloading and the
				// file manager also holds a task for it; otherwise it is checked for being
				// downloaded.
				if(downloading && inTasks) {
					downloadingSinglesCount++;
				} else if(downloaded) {
					downloadedSingles++;
				}
			}
			
			if(localLog == null) {
				localLog = new DownloadingProductTable();
				localLog.setProductId(detailProduct.getProductId());
				localLog.setProductType(detailProduct.getProductType());
				localLog.setStatus(0);
				localLog.setModifyDate(System.currentTimeMillis());
				downloadingProductDao.create(localLog);
			} else {
				localLog.setModifyDate(System.currentTimeMillis());
			}
			
			// For example, with 3 singles and getSinglesSize 3: one downloading gives status 2,
			// three downloaded gives 3, and two downloaded with none downloading gives 0.
			if(downloadingSinglesCount > 0) {
				localLog.setStatus(2);
				downloadingProductDao.update(localLog);
			} else if(downloadedSingles == detailProduct.getSinglesSize()) {
				localLog.setStatus(3);
				downloadingProductDao.update(localLog);
			}  else {
				localLog.setStatus(0);
				downloadingProductDao.update(localLog);
			}
			
		} else if(singles != null) {
			int downloadingSinglesCount = 0;
			int downloadedSingles = 0;
			for(ProductV3 single : singles) {
				// A single whose own log is already pending counts as downloading and is returned
				// for state checking.
				DownloadingProductTable singleLog = downloadingProductDao.queryForId(single.getProductId());
				if(singleLog != null && singleLog.getStatus() == 1) {
					downloadingSinglesCount++;
					prods.add(single);
					continue;
				}
				
				boolean inTasks = fileManager.existsInTasks(single.getProductId());
				boolean downloaded = productHelper.isProductDownloaded(single.getProductId());
				boolean downloading = productHelper.isProductDownloading(single.getProductId());
				
				// A single that is not downloaded, not queued and not downloading gets a fresh
				// pending log.
				if(!downloaded && !inTasks && !downloading) {
					createSingleDownloadPendingLog(single, downloadingProductDao);
					
					downloadingSinglesCount++;
					prods.add(single);
					continue;
				}
				
				if(downloading) {
					downloadingSinglesCount++;
					continue;
				}
				
				// A downloaded single has any queued task cancelled. It is counted as downloaded
				// only if its directory exists and has entries; an empty directory is deleted, and
				// a missing or emptied directory leads to a new pending log.
				if(downloaded) {
					if(inTasks) {
						fileManager.cancelDownloadingProduct(single.getProductId());
					}
					
					String dir = GartetorUtils.getProductDir(context, single.getProductId());
					File productDirFolder = new File(dir);
					
					if(productDirFolder.exists()) {
						String[] dirContents = productDirFolder.list();
						if(dirContents != null && dirContents.length > 0) {
							downloadedSingles++;
							continue;
						}

						FileDeleteHelper.obtain().deleteDirectory(productDirFolder);
					}

					createSingleDownloadPendingLog(single, downloadingProductDao);
					
					downloadingSinglesCount++;
					prods.add(single);
				}
			}
			
			localLog.setModifyDate(System.currentTimeMillis());
			
			if(downloadingSinglesCount > 0) {
				localLog.setStatus(2);
				downloadingProductDao.update(localLog);
			} else if(downloadingSinglesCount == 0) {
				if(downloadedSingles < detailProduct.getSinglesSize()) {
					localLog.setStatus(0);
					downloadingProductDao.update(localLog);
				} else {
					localLog.setStatus(3);
					downloadingProductDao.update(localLog);
				}
			}
		}
		
		// The package detail is placed first, followed by the singles marked pending in this pass.
		prods.add(0, detailProduct);
		return productHelper.checkingProductsState(prods);
	}

	private List<ProductV3> startSingleDownloading(Context context, ProductV3 single, GartetorDBHelper dbHelper) throws Exception {
		if(single != null) {
			RuntimeExceptionDao<DownloadingProductTable, String> downloadingProductDao = dbHelper.getDownloadingProductDao();
			DownloadingProductTable localLog = downloadingProductDao.queryForId(single.getProductId());
			
			// A single without a pending log goes through the state check; a pending single is
			// returned unchanged.
			if(localLog == null || localLog.getStatus() != 1) {
				
				ProductHelper productHelper = ProductHelper.obtain(context);
				List<ProductV3> productList = Arrays.asList(single);
				return productHelper.checkingProductsState(productList);
				
			} else {
				return Arrays.asList(single);
			}
		}
		
		return null;
	}
	
	private int createSingleDownloadPendingLog(ProductV3 product, RuntimeExceptionDao<DownloadingProductTable, String> downloadingProductDao) {
		// Any existing log for the id is deleted first, so create inserts a fresh row with status
		// 1. The method returns create's row count.
		downloadingProductDao.deleteById(product.getProductId());
		DownloadingProductTable log = new DownloadingProductTable();
		log.setProductId(product.getProductId());
		log.setProductType(product.getProductType());
		log.setStatus(1);
		log.setModifyDate(System.currentTimeMillis());
		return downloadingProductDao.create(log);
	}

}
