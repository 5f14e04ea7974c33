/*
 * Keeps the signed-in user's state: member info, email, last search keyword, the owned-product map
 * and the saved playlists, along with flags kept in one SharedPreferences file. Network calls such
 * as Info, MyProductList and StoreIndex answer through ResponseListener callbacks and report to an
 * OnDataReadyListener. syncInfo fetches member info first and only then the owned-product list,
 * falling back to each API's cache on error. Product status and progress combine the owned map
 * with ProductService's ready, downloading and paused checks, and treat a package as the set of
 * its parts. loadData must run before anything that needs member info, and saveData persists what
 * loadData reads.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.milador.musicplayalong.api.AddSongGift;
import com.milador.musicplayalong.api.GetCountryNameByIP;
import com.milador.musicplayalong.api.Info;
import com.milador.musicplayalong.api.MyProductList;
import com.milador.musicplayalong.api.ProductFiles;
import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.StoreIndex;
import com.milador.musicplayalong.api.StoreProduct;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.music.MusicInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	private static final String TAG = "UserProfile";
	/**
	 * Every preference this class reads or writes lives in this one file, so clearData wipes them
	 * all at once.
	 */
	private static final String SHARED_PREFERENCES_FILE = "com.milador.musicplayalong.SharedPreferencesFile";
	
	/**
	 * Status codes returned by getProductStatus; for a package the first four are checked in this
	 * numeric order, and IN_DEVICE is the fallback.
	 */
	public static final int PRODUCT_STATUS_IN_STORE = 0;
	public static final int PRODUCT_STATUS_IN_HISTORY = 1;
	public static final int PRODUCT_STATUS_DOWNLOADING = 2;
	public static final int PRODUCT_STATUS_DOWNLOAD_PAUSE = 3;
	public static final int PRODUCT_STATUS_IN_DEVICE = 4;
	public static final int PRODUCT_STATUS_FREE = 5;
	public static final int PRODUCT_STATUS_COUNTRY_LIMITED = 6;
	
	private ProductService mProductService;
	private MemberInfo mMemberInfo;
	private String mEmail;
	private String mLastSearchKeyword;
	/**
	 * Owned products keyed by product ID, replaced by each successful or cached getMyProductList;
	 * it stays null until the first sync, and getSingleProductStatus then reports everything as in
	 * the store.
	 */
	private HashMap<String, Product> mMyProductMap;
	private List<Product> mMyProductList;
	
	/**
	 * Callback used by every asynchronous method here; the Object passed to onDataReady differs by
	 * method: an API object, a list, this profile, or the error code 0.
	 */
	public interface OnDataReadyListener {
		public void onDataReady(Object success);
		public void onError(int error);
	}
	
	/**
	 * Reports errno 0 through onDataReady and any other code through onError; the token comes from
	 * getTokenID, so member info must already be loaded.
	 */
	public void validateToken(Context context, final OnDataReadyListener listener) {
		Info api = new Info(context, getTokenID());
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					listener.onDataReady(errno);
				} else {
					listener.onError(errno);
				}
			}
		}, true);
	}
	
	public String getPushServiceChannelId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		return settings.getString("push_service_channel_id", "");
	}
	
	public void setPuchServiceChannelId(Context context, String channelId) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("push_service_channel_id", channelId);
		editor.commit();
	}
	
	public String getPushServiceUserId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		return settings.getString("push_service_user_id", "");
	}
	
	public void setPuchServiceUserId(Context context, String userId) {
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("push_service_user_id", userId);
		editor.commit();
	}
	
	public String getStoreID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		return settings.getString("store_id", "");
	}
	
	public void setStoreID(Context context, String storeID) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("store_id", storeID);
		editor.commit();
	}
	
	/**
	 * True once the mobile-network notice flag is off, which setDownloadWithMobileNetwork always
	 * ensures.
	 */
	public boolean isMobileNetworkDownloadAsked(Context context) {
		SharedPrefManager prefManager = SharedPrefManager.shared();
		return !prefManager.isMobileNetworkNotice();
	}
	
	/**
	 * The stored int is 1 for yes, -1 for no and 0 when never set, so both -1 and 0 read as false.
	 */
	public boolean isDownloadWithMobileNetwork(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		int ret = settings.getInt("download_with_mobile_network", 0);
		return (ret == 1);
	}
	
	public void setDownloadWithMobileNetwork(Context context, boolean download) {
		// Turning the notice off here makes isMobileNetworkDownloadAsked return true from now on.
		SharedPrefManager.shared().setMobileNetworkNotice(false);
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("download_with_mobile_network", download?1:-1);
		editor.commit();
	}
	
	/**
	 * Deletes the local copy first so that the following download fetches the product afresh.
	 */
	public void updateProduct(Product product, final OnDataReadyListener listener) {
		mProductService.deleteProduct(product);
		mProductService.download(product);
	}
	
	public String getLastSearchKeyword() {
		return mLastSearchKeyword;
	}
	
	/**
	 * Only updates memory; the keyword reaches preferences when saveData runs.
	 */
	public void setLastSearchKeyword(Context context, String keyword) {
		mLastSearchKeyword = keyword;
	}
	
	/**
	 * Runs three steps in order: loadCodeList, then syncInfo without force, then a StoreIndex
	 * request. A failure at any step goes to onError and stops the chain, and on success the
	 * listener receives the StoreIndex object.
	 */
	public void getStoreIndex(
			final Context context, final String storeID, 
			final boolean inParallel, final OnDataReadyListener listener) {
		Utils.loadCodeList(context, new UserProfile.OnDataReadyListener() {
			@Override
			public void onDataReady(Object success) {
				syncInfo(context, new OnDataReadyListener() {
					@Override
					public void onDataReady(Object success) {
						final StoreIndex api = new StoreIndex(context, getTokenID(), storeID);
						api.setInParallel(inParallel);
						api.request(new ResponseListener() {
							@Override
							public void onResult(int errno) {
								if (errno == 0) {
									listener.onDataReady(api);
								} else {
									listener.onError(errno);
								}
							}
						});
					}
					
					@Override
					public void onError(int error) {
						listener.onError(error);
					}
				}, false);
			}
			
			@Override
			public void onError(int error) {
				listener.onError(error);
			}
		});
	}
	
	/**
	 * On failure the error is shown with Utils.showAPIAlertDialog and the listener is not called.
	 */
	public void getGiftSong(final Context context, String storeId, final OnDataReadyListener listener) {
		final AddSongGift api = new AddSongGift(context, getTokenID(), storeId);
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					listener.onDataReady(api);
				} else {
					Utils.showAPIAlertDialog(context, errno);
				}
			}
		});
	}
	
	public String getLoginType() {
		return mMemberInfo.getLoginType();
	}
	
	/**
	 * Always returns "TW", whatever the profile holds.
	 */
	public String getCountryID() {
		return "TW";
	}
	
	/**
	 * A package is deleted part by part, and each removed ID is also taken out of every playlist
	 * held in memory.
	 */
	public void deleteProduct(Product product) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			mProductService.deleteProduct(product);
			deleteProductInPlayList(product.getProductID());
		} else {
			List<Product> pList = product.getProductList();
			for (Product p: pList) {
				mProductService.deleteProduct(p);
				deleteProductInPlayList(p.getProductID());
			}
		}
	}
	
	/**
	 * Playlists not yet loaded by getPlayList are null and are skipped.
	 */
	private void deleteProductInPlayList(String pid) {
		if (mPlayList != null) {
			for (PlayList pl: mPlayList)
				pl.remove(pid);
		}
	}
	
	public String getMemberInfoImage() {
		return mMemberInfo.getImage();
	}
	
	public String getUserName() {
		return mMemberInfo.getName();
	}
	
	/**
	 * Returns true only on the first call after install or clearData, setting the flag at the same
	 * time; every later call returns false.
	 */
	public boolean firstTimeStoreLogin(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		boolean done = settings.getBoolean("first_time_Login", false);
		if (!done) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("first_time_Login", true);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Same one-shot pattern as firstTimeStoreLogin, under its own key.
	 */
	public boolean firstTimeStoreLoginGreeting(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		boolean done = settings.getBoolean("store_greeting", false);
		if (!done) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("store_greeting", true);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * For a package, plays the first part of the entry found in the owned map, not of the given
	 * product; if the package is not owned, nothing is loaded and the listener is not called.
	 */
	public void getProduct(Context context, Product product, MusicInfo.OnDataReadyListener listener) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			mProductService.getProduct(product.getProductID(), listener);
			MyProductListStatus.setPlayedProduct(context, product);
		} else {
			Product p = mMyProductMap.get(product.getProductID());
			if (p != null) {
				List<Product> productList = p.getProductList();
				mProductService.getProduct(productList.get(0).getProductID(), listener);
				MyProductListStatus.setPlayedProduct(context, productList.get(0));
			}
		}
	}
	
	public void clearProduct(MusicInfo musicInfo, MusicInfo.OnDataReadyListener listener) {
		mProductService.clearProduct(musicInfo, listener);
	}
	
	/**
	 * A package is paused by the IDs of its parts; the package entry itself is not passed to
	 * pause.
	 */
	public void pauseDownload(Product product) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			mProductService.pause(product);
		} else {
			List<String> pList = product.getProductIDs();
			for (String p: pList)
				mProductService.pause(p);
		}
	}
	
	public void resumeDownload(Product product) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			mProductService.resume(product);
		} else {
			List<String> pList = product.getProductIDs();
			for (String p: pList)
				mProductService.resume(p);
		}
	}
	
	/**
	 * A single that belongs to an owned package starts the package download too, and the package
	 * rather than the single is recorded as downloaded. Example: single S inside owned package P
	 * downloads P and S and marks P. With no matching package only S is downloaded and marked. If
	 * several owned packages contain S, the last one found in the map's iteration wins.
	 */
	public void download(Context context, Product product) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			Product packageFound = null;
			for (Product p: mMyProductMap.values()) {
				if (Product.TYPE_PACKAGE.equals(p.getProductType())) {
					Map<String, Product> map = p.getProductMap();
					if (map.get(product.getProductID()) != null)
						packageFound = p;
				}
			}
			if (packageFound != null) {
				mProductService.download(packageFound);
				MyProductListStatus.setDownloadedProduct(context, packageFound);
			}
			else
				MyProductListStatus.setDownloadedProduct(context, product);
			mProductService.download(product);
		} else {
			// A package is started as a whole, and then each part is started by ID through
			// downloadProduct.
			mProductService.download(product);
			List<String> pList = product.getProductIDs();
			for (String p: pList)
				mProductService.downloadProduct(p);
			MyProductListStatus.setDownloadedProduct(context, product);
		}
	}
	
	public HashMap<String, Product> getMyProductMap() {
		return mMyProductMap;
	}
	
	public List<Product> getMyProductList() {
		return mMyProductList;
	}
	
	/**
	 * For a single in the store, a country limit outranks a zero price, so a product that is both
	 * limited and free gives COUNTRY_LIMITED.
	 */
	public int getProductStatus(Product product) {
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			int status = getSingleProductStatus(product.getProductID());
			if (status == PRODUCT_STATUS_IN_STORE) {
				if (product.isLimitByCountry())
					status = PRODUCT_STATUS_COUNTRY_LIMITED;
				else if (product.getPrice() == 0)
					status = PRODUCT_STATUS_FREE;
			}
			return status;
		} else {
			// A package takes the first status found among its parts, in this order of priority
			List<String> pList = product.getProductIDs();
			// The country limit and price here come from the package, not the part. Example: with
			// part A in the device and part B downloading, no part is in the store or history, and
			// B is downloading, so the package reports DOWNLOADING.
			for (String p: pList) {
				if (getSingleProductStatus(p) == PRODUCT_STATUS_IN_STORE) {
					if (product.isLimitByCountry())
						return PRODUCT_STATUS_COUNTRY_LIMITED;
					if (product.getPrice() == 0)
						return PRODUCT_STATUS_FREE;
					return PRODUCT_STATUS_IN_STORE;
				}
			}
			for (String p: pList) {
				if (getSingleProductStatus(p) == PRODUCT_STATUS_IN_HISTORY)
					return PRODUCT_STATUS_IN_HISTORY;
			}
			for (String p: pList) {
				if (getSingleProductStatus(p) == PRODUCT_STATUS_DOWNLOADING)
					return PRODUCT_STATUS_DOWNLOADING;
			}
			for (String p: pList) {
				if (getSingleProductStatus(p) == PRODUCT_STATUS_DOWNLOAD_PAUSE)
					return PRODUCT_STATUS_DOWNLOAD_PAUSE;
			}
			// Reached only when every part is in the device, or when the package has no parts.
			return PRODUCT_STATUS_IN_DEVICE;
		}
	}
	
	/**
	 * Checks in a fixed order: ready, downloading, paused, owned directly, owned inside a package,
	 * else in the store. A product that is owned and already downloaded therefore reports
	 * IN_DEVICE, not IN_HISTORY.
	 */
	private int getSingleProductStatus(String productID) {
		if (mProductService.isProductReady(productID))
			return PRODUCT_STATUS_IN_DEVICE;
		if (mProductService.isProductDownloading(productID))
			return PRODUCT_STATUS_DOWNLOADING;
		if (mProductService.isProductPaused(productID))
			return PRODUCT_STATUS_DOWNLOAD_PAUSE;
		if (mMyProductMap != null) {
			if (mMyProductMap.get(productID) != null)
				return PRODUCT_STATUS_IN_HISTORY;
		
			for (Product p: mMyProductMap.values()) {
				if (Product.TYPE_PACKAGE.equals(p.getProductType())) {
					List<String> idList = p.getProductIDs();
					for (String id: idList) {
						if (id.equals(productID))
							return PRODUCT_STATUS_IN_HISTORY;
					}
				}
			}
		}
		return PRODUCT_STATUS_IN_STORE;
	}

	/**
	 * For a single this is a percentage from the service; for a package it is a count of ready
	 * parts, not a percentage.
	 */
	public int getPausedProgressInt(Product product) {
		int progress = 0;
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			progress = mProductService.getPausedProgress(product.getProductID());
		} else {
			List<Product> pList = product.getProductList();
			for (Product p: pList) {
				if (mProductService.isProductReady(p.getProductID()))
					progress++;
			}
		}
		return progress;
	}
	
	/**
	 * Example: a package with 2 of its 5 parts ready gives "2/5", and a single paused at 40 gives
	 * "40%".
	 */
	public String getPausedProgress(Product product) {
		String progress = "0%";
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			int progressInt = mProductService.getPausedProgress(product.getProductID());
			progress = progressInt + "%";
		} else {
			List<Product> pList = product.getProductList();
			int progressInt = 0;
			for (Product p: pList) {
				if (mProductService.isProductReady(p.getProductID()))
					progressInt++;
			}
			progress = progressInt+"/"+pList.size();
		}
		return progress;
	}
	
	/**
	 * Same split as getPausedProgressInt: a percentage for a single, a count of ready parts for a
	 * package.
	 */
	public int getDownloadProgressInt(Product product) {
		int progress = 0;
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			progress = mProductService.getDownloadProgress(product.getProductID());
		} else {
			List<String> pList = product.getProductIDs();
			for (String p: pList) {
				if (mProductService.isProductReady(p))
					progress++;
			}
		}
		return progress;
	}
	
	public String getDownloadProgress(Product product) {
		String progress = "0%";
		if (Product.TYPE_SINGLE.equals(product.getProductType())) {
			int progressInt = mProductService.getDownloadProgress(product.getProductID());
			progress = progressInt + "%";
		} else {
			List<Product> pList = product.getProductList();
			int progressInt = 0;
			for (Product p: pList) {
				if (mProductService.isProductReady(p.getProductID()))
					progressInt++;
			}
			progress = progressInt+"/"+pList.size();
		}
		return progress;
	}

	/**
	 * Reads the saved email, keyword and member info, then loads the playlists and reports this
	 * profile on the main thread one second after they are ready. Member info JSON that fails to
	 * parse is logged and leaves mMemberInfo as it was; a missing entry sets it to null, so
	 * isLogin becomes false.
	 */
	public void loadData(final Context context, final OnDataReadyListener listener) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		mEmail = settings.getString("Email", null);
		mLastSearchKeyword = settings.getString("last_search_keyword", "");
		String info = settings.getString("MemberInfo", null);
		if (info != null) {
			try {
				mMemberInfo = new MemberInfo(new JSONObject(info));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mMemberInfo = null;
		}
		
		getPlayList(context, new OnDataReadyListener() {
			@Override
			public void onDataReady(Object success) {
				final Handler mainHandler = new Handler(context.getMainLooper());
				mainHandler.postDelayed(new Runnable(){
				    @Override
				    public void run() {
						if (listener != null)
						listener.onDataReady(UserProfile.this);
				    }
				}, 1000);
			}

			@Override
			public void onError(int error) {
				listener.onError(error);
			}
		});
	}
	
	/**
	 * Member info is written only when present, so a logged-out profile leaves any stored entry in
	 * place. The playlist file is rewritten only after savePlayList has marked it changed.
	 */
	public void saveData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Email", mEmail);
		editor.putString("last_search_keyword", mLastSearchKeyword);
		if (mMemberInfo != null)
			editor.putString("MemberInfo", mMemberInfo.getJSONObject().toString());
		editor.commit();

		if (mPlayList != null && mPlayListModified) {
			mPlayListModified = false;
			Log.i(TAG, "Save play list");
			try {
				FileOutputStream fos = new FileOutputStream(context.getFilesDir().getAbsolutePath() + "/playlist");
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(mPlayList);
				os.close();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears every key in the shared file, including the push IDs, store ID and first-time flags,
	 * and deletes the playlist file; fields held in memory are left unchanged.
	 */
	public void clearData(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.clear();
		editor.commit();
		File playlistFile = new File(context.getFilesDir().getAbsolutePath() + "/playlist");
		if (playlistFile.exists())
			playlistFile.delete();
	}
	
	public void setProductService(ProductService productService) {
		mProductService = productService;
	}
	
	public void setMemberInfo(MemberInfo memberInfo) {
		mMemberInfo = memberInfo;
	}
	
	/**
	 * Login is judged only by member info being present; getTokenID and the other member getters
	 * below need this to be true, or they throw NullPointerException.
	 */
	public boolean isLogin() {
		return (mMemberInfo != null);
	}
	
	public void setVerifyCodeTimeStamp(Context context, long timeStamp) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("VerifyCodeTimeStamp", timeStamp);
		editor.commit();
	}
	
	public long getVerifyCodeTimeStamp(Context context) {
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_MULTI_PROCESS);
		return settings.getLong("VerifyCodeTimeStamp", 0);
	}
	
	public boolean isPrimaryInsSelected() {
		String primaryIns = getPrimaryIns();
		return (primaryIns != null && !primaryIns.isEmpty());
	}
	
	/**
	 * Null until the first getPlayList call; mPlayListModified tells saveData whether to rewrite
	 * the file.
	 */
	private List<PlayList> mPlayList;
	private boolean mPlayListModified;
	/**
	 * Loads the playlists once on a background thread and delivers them on the main thread; later
	 * calls reuse the list in memory. A missing or unreadable file, as on first run, leaves an
	 * empty list.
	 */
	public void getPlayList(final Context context, final OnDataReadyListener listener) {
		final Handler mainHandler = new Handler(context.getMainLooper());
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (mPlayList == null) {
					mPlayList = new ArrayList<PlayList>();
					try {
						FileInputStream fis = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/playlist");
						ObjectInputStream ois = new ObjectInputStream(fis);
						mPlayList = (List<PlayList>)ois.readObject();
						ois.close();
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mPlayListModified = false;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDataReady(mPlayList);
					}
				});
			}
		})).start();
	}
	
	/**
	 * Only marks the list as changed; the file is written by the next saveData.
	 */
	public void savePlayList() {
		mPlayListModified = true;
	}
	
	/**
	 * On success the owned-product list is filtered and delivered on the main thread; errors go to
	 * onError on whatever thread the API calls back on.
	 */
	public void getMyDownloadList(final Context c, final OnDataReadyListener listener) {
		final Handler mainHandler = new Handler(c.getMainLooper());
		final MyProductList api = new MyProductList(c, getTokenID());
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							List<Product> pList = getMyDownloadList(api.getProductList());
							listener.onDataReady(pList);
						}
					});
				} else
					listener.onError(errno);
			}
		});
	}

	/**
	 * Keeps only products the service has ready, downloading or paused, and edits the lists in
	 * place. Removals are gathered first and applied after each loop, since removing inside a
	 * for-each would throw ConcurrentModificationException. Example: a package whose part A is
	 * ready and part B was never downloaded keeps only A; with neither part present the package is
	 * dropped.
	 */
	private List<Product> getMyDownloadList(List<Product> pList) {
		List<Product> pRemove = new ArrayList<Product>();
		for (Product p: pList) {
			if (Product.TYPE_SINGLE.equals(p.getProductType())) {
				if (!isProductInService(p))
					pRemove.add(p);
			} else {
				List<Product> ppRemove = new ArrayList<Product>();
				for (Product pp: p.getProductList()) {
					if (!isProductInService(pp))
						ppRemove.add(pp);
				}
				for (Product pp: ppRemove)
					p.getProductList().remove(pp);
				if (p.getProductList().size() == 0)
					pRemove.add(p);
			}
		}
		for (Product p: pRemove)
			pList.remove(p);
		return pList;
	}
	
	private boolean isProductInService(Product product) {
		String pid = product.getProductID();
		return mProductService.isProductReady(pid)
				|| mProductService.isProductDownloading(pid)
				|| mProductService.isProductPaused(pid);
	}
	
	private void getCountryName(final Context context, final OnDataReadyListener listener) {
		final GetCountryNameByIP api = new GetCountryNameByIP(context);
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					listener.onDataReady(api.getCountryName());
				} else {
					listener.onError(errno);
				}
			}
		});
	}
	
	public void syncInfo(final Context context, final OnDataReadyListener listener) {
		syncInfo(context, listener, true);
	}
	
	/**
	 * On a network error the API's cache is tried. Only if that also fails does onError run, and
	 * the owned map stays as it was; otherwise the map and list are replaced and the listener
	 * receives this profile.
	 */
	private void getMyProductList(final Context context, final OnDataReadyListener listener, final boolean force) {
		final MyProductList api = new MyProductList(context, getTokenID());
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno != 0) {
					boolean loadFromCacheSuccess = api.loadFromCache();
					if (!loadFromCacheSuccess) {
						if (listener != null) {
							listener.onError(errno);
						}
						return;
					}
				}
				mMyProductMap = api.getProductMap();
				mMyProductList = api.getProductList();
				if (listener != null)
					listener.onDataReady(UserProfile.this);
			}
		}, force);
	}
	
	/**
	 * Fetches member info, falling back to the cache on error, then chains into getMyProductList
	 * with the same force flag, so the listener fires once, after both steps.
	 */
	public void syncInfo(final Context context, final OnDataReadyListener listener, final boolean force) {
		final Info api = new Info(context, getTokenID());
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno != 0) {
					boolean loadFromCacheSuccess = api.loadFromCache();
					if (!loadFromCacheSuccess) {
						if (listener != null) {
							listener.onError(errno);
						}
						return;
					}
				}
				// Member info must be set before getMyProductList runs, because that request is
				// built from getTokenID.
				mMemberInfo = api.getMemberInfo();
				getMyProductList(context, listener, force);
			}
		}, force);
	}
	
	/**
	 * This method and the StoreProduct lookup below pass the API object itself to onDataReady, so
	 * callers read the results from it.
	 */
	public void getProductFiles(Context context, String productID, final OnDataReadyListener listener) {
		final ProductFiles api = new ProductFiles(context, getTokenID(), productID);
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					listener.onDataReady(api);
				} else {
					listener.onError(errno);
				}
			}
		});
	}
	
	public void getProduct(final Context context, String productID, final OnDataReadyListener listener) {
		final StoreProduct api = new StoreProduct(context, getTokenID(), productID);
		api.request(new ResponseListener() {
			@Override
			public void onResult(int errno) {
				if (errno == 0) {
					listener.onDataReady(api);
				} else {
					listener.onError(errno);
				}
			}
		});
	}
	
	public StoreProduct getStoreProduct(String productID) {
		return mProductService.getStoreProduct(productID);
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public String getTokenID() {
		return mMemberInfo.getTokenID();
	}
	
	public String getPrimaryIns() {
		return mMemberInfo.getPrimaryIns();
	}
	
	public int getNota() {
		return mMemberInfo.getNota();
	}
}
