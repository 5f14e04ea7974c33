/*
 * A bound and started Android service that downloads purchased products and packages into
 * per-product directories and tracks their state in in-memory maps. A product request goes through
 * download(String), which marks the product as downloading at progress 0 and fetches its file list
 * and store record through the user profile. It then runs a DownloadTask on a background thread
 * that fetches and unpacks a zip, saves both records, fetches the cover, trial and image files,
 * and encrypts the directory. Background threads post their map updates to the main looper through
 * mHandler. Paused progress is saved to a file so onCreate can restore it along with products
 * already on disk, and a connectivity receiver pauses all downloads when the network disconnects.
 */
package com.milador.musicplayalong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.milador.musicplayalong.api.ProductFiles;
import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.StorePackage;
import com.milador.musicplayalong.api.StoreProduct;
import com.milador.musicplayalong.music.Music;
import com.milador.musicplayalong.music.MusicInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class ProductService extends Service {
	/**
	 * Broadcast action sent through LocalBroadcastManager, with a "product_id" extra, when a
	 * product or package request or download fails.
	 */
	public static final String RECEIVE_DOWNLOAD_FAIL= "com.milador.musicplayalong.RECEIVE_DOWNLOAD_FAIL";
	private static final String TAG = "ProductService";
	
	/**
	 * Both timeouts are in milliseconds (10 s) and are applied to every connection opened for zips
	 * and single files.
	 */
	protected static final int CONNECTION_TIMEOUT = 10*1000;
	protected static final int READ_TIMEOUT = 10*1000;
	/**
	 * Products fully downloaded, keyed by product ID; isProductReady checks presence here, and
	 * download uses it to skip products that are already ready.
	 */
	private HashMap<String, ProductFiles> mProductList = new HashMap<String, ProductFiles>(); 
	/**
	 * Store records for the same ready products, filled and cleared in step with mProductList.
	 */
	private HashMap<String, StoreProduct> mStoreProductList = new HashMap<String, StoreProduct>(); 
	/**
	 * Products currently downloading, mapped to percent progress (0 to 99 while the zip streams);
	 * a running task treats removal of its key as cancellation.
	 */
	private HashMap<String, Integer> mDownloading = new HashMap<String, Integer>(); 
	/**
	 * Paused products mapped to the progress they had reached; loadPausedTasks replaces the whole
	 * map, and savePausedTasks writes it to PausedTask.map after each change.
	 */
	private HashMap<String, Integer> mPaused = new HashMap<String, Integer>();
	/**
	 * Packages keyed by package ID; a null value marks a package request in flight, so
	 * downloadPackage won't start the same package twice.
	 */
	private HashMap<String, StorePackage> mStorePackageMap = new HashMap<String, StorePackage>();
	/**
	 * Handler on the main looper, created in onCreate; background tasks post through it so the
	 * maps are changed on the main thread.
	 */
	private Handler mHandler;
	private BroadcastReceiver mConnectivityReceiver;
	private UserProfile mProfile;
	
	
	/**
	 * Runnable for one product's download, handed to ThreadManager; it is cancelled by removing
	 * the product from mDownloading, which the posted progress updates turn into m_Canceled.
	 */
	public class DownloadTask implements Runnable{
		
		private ProductFiles m_productFiles;
		private String mProductID;
		private StoreProduct m_storeProduct;
		/**
		 * Set only from the main thread, by a progress update that finds the product gone; the
		 * read loop then stops before the next chunk.
		 */
		private boolean m_Canceled;

		public DownloadTask(ProductFiles productFiles, String productID, StoreProduct storeProduct){
			m_productFiles = productFiles;
			mProductID = productID;
			m_storeProduct = storeProduct;
		}
		
		@Override
		public void run() {
			// If the product was paused or deleted before this thread started, there is nothing to
			// do.
			if (mDownloading.get(mProductID) == null){
				return;
			}
			
			Log.i(TAG, "DownloadTask start: " + mProductID);
			
			// download the zip, then cover, trial mp3 and images
			boolean completed = false;
			String productDir = Utils.getProductDir(ProductService.this, mProductID); 
			String zipPath = productDir + ".zip";
			
			// Removes any partial zip left by an earlier attempt, so writing starts from an empty
			// file.
			Utils.deleteFileOrDirectory(new File(zipPath));
			 
			HttpURLConnection urlConnection = null;
			try {
		        URL url = new URL(m_productFiles.getZip());
		        urlConnection = (HttpURLConnection) url.openConnection();
		        
	    		urlConnection.setDoInput(true);
		        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		        urlConnection.setReadTimeout(READ_TIMEOUT);
	    		urlConnection.connect();
		        int fileLength = urlConnection.getContentLength();
		        InputStream input = new BufferedInputStream(urlConnection.getInputStream());
		        OutputStream output = new FileOutputStream(zipPath);
		        byte data[] = new byte[1024];
		        long total = 0;
		        int count;
		        while (!m_Canceled && (count = input.read(data)) != -1) {
		            total += count;
		            // Progress is scaled to 99 so that 100 is never reported while the later steps
		            // still run; for example, 512000 of 1024000 bytes gives 49.
		            final int progress = (int)(99 * total / fileLength);
		            // The update is posted rather than written here so that only the main thread
		            // touches mDownloading; a missing key means the product was paused or deleted,
		            // so the task flags itself cancelled.
		            mHandler.post(new Runnable() {
						public void run() {
							if (mDownloading.get(mProductID)!= null) {
								mDownloading.put(mProductID, progress);
							}
							else {
								m_Canceled = true;
							}
						}
		            });
		        	
		            output.write(data, 0, count);
		        }
		        output.flush();
		        output.close();
		        input.close();
		        
		        // Also reached when the loop stopped because of cancellation; the check after
		        // finally returns before the zip is unpacked in that case.
		        completed = true;
		    } catch (IOException e) {
		        e.printStackTrace();
		        // Clears the downloading entry and broadcasts RECEIVE_DOWNLOAD_FAIL; completed
		        // stays false, so nothing is unpacked.
		        onDownloadFail(mProductID);
		    } finally {
		    	if (urlConnection != null){
		    		urlConnection.disconnect();
		    	}
		    }

		    if (m_Canceled) {
		    	return;
		    }
		    
		    if (completed){
			    // Clears the old directory before unpacking so files from a previous download
			    // don't mix with the new ones.
			    Utils.deleteFileOrDirectory(new File(productDir));
			    Utils.unpackZip(productDir, zipPath);

			    // Both records are written inside the product directory under the names onCreate
			    // reads back to rebuild the ready lists at startup.
			    m_productFiles.saveToFile(productDir + "/product_files");
			    m_storeProduct.saveToFile(productDir + "/store_product");

			    // download cover
		    	if (!downloadFile(m_productFiles.getCover(), productDir)){
		    		return;
		    	}

		    	// download trial.mp3
		    	if (!downloadFile(m_storeProduct.getTrialMP3(), productDir)){
		    		return;
		    	}

			    // download image in music				
			    Music[] musicArray = m_productFiles.getMusicMP3();
			    for (Music m: musicArray){
			    	if (!downloadFile(m.getInsImage(), productDir)){
			    		return;
			    	}
				}

				// download image in music score mapping				
			    MusicScoreMapping[] musicScoreMappingArray = m_productFiles.getMusicScoreMapping();
			    for (MusicScoreMapping m: musicScoreMappingArray){
			    	if (!downloadFile(m.getInsImage(), productDir)){
			    		return;
			    	}
				}
			    
				// Encryption runs over the whole directory only after every file is present.
				EncryptUtils.encrypt(productDir);

				// Skips the final step if the product was paused or deleted meanwhile; the zip is
				// then left on disk, and at the next start onCreate deletes it and drops the
				// product from the lists it loaded.
				if (mDownloading.get(mProductID) != null){
					Utils.deleteFileOrDirectory(new File(zipPath));
					
					// update lists
					mHandler.post(new Runnable() {
						public void run() {
							mDownloading.remove(mProductID);
							mProductList.put(mProductID, m_productFiles);
							mStoreProductList.put(mProductID, m_storeProduct);
						}
					});
					Log.i(TAG, "DownloadTask completed: " + mProductID);
				}
		    }
		}	
	}
	
	/**
	 * Saves a package's store record and cover under its package directory, then records it in
	 * mStorePackageMap, replacing the null placeholder that downloadPackage set.
	 */
	public class DownloadPackageTask implements Runnable{
		
		private String mPackageID;
		private StorePackage mStorePackage;

		public DownloadPackageTask(String packageID, StorePackage storePackage){
			mPackageID = packageID;
			mStorePackage = storePackage;
		}
		
		@Override
		public void run() {
			Log.i(TAG, "DownloadPackageTask start: " + mStorePackage);
			String packageDir = Utils.getPackageDir(ProductService.this, mPackageID); 
			
			mStorePackage.saveToFile(packageDir + "/store_package");
			
			// The cover result is ignored, so the package is recorded even if this download fails.
			downloadFile(mStorePackage.getCover(), packageDir);

		    // update lists
			mHandler.post(new Runnable() {
				public void run() {
					mStorePackageMap.put(mPackageID, mStorePackage);
				}
			});

			Log.i(TAG, "DownloadPackageTask  stop: " + mStorePackage);
		}	
	}

	/**
	 * Saves fileUrl into toDir under its last path segment, with the query removed; for example
	 * ".../img/cover.jpg?v=2" becomes toDir + "/cover.jpg". Returns true only after the whole body
	 * is written, and any exception is caught and yields false.
	 */
	private boolean downloadFile(String fileUrl, String toDir){
		boolean ret = false;

		int find = fileUrl.indexOf("?");
		if(find != -1){
			fileUrl = fileUrl.substring(0, find);
		}

		int lastSlash = fileUrl.lastIndexOf("/");
		String fileName = fileUrl.substring(lastSlash + 1);
		String filePath = toDir + "/" + fileName; 
		
	    Utils.deleteFileOrDirectory(new File(filePath));

		HttpURLConnection urlConnection = null;
		try {
	        // Only the URL without its query is requested, so query parameters are not sent.
	        URL url = Utils.getEncodedURL(fileUrl);
	        urlConnection = (HttpURLConnection) url.openConnection();

    		urlConnection.setDoInput(true);
	        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
	        urlConnection.setReadTimeout(READ_TIMEOUT);
    		urlConnection.connect();
	        int fileLength = urlConnection.getContentLength();
	        InputStream input = new BufferedInputStream(urlConnection.getInputStream());
	        OutputStream output = new FileOutputStream(filePath);
	        byte data[] = new byte[1024];
	        long total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	        	total += count;
	            int progress = (int)(100 * total / fileLength);
	           
	            output.write(data, 0, count);
	        }
	        output.flush();
	        output.close();
	        input.close();
	        ret = true;
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	    	if (urlConnection != null){
	    		urlConnection.disconnect();
	    	}
	    }
	    return ret;
	}

	
	/**
	 * Called from the download thread; the map removal is posted to the main thread, while the
	 * failure broadcast goes out at once from the calling thread.
	 */
	private void onDownloadFail(final String productID){
		mHandler.post(new Runnable() {
			public void run() {
				mDownloading.remove(productID);
			}
		});
		
		Log.i(TAG, "DownloadTask failed: " + productID);
		
		Intent intent = new Intent(ProductService.RECEIVE_DOWNLOAD_FAIL);
        intent.putExtra("product_id", productID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Removes the product from every map and deletes its directory; removing it from mDownloading
	 * makes a running task cancel on its next progress update.
	 */
	public void deleteProduct(Product product){
		String productID = product.getProductID();

		mProductList.remove(productID);
		mStoreProductList.remove(productID);
		mDownloading.remove(productID);
		mPaused.remove(productID);
		savePausedTasks();
		mStorePackageMap.remove(productID);
	    Utils.deleteFileOrDirectory(new File(Utils.getProductDir(this, productID)));
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG, "ProductService onCreate ");
		// Created first because download tasks and the connectivity receiver post to it.
		mHandler = new Handler(this.getMainLooper()); 
		
		// Rebuilds state from disk: each subdirectory whose two saved records both load
		// successfully is treated as a ready product.
		File productsDir = new File(Utils.getProductDir(this));
		File[] subs = productsDir.listFiles();
		for (File sub:subs){
			if(sub.isDirectory()){
				String productID = sub.getName();
				ProductFiles productFiles = new ProductFiles(Utils.getProductDir(this, productID) + "/" + "product_files");
				StoreProduct storeProduct = new StoreProduct(Utils.getProductDir(this, productID) + "/" + "store_product");

				if (productFiles.isSuccess() && storeProduct.isSuccess()) {
					mProductList.put(productID, productFiles);
					mStoreProductList.put(productID, storeProduct);
				}
			}
		}

		// delete zip files that are not unpacked successfully
		for(File sub:subs){
			String name = sub.getName();
			// A leftover zip means unpacking never finished, so the zip is deleted and its
			// product, named by the text before the last dot, is dropped from the lists just
			// filled; for example, "abc.zip" drops "abc".
			if (!sub.isDirectory() && name.endsWith(".zip")){
				String productID = name.substring(0, name.lastIndexOf('.'));
				sub.delete();
				mProductList.remove(productID);
				mStoreProductList.remove(productID);
			}
		}

		// Restores paused entries from the last run; if the file is missing or unreadable, the
		// exception is logged and mPaused keeps its empty map.
		loadPausedTasks();
		
		monitorInternetConnection();
	}

	private void monitorInternetConnection() {
        // Registers the receiver only once; onDestroy unregisters it.
        if(mConnectivityReceiver == null) {
        	mConnectivityReceiver = new BroadcastReceiver() {
        		@Override
        		public void onReceive(Context context, Intent intent) {
        			// Reads the "networkInfo" extra of CONNECTIVITY_ACTION; only the DISCONNECTED
        			// state matters, and the pause is posted to the main thread like other map
        			// changes.
        			NetworkInfo info = (NetworkInfo) intent.getExtras().getParcelable("networkInfo");
        			NetworkInfo.State state = info.getState();
        			if (state == NetworkInfo.State.DISCONNECTED){
        				mHandler.post(new Runnable() {
        					public void run() {
        						pauseAllDownload();
        					}
        				});
        			}
        		}
        	};
        	IntentFilter intentFilter  = new IntentFilter();
        	intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mConnectivityReceiver, intentFilter);
        }
	}

	/**
	 * Both progress getters unbox an Integer, so callers must first check isProductPaused or
	 * isProductDownloading, because a missing ID has no value to unbox.
	 */
	public int getPausedProgress(String productID){
		return mPaused.get(productID);
	}

	public int getDownloadProgress(String productID){
		return mDownloading.get(productID);
	}

	public boolean isProductReady(String productID){
		return mProductList.get(productID) != null;
	}

	public boolean isProductDownloading(String productID){
		return mDownloading.get(productID) != null;
	}

	public boolean isProductPaused(String productID){
		return mPaused.get(productID) != null;
	}

	
	/**
	 * Reports error code 2 to the listener when the product isn't ready; otherwise builds a
	 * MusicInfo from its files and lets prepare deliver the result.
	 */
	public void getProduct(String productID, final MusicInfo.OnDataReadyListener listener){
		ProductFiles productFiles = mProductList.get(productID);
		if (productFiles == null){
			listener.onError(2);
			return;
		}
		MusicInfo musicInfo = new MusicInfo(this, productFiles);
		musicInfo.prepare(listener);
	}
	
	public void clearProduct(MusicInfo musicInfo, final MusicInfo.OnDataReadyListener listener){
		musicInfo.clear(listener);
		return;
	}


	public StoreProduct getStoreProduct(String productId) {
		return mStoreProductList.get(productId);
	}
	
	/**
	 * Moves the current progress from mDownloading to mPaused and saves it; removing the
	 * downloading entry is what makes the running task cancel. Does nothing if the product is
	 * already paused or not downloading.
	 */
	public void pause(String productID){
		if (mPaused.get(productID) == null && mDownloading.get(productID) != null){
			mPaused.put(productID, mDownloading.remove(productID));
			savePausedTasks();
		}
	}
	
	public void pause(Product product){
		String productID = product.getProductID();
		pause(productID);
	}
	
	/**
	 * Copies every downloading entry into mPaused, keeping values that are already there, saves,
	 * then clears mDownloading so every running task cancels.
	 */
	private void pauseAllDownload(){
		if (!mDownloading.isEmpty()){
			Set<String> productSet = mDownloading.keySet();
			for(String productID:productSet){
				if (mPaused.get(productID) == null){
					mPaused.put(productID, mDownloading.get(productID));
				}
			}
			savePausedTasks();
			mDownloading.clear();
		}
	}
	
	/**
	 * Serializes the whole mPaused map over PausedTask.map in the app's files directory; errors
	 * are only logged.
	 */
	private void savePausedTasks() {
		try {
			 // write paused task to file
			 File myFile = new File(this.getFilesDir(), "PausedTask.map");
			 FileOutputStream fileOutputStream = new FileOutputStream(myFile);
			 ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			 objectOutputStream.writeObject(mPaused);
			 objectOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadPausedTasks() {
		try {
			 // read paused task from file
			 File myFile = new File(this.getFilesDir(), "PausedTask.map");
			 FileInputStream fileInputStream = new FileInputStream(myFile);
			 ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
			 mPaused = (HashMap<String, Integer>) objectInputStream.readObject();
			 objectInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the paused entry before calling download, because download refuses paused products;
	 * the download restarts from the beginning, since DownloadTask deletes the old zip.
	 */
	public void resume(String productID){
		if (mDownloading.get(productID) == null && mPaused.get(productID) != null){
			mPaused.remove(productID);
			savePausedTasks();
			download(productID);
		}
	}

	public void resume(Product product){
		String productID = product.getProductID();
		resume(productID);
	}

	/**
	 * Products of TYPE_SINGLE take the product flow; every other type is treated as a package.
	 */
	public void download(Product product){
		if (Product.TYPE_SINGLE.equals(product.getProductType())){
			download(product.getProductID());
		}
		else{
			downloadPackage(product.getProductID());
		}
	}


	public void downloadProduct(String productID){
		download(productID);
	}

	/**
	 * Returns without action when no logged-in profile is cached yet or the package is already
	 * known or in flight; the null placeholder is removed if the request fails, so a later call
	 * can retry.
	 */
	private void downloadPackage(final String packageID){
		final UserProfile profile = getUserProfile(); 
		if (profile == null || mStorePackageMap.get(packageID) != null){
			return;
		}
		
		
		Log.i(TAG, "download package PID: " + packageID);

		mStorePackageMap.put(packageID, null);

		final StorePackage api = new StorePackage(this, profile.getTokenID(), packageID);
		api.request(new ResponseListener() {
			
			@Override
			public void onResult(int status) {
				// Status 0 means success; any other status shows the API alert and broadcasts
				// RECEIVE_DOWNLOAD_FAIL with the package ID.
				if (status == 0) {
					Log.i(TAG, "download package PID: " + packageID + ", Title: " + api.getTitle());
					ThreadManager.startDownload(new DownloadPackageTask(packageID, api));
				}
				else {
					mStorePackageMap.remove(packageID);
					Utils.showAPIAlertDialog(ProductService.this, status);

					Intent intent = new Intent(ProductService.RECEIVE_DOWNLOAD_FAIL);
			        intent.putExtra("product_id", packageID);
			        LocalBroadcastManager.getInstance(ProductService.this).sendBroadcast(intent);
				}
			}		
		});
		
	}
	
	/**
	 * Skips the product when no profile is cached or it is already ready, downloading or paused;
	 * marking progress 0 before the two requests keeps a second call from starting a parallel
	 * download.
	 */
	private void download(final String productID){
		final UserProfile profile = getUserProfile(); 
		if (profile == null || 
				isProductReady(productID) || 
				isProductDownloading(productID) || 
				isProductPaused(productID)){
			return;
		}
		
		
		Log.i(TAG, "download: PID: " + productID);

		mDownloading.put(productID, 0);

		// The store record is requested only after the file list arrives, since the DownloadTask
		// needs both; either error removes the mark on the main thread, shows the alert and
		// broadcasts the failure.
		profile.getProductFiles(this, productID, new UserProfile.OnDataReadyListener() {
			@Override
			public void onError(final int error) {
				mHandler.post(new Runnable() {
					public void run() {
						mDownloading.remove(productID);
						Utils.showAPIAlertDialog(ProductService.this, error);
						Intent intent = new Intent(ProductService.RECEIVE_DOWNLOAD_FAIL);
				        intent.putExtra("product_id", productID);
				        LocalBroadcastManager.getInstance(ProductService.this).sendBroadcast(intent);
					}
				});
			}

			@Override
			public void onDataReady(Object data) {
				final ProductFiles productFiles = (ProductFiles) data; 
				
				profile.getProduct(ProductService.this, productID, new UserProfile.OnDataReadyListener() {
					@Override
					public void onError(final int error) {
						mHandler.post(new Runnable() {
							public void run() {
								mDownloading.remove(productID);
								Utils.showAPIAlertDialog(ProductService.this, error);
								Intent intent = new Intent(ProductService.RECEIVE_DOWNLOAD_FAIL);
						        intent.putExtra("product_id", productID);
						        LocalBroadcastManager.getInstance(ProductService.this).sendBroadcast(intent);
							}
						});
					}

					@Override
					public void onDataReady(Object data) {
						final StoreProduct storeProduct = (StoreProduct) data;
						
						Log.i(TAG, "download: PID: " + productID + ", Title: " + productFiles.getTitle());
						ThreadManager.startDownload(new DownloadTask(productFiles, productID, storeProduct));
					}
				});
			}
		});
	}

	/**
	 * Deletes every product on disk, empties every map, saves the now-empty paused map and drops
	 * the cached profile so the next getUserProfile call reloads it.
	 */
	public void clearData() {
		Utils.deleteFileOrDirectory(new File(Utils.getProductDir(this)));
		mProductList.clear();
		mStoreProductList.clear();
		mStorePackageMap.clear();
		mDownloading.clear();
		mPaused.clear();
		savePausedTasks();
		mProfile = null;
	}
	
	/**
	 * Returns the cached profile, or starts loading one and returns whatever is cached at that
	 * moment; mProfile is set only in the callback and only for a logged-in user, so the result
	 * can be null until the load finishes.
	 */
	private UserProfile getUserProfile(){
		if (mProfile == null) {
			final UserProfile profile = new UserProfile();
			
			profile.loadData(this, new UserProfile.OnDataReadyListener() {
	
				@Override
				public void onError(int error) {
				}
	
				@Override
				public void onDataReady(Object data) {
					if (profile.isLogin()) {
						mProfile = profile;
					}
				}
			});
		}
		
		return mProfile;
	}


	/**
	 * Class for clients to access.
	 */
	public class LocalBinder extends Binder {
	    /**
	     * Gives in-process clients the service instance directly.
	     */
	    ProductService getService() {
	        return ProductService.this;
	    }
	}
	
    @Override
    public IBinder onBind(Intent intent) {
		// Starts loading the profile early so later download calls can find it cached.
		getUserProfile();
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        getUserProfile();
        return START_STICKY; // run until explicitly stopped.
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "ProductService onDestroy");
    	// Unregisters the receiver registered in onCreate and pauses all running downloads so
    	// their progress is saved for the next start.
    	unregisterReceiver(mConnectivityReceiver);
		pauseAllDownload();
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
}
