/*
 * Coordinates product downloads, deletions, status refreshes and playlist edits as one
 * process-wide instance built on a task-queue manager. Callers set it up with init, which also
 * makes sure the async file manager exists and hooks this class's download handler into it;
 * destory undoes that and drops every listener. Product work is queued as single tasks whose
 * results come back to StatusListener, which starts file downloads, removes deleted product
 * folders and passes change events to registered listeners. Download progress from the file
 * manager flows through productDownloadHandler to the download listeners, while playlist
 * operations go to AppModelManager and their results return through PlaylistUpdateListenerAdapter.
 */
package com.milador.musicplayalong.common.appmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.SingleTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.product.ProductDownloadStatusWorkerV3;
import com.milador.musicplayalong.apiwork.product.ProductStatusWorkerV3;
import com.milador.musicplayalong.apiwork.sys.ScanDownloadingProductsWork;
import com.milador.musicplayalong.common.appmodel.background.CancelDownloadingProductWorker;
import com.milador.musicplayalong.common.appmodel.background.DeleteProductWorker;
import com.milador.musicplayalong.common.appmodel.entity3.DownloadingProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.common.file.FileDeleteHelper;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProductManager extends MusicPlayAlongManager {

	private static final String TAG = "ProductManager";
	/**
	 * Keys that label queued tasks; StatusListener.onCompleted compares a finished task's key with
	 * ACTION_PRODUCT_DOWNLOAD and ACTION_PRODUCT_DELETE to choose its follow-up work.
	 */
	private static final String ACTION_GET_STORE_DATA = "store_data";
	private static final String ACTION_PRODUCT_DOWNLOAD = "prod_download";
	private static final String ACTION_CANCEL_PRODUCT_DOWNLOAD = "cancel_prod_download";
	private static final String ACTION_PRODUCT_DELETE = "prod_delete";
	private static final String ACTION_SEARCH_PRODUCT = "search_product";

	/**
	 * The single instance. Only init and destory write it, so shared() returns null before init
	 * and after destory.
	 */
	private static ProductManager MANAGER;

	/**
	 * Each listener list is locked on the list itself, both when listeners are added or removed
	 * and while a notification loop walks it. This keeps registration on another thread from
	 * changing a list during iteration.
	 */
	private List<OnProductChangedListenerV3> productChangedListeners;

	private List<PlaylistUtils.OnUpdateListener> playlistListeners;

	private List<OnProductDownloadListenerV3> prodDownloadListeners;

	private ProductManager(Context context) {
		// Passed to the base manager: 2 core threads, up to 4 threads, a queue size of 3000, and a
		// keep-alive of 30 seconds.
		this(context, 2, 4, 3000, 30, TimeUnit.SECONDS);

		// The lists are created here rather than in the five-argument constructor, so only this
		// path yields a usable manager; init always uses this one.
		productChangedListeners = new ArrayList();
		prodDownloadListeners = new ArrayList();
		playlistListeners = new ArrayList();
	}

	/**
	 * Passes the thread pool settings to MusicPlayAlongManager. The productDownloadHandler field
	 * initializer runs in this constructor after super returns.
	 */
	private ProductManager(Context context, int corePoolSize,
			int maxPoolSize, int queueSize, int keepAliveTime,
			TimeUnit timeUnit) {
		super(context, corePoolSize, maxPoolSize, queueSize, keepAliveTime,
				timeUnit);
	}

	/**
	 * Double-checked creation under the class lock. The first call with a non-null context builds
	 * the manager, makes sure AsyncFileManager is initialized with the application context, and
	 * then registers the download handler, which needs AsyncFileManager.shared() to be set. A null
	 * context leaves MANAGER unset.
	 */
	public static final void init(Context context) {
		if (MANAGER == null) {
			synchronized (ProductManager.class) {
				if (MANAGER == null && context != null) {
					MANAGER = new ProductManager(context);

					if (AsyncFileManager.shared() == null) {
						AsyncFileManager.init(MANAGER.getContext().getApplicationContext());						
					}
										
					MANAGER.registerDownloadListenerToProductDownloader();
				}
			}
		}
		
		// This runs on every call, not only the first. As long as a token is stored, each init
		// call queues another scan of the downloading products.
		SharedPrefManager manager = SharedPrefManager.shared();
		if (manager != null) {
			if (!TextUtils.isEmpty(manager.getTokenId()))
				MANAGER.scanFailureDownloadProduct();
		}
	}
	
	/**
	 * Runs ScanDownloadingProductsWork on the data executor with this manager as the owner, and
	 * reports its result to a new StatusListener.
	 */
	private void scanFailureDownloadProduct() {		
		ExecutorUtils.dataExecutor(getContext().getApplicationContext())
			.setExecutionHandler(new ScanDownloadingProductsWork())
			.asyncExecute(this, new StatusListener());
	}

	public static final ProductManager shared() {
		return MANAGER;
	}

	/**
	 * Tears down in reverse order of init. It first unhooks from AsyncFileManager so no more
	 * download callbacks arrive, then clears each listener list under its own lock, stops the task
	 * queue and drops the instance. A second call does nothing.
	 */
	public static final synchronized void destory() {
		if (MANAGER != null) {
			MANAGER.unregisterDownloadListenerFromProductDownloader();

			synchronized (MANAGER.productChangedListeners) {
				MANAGER.productChangedListeners.clear();
			}

			synchronized (MANAGER.prodDownloadListeners) {
				MANAGER.prodDownloadListeners.clear();
			}

			synchronized (MANAGER.playlistListeners) {
				MANAGER.playlistListeners.clear();
			}

			MANAGER.stop();
			MANAGER = null;
		}
	}

	/**
	 * Returns the shared AppModelManager, initializing it with this manager's context on first
	 * use, so playlist calls work even if nothing else set it up.
	 */
	private AppModelManager getAppModelManager() {
		AppModelManager manager = AppModelManager.shared();
		if (manager == null) {
			AppModelManager.initManager(getContext());
			manager = AppModelManager.shared();
		}

		return manager;
	}

	/**
	 * Blank names are ignored. The result comes back through PlaylistUpdateListenerAdapter, which
	 * forwards it to every registered playlist listener.
	 */
	public void createPlaylist(String playlistName) {
		AppModelManager manager = getAppModelManager();

		if (!TextUtils.isEmpty(playlistName)) {
			manager.createPlaylist(playlistName,
					new PlaylistUpdateListenerAdapter());
		}
	}

	public void deletePlaylist(String id) {
		AppModelManager manager = getAppModelManager();
		if (!TextUtils.isEmpty(id)) {
			manager.deletePlaylist(id, new PlaylistUpdateListenerAdapter());
		}
	}

	/**
	 * Builds a Playlist that carries only the id and the products. Arrays.asList gives a
	 * fixed-size list view backed by the caller's array.
	 */
	public void addProductsToPlaylist(String id, ProductV3[] products) {
		if (products != null && !TextUtils.isEmpty(id)) {
			AppModelManager manager = getAppModelManager();

			Playlist playlist = new Playlist();
			List list = Arrays.asList(products);
			playlist.setId(id);
			playlist.setList(list);

			manager.addProductToPlaylist(playlist,
					new PlaylistUpdateListenerAdapter());
		}
	}

	/**
	 * Same as the two-argument form, except that pinList is also passed to AppModelManager.
	 */
	public void addProductsToPlaylist(String id, ProductV3[] products,
			List<ProductV3> pinList) {
		if (products != null && !TextUtils.isEmpty(id)) {
			AppModelManager manager = getAppModelManager();

			Playlist playlist = new Playlist();
			List list = Arrays.asList(products);
			playlist.setId(id);
			playlist.setList(list);

			manager.addProductToPlaylist(playlist, pinList,
					new PlaylistUpdateListenerAdapter());
		}
	}

	/**
	 * Returns the task from AppModelManager, or null when the id is blank and nothing is queued.
	 */
	public MusicPlayAlongTask pinPlaylist(String id) {
		AppModelManager manager = getAppModelManager();
		if (!TextUtils.isEmpty(id))
			return manager.pinPlaylist(id, new PlaylistUpdateListenerAdapter());

		return null;
	}

	public void updatePlaylistName(String id, String newNmae) {
		AppModelManager manager = getAppModelManager();
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(newNmae))
			manager.updatePlaylistName(id, newNmae,
					new PlaylistUpdateListenerAdapter());
	}

	/**
	 * Same blank-id rule as pinPlaylist; newPosition is passed through without any range check
	 * here.
	 */
	public MusicPlayAlongTask updatePlaylistOrder(String id, int newPosition) {
		AppModelManager manager = getAppModelManager();
		if (!TextUtils.isEmpty(id))
			return manager.updatePlaylistOrder(id, newPosition,
					new PlaylistUpdateListenerAdapter());

		return null;
	}

	/**
	 * Unlike the other playlist calls, neither id is checked here; both go straight to
	 * AppModelManager.
	 */
	public MusicPlayAlongTask removeProductFromPlaylist(String playlistId,
			String productId, int position) {
		AppModelManager manager = getAppModelManager();
		return manager.deleteProductFromPlaylist(playlistId, productId,
				position, new PlaylistUpdateListenerAdapter());
	}

	/**
	 * DeleteProductWorker does the deletion. When it completes, StatusListener removes each
	 * non-package product's folder and music info and refreshes the playlists that contain it.
	 */
	public void deleteProduct(List<ProductV3> products) {
		addTask(TaskUtils.obtainSigleTask(ACTION_PRODUCT_DELETE,
				new DeleteProductWorker(getContext(), products),
				new StatusListener()));
	}

	/**
	 * Nothing happens if the file manager already has a task for this id. Otherwise the product is
	 * marked pending when it is not downloaded yet or is flagged for re-download. For example, an
	 * already downloaded product whose isNeedToRedownload is true is still marked pending.
	 */
	public void downloadProduct(ProductV3 product) {
		if (product == null)
			return;

		AsyncFileManager manager = AsyncFileManager.shared();
		ProductHelper helper = ProductHelper.obtain(getContext());
		if (!manager.existsInTasks(product.getProductId())) {
			if (!helper.isProductDownloaded(product.getProductId())
					|| product.isNeedToRedownload()) {
				changeProductToDownloadPending(product);
			}
		}
	}

	public void cancelAllProductDownload() {
		AsyncFileManager manager = AsyncFileManager.shared();
		manager.cancelAllDownloadingProduct();
	}

	/**
	 * Looks the product up by id first; an unknown id returns null and queues nothing. Otherwise
	 * CancelDownloadingProductWorker is queued, and the caller gets the task back.
	 */
	public MusicPlayAlongTask<List<ProductV3>> cancelProductDownload(
			String productId) {
		ProductV3 product = ProductHelper.obtain(getContext())
				.getBaseProduct(productId);
		if (product == null)
			return null;

		SingleTask task = TaskUtils.obtainSigleTask(
				ACTION_CANCEL_PRODUCT_DOWNLOAD,
				new CancelDownloadingProductWorker(getContext(), product),
				new StatusListener());

		addTask(task);

		return task;
	}

	/**
	 * Writes a row with status 1 into the downloading table for each product, then queues one
	 * ProductDownloadStatusWorkerV3 for the whole list. StatusListener later starts the file
	 * download for each product whose row still has status 1.
	 */
	public void changeProductToDownloadPending(List<ProductV3> products) {
		if (products == null || products.isEmpty()) {
			return;
		}

		RuntimeExceptionDao<DownloadingProductTable, String> downloadingDao = GartetorDBHelper
				.getDatabaseHelper(this.getContext()).getDownloadingProductDao();

		DownloadingProductTable downloadingTable;
		for (ProductV3 product : products) {
			if (product == null) {
				continue;
			}

			// For a package that already has a row, only the status and modified time are reset.
			// For any other product, an existing row is deleted and a new one created, so the
			// product type is written again as well.
			downloadingTable = downloadingDao.queryForId(product.getProductId());
			if (downloadingTable != null && product.isPackage()) {
				downloadingTable
						.setStatus(1);
				downloadingTable.setModifyDate(System.currentTimeMillis());
				downloadingDao.update(downloadingTable);

			} else {
				if (downloadingTable != null) {
					downloadingDao.delete(downloadingTable);
				}
				downloadingTable = new DownloadingProductTable();
				downloadingTable.setProductId(product.getProductId());
				downloadingTable.setProductType(product.getProductType());
				downloadingTable
						.setStatus(1);
				downloadingTable.setModifyDate(System.currentTimeMillis());
				downloadingDao.create(downloadingTable);
			}
		}

		// The rows are written synchronously on the caller's thread before the task is queued, so
		// they already exist when StatusListener reads them.
		addTask(TaskUtils.obtainSigleTask(ACTION_PRODUCT_DOWNLOAD,
				new ProductDownloadStatusWorkerV3(getContext()
						.getApplicationContext(), products),
				new StatusListener()));
	}

	/**
	 * Single-product form of the list method; a null product is ignored.
	 */
	public void changeProductToDownloadPending(ProductV3 product) {
		if (product != null) {
			List list = new ArrayList();
			list.add(product);
			changeProductToDownloadPending(list);
		}
	}

	/**
	 * Queues a status refresh without touching the downloading table. StatusListener therefore
	 * starts a file download only if a row with status 1 is already there.
	 */
	public void startChangingProductStatus(List<ProductV3> products) {

		addTask(TaskUtils.obtainSigleTask(ACTION_PRODUCT_DOWNLOAD,
				new ProductDownloadStatusWorkerV3(getContext()
						.getApplicationContext(), products),
				new StatusListener()));

	}

	public void startChangingProductStatus(ProductV3 product) {
		addTask(TaskUtils.obtainSigleTask(ACTION_PRODUCT_DOWNLOAD,
				new ProductDownloadStatusWorkerV3(getContext()
						.getApplicationContext(), product),
				new StatusListener()));
	}

	public void startChangingPlaylistStatus(Playlist playlist) {
		if (playlist != null)
			startChangingPlaylistStatus(playlist.getId());
	}

	/**
	 * Asks AppModelManager to refresh one playlist's status; the result reaches the playlist
	 * listeners through PlaylistUpdateListenerAdapter.
	 */
	public void startChangingPlaylistStatus(String playlistId) {
		AppModelManager manager = getAppModelManager();
		manager.startChangingPlaylistStatus(playlistId,
				new PlaylistUpdateListenerAdapter());
	}

	/**
	 * Queues ProductStatusWorkerV3 through TaskUtils.queueSingleTask, and its result goes to a new
	 * StatusListener.
	 */
	public void updateProductIfNeed(List<ProductV3> products) {
		TaskUtils.queueSingleTask(this, new ProductStatusWorkerV3(getContext(),
				products), new StatusListener());
	}

	public void updateProductIfNeed(ProductV3 product) {
		if (product != null) {
			ArrayList list = new ArrayList();
			list.add(product);
			updateProductIfNeed(list);
		}
	}

	/**
	 * Each register method skips null and uses indexOf, which compares with equals, to reject
	 * duplicates. A listener is therefore stored at most once, and one remove call is enough to
	 * unregister it.
	 */
	public void registerPlaylistUpdateListener(
			PlaylistUtils.OnUpdateListener listener) {
		if (listener != null) {
			synchronized (playlistListeners) {
				if (playlistListeners.indexOf(listener) < 0)
					playlistListeners.add(listener);
			}
		}
	}

	public void unregisterPlaylistUpdateListener(
			PlaylistUtils.OnUpdateListener listener) {
		if (listener != null) {
			synchronized (playlistListeners) {
				playlistListeners.remove(listener);
			}
		}
	}

	public void registerOnProductChangedListenerV3(
			OnProductChangedListenerV3 listener) {
		if (listener != null) {
			synchronized (productChangedListeners) {
				if (productChangedListeners.indexOf(listener) < 0)
					productChangedListeners.add(listener);
			}
		}
	}

	public void unregisterOnProductChangedListenerV3(
			OnProductChangedListenerV3 listener) {
		if (listener != null) {
			synchronized (productChangedListeners) {
				productChangedListeners.remove(listener);
			}
		}
	}

	public void registerOnProductDownloadListenerV3(
			OnProductDownloadListenerV3 listener) {
		if (listener != null) {
			synchronized (prodDownloadListeners) {
				if (prodDownloadListeners.indexOf(listener) < 0)
					prodDownloadListeners.add(listener);
			}
		}
	}

	public void unregisterOnProductDownloadListenerV3(
			OnProductDownloadListenerV3 listener) {
		if (listener != null) {
			synchronized (prodDownloadListeners) {
				prodDownloadListeners.remove(listener);
			}
		}
	}

	/**
	 * Hooks productDownloadHandler into the file manager. init calls this once after creating the
	 * instance, and destory calls the matching unregister.
	 */
	public void registerDownloadListenerToProductDownloader() {
		AsyncFileManager manager = AsyncFileManager.shared();
		manager.registerProductDownloadListener(productDownloadHandler);
	}

	public void unregisterDownloadListenerFromProductDownloader() {
		AsyncFileManager manager = AsyncFileManager.shared();
		manager.unregisterProductDownloadListener(productDownloadHandler);
	}

	/**
	 * Calls each product-changed listener on the calling thread while holding the list lock. A
	 * null list is passed on unchanged, which StatusListener.onException relies on.
	 */
	public void notifyProductsChange(List<ProductV3> changedProducts) {
		synchronized (productChangedListeners) {
			for (OnProductChangedListenerV3 listener : productChangedListeners)
				listener.onProductChanged(changedProducts);
		}
	}

	/**
	 * Receives playlist task results from AppModelManager and forwards each one to every
	 * registered playlist listener, holding the list lock.
	 */
	private class PlaylistUpdateListenerAdapter implements
			TaskResultListener<PlaylistResult> {

		public void onCompleted(String key, PlaylistResult data) {
			synchronized (playlistListeners) {
				for (PlaylistUtils.OnUpdateListener listener : playlistListeners)
					this.onSuccess(key, data, listener);
			}
		}

		/**
		 * Failures are only printed; playlist listeners are not told about them.
		 */
		public void onException(MusicPlayAlongTask<PlaylistResult> task,
				MusicPlayAlongManager manager, Throwable exception) {
			exception.printStackTrace();
		}

		/**
		 * Maps the result key to a callback. Keys 3, 4, 6, 7 and 8 call onUpdated, key 1 calls
		 * onCreated, and keys 2 and 5 call onDeleted; any other key, a null listener or a null
		 * result is ignored. For example, a result with key "5" reaches listener.onDeleted with
		 * its playlist and position.
		 */
		private synchronized void onSuccess(String key, PlaylistResult data,
				PlaylistUtils.OnUpdateListener listener) {
			if (listener == null || data == null)
				return;

			if (String.valueOf(3).equals(key)
					|| String.valueOf(7).equals(key)
					|| String.valueOf(6).equals(key)) {
				listener.onUpdated(data.getPlaylist(), data.getPosition());

			} else if (String.valueOf(1).equals(key)) {
				listener.onCreated(data.getPlaylist(), data.getPosition());

			} else if (String.valueOf(2).equals(key)) {
				listener.onDeleted(data.getPlaylist(), data.getPosition());

			} else if (String.valueOf(4).equals(key)) {
				listener.onUpdated(data.getPlaylist(), data.getPosition());

			} else if (String.valueOf(5).equals(key)) {
				listener.onDeleted(data.getPlaylist(), data.getPosition());

			} else if (String.valueOf(8).equals(key)) {
				listener.onUpdated(data.getPlaylist(), data.getPosition());
			}
		}
	}

	/**
	 * Handles a product request result. On the background path it notifies product-changed
	 * listeners, and when the result is posted it finds the product that matches productId, sends
	 * a local PRODUCT_ADDED broadcast and starts that product's download.
	 */
	private class AddToHistoryProductHandler extends
			GartetorAPIResultHandlerV3<List<ProductV3>> {

		private String productId;

		private Context context;

		AddToHistoryProductHandler(Context context, String productId) {
			this.context = context;
			this.productId = productId;
		}

		@Override
		protected void receiveResultInBackground(String action,
				List<ProductV3> products) {
			super.receiveResultInBackground(action, products);
			notifyProductsChange(products);
		}

		@Override
		protected void postResult(String action, List<ProductV3> products) {
			// Only the first product whose id equals productId is handled, because the loop breaks
			// after it; a blank productId or a null list does nothing.
			if (products != null && !TextUtils.isEmpty(productId)) {				
				for (final ProductV3 product : products) {
					if (product != null && TextUtils.equals(productId, product.getProductId())) {			
						SharedPrefManager prefManager  = SharedPrefManager.shared();
						// On mobile data, with the notice preference on and an Activity context,
						// the broadcast and the download wait until the user clicks in the
						// bandwidth message. Otherwise both happen at once.
						if (AppUtils.isMobileWorking(context) && prefManager.isMobileNetworkNotice() && context instanceof Activity) {
							ProductCardUtils.openExtraBandwidthMessage(context, new View.OnClickListener() {
								
								@Override
								@Instrumented
								public void onClick(View v) {
									VdsAgent.onClick(this, v);
									// The broadcast carries the product id under extra_product_id
									// and is sent through LocalBroadcastManager, so it stays
									// inside this app's process.
									Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
									intent.putExtra("extra_product_id", product.getProductId());
									LocalBroadcastManager.getInstance(ProductManager.this.getContext()).sendBroadcast(intent);
									
									downloadProduct(product);
								}
							});	
						} else {
							Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
							intent.putExtra("extra_product_id", product.getProductId());
							LocalBroadcastManager.getInstance(ProductManager.this.getContext()).sendBroadcast(intent);
							
							downloadProduct(product);
						}																	
						break;
					}	
				}				
			}
		}

		/**
		 * Token problems are ignored by this handler.
		 */
		@Override
		public void postUnavailableTokenId(MusicPlayAlongTask task) {			
		}

		@Override
		public void postException(int errorCode, String errorMessage) {
			super.postException(errorCode, errorMessage);
		}
	}

	/**
	 * Does follow-up work for finished product tasks based on the task key, then notifies
	 * product-changed listeners with the result list. A null or empty result skips everything, the
	 * notification included.
	 */
	private class StatusListener implements TaskResultListener<List<ProductV3>> {

		StatusListener() {
		}

		public void onCompleted(String key, List<ProductV3> data) {
			if (data == null || data.isEmpty())
				return;

			// For download-status results, reads each product's downloading row. It starts the
			// file download with the current token when the row has status 1 and the file manager
			// has no task for that id yet.
			if (ACTION_PRODUCT_DOWNLOAD.equals(key)) {
				AsyncFileManager manager = AsyncFileManager.shared();
				String tokenId = SharedPrefManager.shared().getTokenId();
				RuntimeExceptionDao downloadingDao = GartetorDBHelper
						.getDatabaseHelper(getContext().getApplicationContext())
						.getDownloadingProductDao();

				DownloadingProductTable downloadingTable;
				for (ProductV3 product : data) {
					if (product == null) {
						continue;
					}

					downloadingTable = (DownloadingProductTable) downloadingDao
							.queryForId(product.getProductId());

					// status 1: waiting to be downloaded
					if (downloadingTable != null
							&& downloadingTable.getStatus() == 1) {
						if (!manager.existsInTasks(product.getProductId())) {
							manager.downloadProductFile(tokenId, product);
						}
					}

					// Separately from the row check, when the player copy has status IN_DEVICE and
					// music files, the download listeners are told the product is ready.
					ProductHelper helper = ProductHelper.obtain(getContext());
					ProductV3 playerProduct = helper.getPlayerProduct(product
							.getProductId());
					// status 4: ready to play
					if (playerProduct.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE
							&& playerProduct.getMusicFiles() != null) {
						synchronized (prodDownloadListeners) {
							for (OnProductDownloadListenerV3 listener : prodDownloadListeners)
								listener.onProductReady(product.getProductId());
						}
					}
				}

			} else if (ACTION_PRODUCT_DELETE.equals(key)) {
				// For deletions, package products are skipped. Each other product's directory and
				// stored music info are removed in a first pass, and its playlists are refreshed
				// in a second pass, so playlist status is recomputed after the files are gone.
				ProductHelper helper = ProductHelper.obtain(getContext());
				File productDir;
				for (ProductV3 product : data) {
					if (product.isPackage())	continue;
					
					productDir = helper.getProductDirectory(
							product.getProductId(), product.getProductType());
					FileDeleteHelper.obtain().deleteDirectory(productDir);
					helper.clearMusicInfo(product.getProductId());
				}

				// 刪除商品後，更新playlist上的狀態
				List<String> list;
				for (ProductV3 product : data) {
					if (product.isPackage())	continue;					
					
					list = helper.getPlaylistIdsBySingle(product.getProductId());
					if (list != null) {
						for (String id : list) {
							startChangingPlaylistStatus(id);
						}
					}
				}
			}

			notifyProductsChange(data);
		}

		/**
		 * Stack traces are printed only in debuggable builds. Listeners then receive
		 * notifyProductsChange(null), so they have to accept a null list.
		 */
		public void onException(MusicPlayAlongTask<List<ProductV3>> task,
				MusicPlayAlongManager manager, Throwable exception) {
			if (exception != null && AppUtils.isDebuggable(getContext()))
				exception.printStackTrace();

			notifyProductsChange(null);
		}
	}

	/**
	 * Receives callbacks from AsyncFileManager and passes them on to the download listeners while
	 * holding the list lock. Four of the callbacks also lock each listener's own monitor while
	 * calling it.
	 */
	private AsyncFileManager.ProductDownloadListener productDownloadHandler = new AsyncFileManager.ProductDownloadListener() {
		
		@Override
		public void onFinishingProductDownload(String productId) {
			// When a finished product is flagged for re-download, the flag is cleared with an
			// UPDATE on prod_id, and cleared on the in-memory object only if a row changed. A
			// status refresh is then queued so StatusListener can report that the product is
			// ready.
			ProductHelper helper = ProductHelper.obtain(getContext());
			ProductV3 product = helper.getBaseProduct(productId);
			if (product != null) {				
				if (product.isNeedToRedownload()) {
					// change nedd_redownload to false.
					RuntimeExceptionDao productDao = GartetorDBHelper.getDatabaseHelper(getContext()).getProductDao();
					UpdateBuilder<ProductV3, String> updateBuilder = productDao.updateBuilder();
					try {
						updateBuilder.updateColumnValue("prod_need_redownload", Boolean.FALSE);
						Where<ProductV3, String> where = updateBuilder.where();
						where.eq("prod_id", product.getProductId());
						int updateRows = updateBuilder.update();					
						if (updateRows > 0) {
							product.setNeedToRedownload(Boolean.FALSE);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}				
				}				
				
				startChangingProductStatus(product);
			}			
			
			synchronized (prodDownloadListeners) {
				for (OnProductDownloadListenerV3 listener : prodDownloadListeners) {
					synchronized (listener) {
						listener.onProductDownloadFinishing(productId);
					}
				}
			}
		}
		
		@Override
		public void onStartingProductDownload(String productId, long max) {
			synchronized (prodDownloadListeners) {
				for (OnProductDownloadListenerV3 listener : prodDownloadListeners) {
					synchronized (listener) {
						listener.onProductDownloadPendding(productId);						
					}
				}
			}
		}

		@Override
		public void onProductDownloading(String productId, long max,
				long progress) {
			synchronized (prodDownloadListeners) {
				for (OnProductDownloadListenerV3 listener : prodDownloadListeners) {
					synchronized (listener) {
						listener.onProductDownloadingProgressChanged(
								productId, max, progress);						
					}
				}
			}
		}

		// For a known product, a failure still queues a status refresh so its stored state is read
		// again, and listeners hear of the failure after that.
		@Override
		public void onProductDownloadFailure(String productKey,
				Throwable throwable) {
			ProductHelper helper = ProductHelper.obtain(getContext());
			ProductV3 product = helper.getBaseProduct(productKey);
			if (product != null) {
				startChangingProductStatus(product);
			}
			
			synchronized (prodDownloadListeners) {
				for (OnProductDownloadListenerV3 listener : prodDownloadListeners) {
					synchronized (listener) {
						listener.onProductDownloadFailure(productKey, throwable);
					}
				}
			}
		}

		// Readiness is passed on only when the stored product's status is IN_DEVICE; otherwise the
		// callback is dropped.
		@Override
		public void onProductReady(String productKey) {			
			ProductHelper helper = ProductHelper.obtain(getContext());
			ProductV3 product = helper.getBaseProduct(productKey);
			if (product != null && product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
				synchronized (prodDownloadListeners) {
					for (OnProductDownloadListenerV3 listener : prodDownloadListeners) {
						listener.onProductReady(productKey);
					}
				}
			}
		}
	};

	/**
	 * Logs the index, key and listener class name of each entry in the given sparse array.
	 */
	private void debugListenerList(SparseArray<PlaylistUtils.OnUpdateListener> list) {
		PlaylistUtils.OnUpdateListener pl;
		for (int i = 0; i < list.size(); i++) {
			pl = list.valueAt(i);
			Log.i(TAG, "   " + i + "[" + list.keyAt(i) + "]["
					+ pl.getClass().getName() + "]");
		}
	}

	/**
	 * Empty implementation of both listener interfaces, so a subclass overrides only the callbacks
	 * it needs. The protected constructor limits creation to subclasses and code in this package.
	 */
	public static class SimpleProductDataHandlerV3 implements
			OnProductChangedListenerV3, OnProductDownloadListenerV3 {

		protected SimpleProductDataHandlerV3() {
		}

		public void onProductChanged(List<ProductV3> changedProducts) {
		}

		public void onProductDownloadPendding(String productKey) {
		}

		public void onProductDownloadingProgressChanged(String productKey,
				long total, long current) {
		}

		public void onProductDownloadFailure(String productKey,
				Throwable throwable) {
		}

		public void onProductDownloadFinishing(String productKey) {
		}

		public void onProductReady(String productKey) {
		}
	}

	/**
	 * Download lifecycle callbacks, called from productDownloadHandler and StatusListener on
	 * whatever thread those run.
	 */
	public static interface OnProductDownloadListenerV3 {

		public void onProductDownloadPendding(String productKey);

		public void onProductDownloadingProgressChanged(String productKey,
				long total, long current);

		public void onProductDownloadFailure(String productKey, Throwable cause);

		public void onProductDownloadFinishing(String productKey);

		/**
		 * 商品下載完成且狀態變成STATUS_READY時的callback.
		 */
		public void onProductReady(String productKey);
	}

	/**
	 * Receives the product list from a completed product task, or null after a failed one.
	 */
	public static interface OnProductChangedListenerV3 {
		public void onProductChanged(List<ProductV3> changedProducts);
	}
}
