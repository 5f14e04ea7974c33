/*
 * Gathers the signed-in user's product and playlist operations behind one process-wide instance.
 * Long syncs run as tasks on new threads, and their handles are kept in fields so they can be
 * queried and stopped. Parsed product batches go to a single-thread executor, and listener
 * callbacks are posted to the main thread through uiHandler. Local database queries and server
 * requests are built as work objects and handed to executors from ExecutorUtils. init must run
 * before shared returns anything but null, and recycle clears the instance and the handler and
 * shuts the executor down.
 */
package com.milador.musicplayalong.common.appmodel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.database.LocalDataExecutor;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.ListenersManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.apiwork.usr.GetDownloadedProductsWork;
import com.milador.musicplayalong.apiwork.usr.GetUserProductsWork;
import com.milador.musicplayalong.apiwork.usr.UserProductsWork;
import com.milador.musicplayalong.common.appmodel.background.usr.product.BaseUsrProductDetailSyncWork;
import com.milador.musicplayalong.common.appmodel.background.usr.product.GetMyPurchasedProductsWork;
import com.milador.musicplayalong.common.appmodel.background.usr.product.GetPlaylistProductListWork2;
import com.milador.musicplayalong.common.appmodel.background.usr.product.LargeJsonProductDetailSyncTask;
import com.milador.musicplayalong.common.appmodel.background.usr.product.OnLargeJsonProductDetailParseListener;
import com.milador.musicplayalong.common.appmodel.background.usr.product.PlaylistProductDetailSyncWork;
import com.milador.musicplayalong.common.appmodel.background.usr.product.ProductDetailDeliverTask;
import com.milador.musicplayalong.common.appmodel.background.usr.product.UserPlaylistSyncTask;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.util.ExecutorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsrProductSyncManager {

    /**
     * Null until init runs, and reset to null by recycle, so callers of shared must handle null.
     */
    private static UsrProductSyncManager INSTANCE = null;
    /**
     * Only its application context is used, for executors, tasks and broadcasts.
     */
    private Context context;
    private Handler uiHandler;

    //listen to the large json products result from server.
    private ListenersManager<OnLargeJsonProductDetailParseListener> largeProductDetailParseListeners;

    /**
     * Each of the three task fields holds the most recently started task of its kind; the
     * IsRunning and stop methods act on that task only.
     */
    private LargeJsonProductDetailSyncTask detailSyncTask;
    private UserPlaylistSyncTask playlistSyncTask;
    private LargeJsonProductDetailSyncTask playlistProductsSyncTask;

    //listener to playlist category
    private OnLoadedPlaylistListener loadedPlaylistListener;

    //functions to delivery the post downloading records to next handler
    private ExecutorService deliverService;

    /**
     * A main-looper Handler makes every listener callback run on the UI thread, and a one-thread
     * pool makes deliver tasks run one at a time in the order they were submitted.
     */
    private UsrProductSyncManager(Context context){
        this.context = context;
        //ui handler
        uiHandler = new Handler(Looper.getMainLooper());
        largeProductDetailParseListeners = new ListenersManager<>();

        deliverService = Executors.newFixedThreadPool(1);
    }

    /**
     * Double-checked locking on the class creates the instance once; later calls are ignored,
     * including their context.
     */
    public static final void init(Context context){
        if (INSTANCE == null){
            synchronized (UsrProductSyncManager.class){
                if (INSTANCE == null){
                    INSTANCE = new UsrProductSyncManager(context);
                }
            }
        }
    }

    public static final UsrProductSyncManager shared(){
        return INSTANCE;
    }

    /**
     * shutdown lets tasks that are already queued finish but refuses new ones, and
     * notifyProductDetailDeliverTask checks for that. Clearing uiHandler turns both notify methods
     * into no-ops on any reference still held, and INSTANCE stays null until init is called again.
     */
    public synchronized void recycle(){
        if (INSTANCE != null){
            if (INSTANCE.deliverService != null && !INSTANCE.deliverService.isShutdown() && !INSTANCE.deliverService.isTerminated()){
                INSTANCE.deliverService.shutdown();
                INSTANCE.deliverService = null;
            }

            INSTANCE.uiHandler = null;
            INSTANCE = null;
        }
    }

    /*
    ******************************************************
    * interface to large products details
    * *************************************************
    * */
    public void registerOnLargeJsonProductDetailParseListener(OnLargeJsonProductDetailParseListener listener){
        // Null listeners are ignored, here and in unregister.
        if (listener != null){
            largeProductDetailParseListeners.addListener(listener);
        }
    }

    public void unregisterOnLargeJsonProductDetailParseListener(OnLargeJsonProductDetailParseListener listener){
        if (listener != null){
            largeProductDetailParseListeners.removeListener(listener);
        }
    }

    /**
     * The iterator is taken on the calling thread but walked later on the main thread. Listeners
     * are called only when parsedProducts is non-empty, so an empty final batch with isFinishing
     * true reaches no listener.
     */
    public void notifyLargeJsonProductDetailParseListeners(final List<ProductV3> parsedProducts, final int maxRecords, final boolean isFinishing){
        if (largeProductDetailParseListeners != null && uiHandler != null){
            final Iterator<OnLargeJsonProductDetailParseListener> iterator = largeProductDetailParseListeners.iterator();
            if (iterator != null){
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        while (iterator.hasNext()){
                            OnLargeJsonProductDetailParseListener listener = iterator.next();
                            if (listener != null && parsedProducts != null && !parsedProducts.isEmpty()){
                                listener.onParsedProductDetail(parsedProducts, maxRecords, isFinishing);
                            }
                        }
                    }
                });
            }
        }
    }

    /*
    **************************************************
    * interface to delivery
    * *******************************************
    * */

    public void setOnLoadedPlaylistListener(OnLoadedPlaylistListener loadedPlaylistListener){
        this.loadedPlaylistListener = loadedPlaylistListener;
    }

    /**
     * Each non-empty array becomes one ProductDetailDeliverTask. Because the pool has one thread,
     * batches are handled in arrival order. After recycle or shutdown the batch is dropped
     * silently.
     */
    public void notifyProductDetailDeliverTask(ProductV3[] newProducts, int maxRecords, boolean isFinishing){
        if (newProducts != null && newProducts.length > 0){
            if (deliverService != null && !deliverService.isShutdown() && !deliverService.isTerminated()){
                ProductDetailDeliverTask detailDeliverTask =
                      new ProductDetailDeliverTask(context.getApplicationContext(), newProducts, maxRecords, isFinishing);
                deliverService.execute(detailDeliverTask);
            }
        }
    }

    /**
     * The listener field is read when the runnable runs, not when it is posted, so a listener set
     * in between receives this list.
     */
    public synchronized void notifyOnLoadedPlaylistListener(final List<Playlist> playlistList){
        if (uiHandler != null){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadedPlaylistListener != null){
                        loadedPlaylistListener.onLoadedPlaylist(playlistList);
                    }
                }
            });
        }
    }

    /**
     * Returns null without starting anything when AppModelManager has no shared instance;
     * otherwise it returns the running task, whose result goes to taskResultListener.
     */
    public MusicPlayAlongTask<Playlist> getPlaylistProductList(String playlistId, TaskResultListener<Playlist> taskResultListener){
        MusicPlayAlongTask<Playlist> task = null;
        GetPlaylistProductListWork2 getPlaylistProductListWork2 = new GetPlaylistProductListWork2(playlistId);

        AppModelManager appModelManager = AppModelManager.shared();

        if (appModelManager != null){
            task = ExecutorUtils.dataExecutor(context.getApplicationContext())
                  .setExecutionHandler(getPlaylistProductListWork2)
                  .asyncExecute(appModelManager, taskResultListener);
        }

        return task;
    }

    /**
     * The four purchased-list methods differ only in product type and in taking either a page
     * number or a search keyword; each returns null when AppModelManager.shared() is null.
     */
    public MusicPlayAlongTask<ResultPage<List<ProductV3>>> getSingleUsersProductList(int pages, TaskResultListener<ResultPage<List<ProductV3>>> listener){
        LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetMyPurchasedProductsWork getPurchasedProductListWork = new GetMyPurchasedProductsWork();
        getPurchasedProductListWork.setProductType(ProductV3.TYPE_SINGLE);
        getPurchasedProductListWork.setPage(pages);
        dataExecutor.setExecutionHandler(getPurchasedProductListWork);

        AppModelManager appModelManager = AppModelManager.shared();

        return appModelManager == null ? null : dataExecutor.asyncExecute(appModelManager, listener);
    }

    public MusicPlayAlongTask<ResultPage<List<ProductV3>>> getPackagedUsersProductList(int pages, TaskResultListener<ResultPage<List<ProductV3>>> listener){
        LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetMyPurchasedProductsWork getPurchasedProductListWork = new GetMyPurchasedProductsWork();
        getPurchasedProductListWork.setProductType(ProductV3.TYPE_PACKAGE);
        getPurchasedProductListWork.setPage(pages);
        dataExecutor.setExecutionHandler(getPurchasedProductListWork);

        AppModelManager appModelManager = AppModelManager.shared();

        return appModelManager == null ? null : dataExecutor.asyncExecute(appModelManager, listener);
    }

    public MusicPlayAlongTask<ResultPage<List<ProductV3>>> filterSingleUsersProductList(String filter, TaskResultListener<ResultPage<List<ProductV3>>> listener){
        LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetMyPurchasedProductsWork getPurchasedProductListWork = new GetMyPurchasedProductsWork();
        getPurchasedProductListWork.setProductType(ProductV3.TYPE_SINGLE);
        getPurchasedProductListWork.setSearchKeyword(filter);
        dataExecutor.setExecutionHandler(getPurchasedProductListWork);

        AppModelManager appModelManager = AppModelManager.shared();

        return appModelManager == null ? null : dataExecutor.asyncExecute(appModelManager, listener);
    }

    public MusicPlayAlongTask<ResultPage<List<ProductV3>>> filterPackagedUsersProductList(String filter, TaskResultListener<ResultPage<List<ProductV3>>> listener){
        LocalDataExecutor dataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetMyPurchasedProductsWork getPurchasedProductListWork = new GetMyPurchasedProductsWork();
        getPurchasedProductListWork.setProductType(ProductV3.TYPE_PACKAGE);
        getPurchasedProductListWork.setSearchKeyword(filter);
        dataExecutor.setExecutionHandler(getPurchasedProductListWork);

        AppModelManager appModelManager = AppModelManager.shared();

        return appModelManager == null ? null : dataExecutor.asyncExecute(appModelManager, listener);
    }

    /*
    *********************************************************
    * Sync Tasks
    * *********************************************
    * */
    public void startUserProductsSyncTask() {
        // Always starts a full sync with no last-date limit. The field is then pointed at the new
        // task, so userProductsTaskIsRunning and stopUserProductsSync refer to it from now on.
        detailSyncTask = LargeJsonProductDetailSyncTask.startTask(context.getApplicationContext(), new BaseUsrProductDetailSyncWork());
        detailSyncTask.setApi(R.string.api_user_purchased_product_list);
        new Thread(detailSyncTask).start();
    }

    /**
     * Initialises SharedPrefManager if needed. For example, a stored time of 0 or missing prefs
     * gives lastDate 0 and falls back to the full sync, while any positive time starts an
     * incremental sync limited to data after that time.
     */
    public void startUserProductsSyncTaskByLastTime(){
        SharedPrefManager spm = SharedPrefManager.shared();
        if (spm == null){
            SharedPrefManager.init(context.getApplicationContext());
            spm = SharedPrefManager.shared();
        }

        long lastDate = spm != null ? spm.getLastUserProductDataTime() : 0;

        if (lastDate > 0){

            BaseUsrProductDetailSyncWork baseUsrProductDetailSyncWork = new BaseUsrProductDetailSyncWork();
            baseUsrProductDetailSyncWork.setDataLastDate(lastDate);

            detailSyncTask = LargeJsonProductDetailSyncTask.startTask(context.getApplicationContext(), baseUsrProductDetailSyncWork);
            detailSyncTask.setApi(R.string.api_user_purchased_product_list);
            new Thread(detailSyncTask).start();
        }else{
            startUserProductsSyncTask();
        }
    }

    public boolean userProductsTaskIsRunning(){
        // Counts as running only while the task is neither stopped nor finishing; with no task it
        // is false.
        return detailSyncTask != null ? !detailSyncTask.isStop() && !detailSyncTask.isFinishing() : false;
    }

    /**
     * Stops the task and drops the handle, so the running check returns false afterwards.
     */
    public void stopUserProductsSync(){
        if (detailSyncTask != null){
            detailSyncTask.stopTask();
            detailSyncTask = null;
        }
    }

    public void startUserPlaylistSyncTask(){
        // A new thread starts only when no playlist task exists or the current one has stopped. A
        // task that is finishing but not yet stopped blocks a new start.
        if (playlistSyncTask == null || playlistSyncTask.isStop()){
            playlistSyncTask = new UserPlaylistSyncTask(context.getApplicationContext());
            new Thread(playlistSyncTask).start();
        }
    }

    public boolean userPlaylistSyncTaskIsRunning(){
        return playlistSyncTask != null ? !playlistSyncTask.isStop() && !playlistSyncTask.isFinishing() : false;
    }

    public void stopUserPlaylistSync(){
        if (playlistSyncTask != null){
            playlistSyncTask.stopTask();
            playlistSyncTask = null;
        }
    }

    /**
     * Syncs product details for the given playlist ids against the playlist-products API, using
     * the same task type as the user product sync.
     */
    public void startPlaylistProductsSync(String[] playlists){
        playlistProductsSyncTask = LargeJsonProductDetailSyncTask.startTask(context.getApplicationContext(), new PlaylistProductDetailSyncWork(playlists));
        playlistProductsSyncTask.setApi(R.string.api_user_products_for_playlist);
        new Thread(playlistProductsSyncTask).start();
    }

    public void stopPlaylistProductsSync(){
        if (playlistProductsSyncTask != null){
            playlistProductsSyncTask.stopTask();
            playlistProductsSyncTask = null;
        }
    }

    public boolean playlistsProductsSyncTaskIsRunning(){
        return playlistProductsSyncTask != null ? !playlistProductsSyncTask.isStop() && !playlistProductsSyncTask.isFinishing() : false;
    }

    /*
    * send a downloading task to ProductManager
    * */
    public void downloadPurchasedProduct(Activity libraryGroupCategoryActivity, ProductV3 product){
        // Nothing happens unless both activity and product are non-null, the product id and type
        // are non-empty, and the network check allows it; ProductManager is initialised on first
        // use.
        if (libraryGroupCategoryActivity != null && product != null){
            if (!TextUtils.isEmpty(product.getProductId()) && !TextUtils.isEmpty(product.getProductType())){
                if (checkNetworkForProductDownload(libraryGroupCategoryActivity, product)){
                    ProductManager manager = ProductManager.shared();
                    if (manager == null){
                        ProductManager.init(libraryGroupCategoryActivity.getApplicationContext());
                        manager = ProductManager.shared();
                    }
                    manager.downloadProduct(product);
                }
            }
        }
    }

    /**
     * When mobile data is in use and the notice preference is on, an extra-bandwidth dialog is
     * opened instead of downloading. The method returns true only if no dialog could be created,
     * and the click listener starts no download.
     */
    private boolean checkNetworkForProductDownload(@NonNull Activity activity, ProductV3 product){
        SharedPrefManager spm = SharedPrefManager.shared();
        boolean isNetworkEnable = AppUtils.isMobileWorking(activity.getApplicationContext()) && spm.isMobileNetworkNotice();
        if (isNetworkEnable){

            Dialog dialogView = ProductCardUtils.openExtraBandwidthMessage(activity, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                }
            });

            return dialogView == null;

        }else{
            //broadcast that the product was added for downloading
            Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_ADDED");
            intent.putExtra("extra_product_id", product.getProductId());
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);

            return true;
        }
    }

    /*
    **************************************************************
    * all works to get local products
    * *****************************************
    * */
    public MusicPlayAlongTask<List<ProductV3>> getUsrSingleProductList(TaskResultListener<List<ProductV3>> resultListener){
        // The local-list methods below pass AppModelManager.shared() straight to asyncExecute
        // without a null check, unlike the purchased-list methods above.
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());

        GetUserProductsWork getUserProductsWork = new GetUserProductsWork();
        getUserProductsWork.setProductType(ProductV3.TYPE_SINGLE);

        localDataExecutor.setExecutionHandler(getUserProductsWork);
        return localDataExecutor.asyncExecute(AppModelManager.shared(), resultListener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getUsrPackagedProductList(TaskResultListener<List<ProductV3>> resultListener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());

        GetUserProductsWork getUserProductsWork = new GetUserProductsWork();
        getUserProductsWork.setProductType(ProductV3.TYPE_PACKAGE);

        localDataExecutor.setExecutionHandler(getUserProductsWork);
        return localDataExecutor.asyncExecute(AppModelManager.shared(), resultListener);
    }

    /**
     * Adds a package id to the downloaded-singles query, limiting the result to singles of that
     * package.
     */
    public MusicPlayAlongTask<List<ProductV3>> getDownloadedSingleProductListByPackagedId(String packageId, TaskResultListener<List<ProductV3>> resultListener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());

        GetDownloadedProductsWork downloadedProductsWork = new GetDownloadedProductsWork();
        downloadedProductsWork.setProductType(ProductV3.TYPE_SINGLE);
        downloadedProductsWork.setPackagedProductId(packageId);
        localDataExecutor.setExecutionHandler(downloadedProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), resultListener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getDownloadedUsrSingleProductList(TaskResultListener<List<ProductV3>> resultListener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());

        GetDownloadedProductsWork downloadedProductsWork = new GetDownloadedProductsWork();
        downloadedProductsWork.setProductType(ProductV3.TYPE_SINGLE);
        localDataExecutor.setExecutionHandler(downloadedProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), resultListener);
    }

    public MusicPlayAlongTask<List<ProductV3>> getDownloadedUsrPackagedProductList(TaskResultListener<List<ProductV3>> resultListener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());

        GetDownloadedProductsWork downloadedProductsWork = new GetDownloadedProductsWork();
        downloadedProductsWork.setProductType(ProductV3.TYPE_PACKAGE);
        localDataExecutor.setExecutionHandler(downloadedProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), resultListener);
    }

    /**
     * The filter variants set a search keyword on the same works; the user-product works use
     * setSearchKeyword and the downloaded ones use setKeyword.
     */
    public MusicPlayAlongTask<List<ProductV3>> filterUsrSingleProductList(String filterKeyword, TaskResultListener<List<ProductV3>> listener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetUserProductsWork getUserProductsWork = new GetUserProductsWork();
        getUserProductsWork.setProductType(ProductV3.TYPE_SINGLE);
        getUserProductsWork.setSearchKeyword(filterKeyword);

        localDataExecutor.setExecutionHandler(getUserProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> filterUsrPackagedProductList(String filterKeyword, TaskResultListener<List<ProductV3>> listener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetUserProductsWork getUserProductsWork = new GetUserProductsWork();
        getUserProductsWork.setProductType(ProductV3.TYPE_PACKAGE);
        getUserProductsWork.setSearchKeyword(filterKeyword);

        localDataExecutor.setExecutionHandler(getUserProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> filterDownloadedUsrPackagedProductList(String filterKeyword, TaskResultListener<List<ProductV3>> listener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetDownloadedProductsWork downloadedProductsWork = new GetDownloadedProductsWork();
        downloadedProductsWork.setProductType(ProductV3.TYPE_PACKAGE);
        downloadedProductsWork.setKeyword(filterKeyword);
        localDataExecutor.setExecutionHandler(downloadedProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), listener);
    }

    public MusicPlayAlongTask<List<ProductV3>> filterDownloadedUsrSingleProductList(String filterKeyword, TaskResultListener<List<ProductV3>> listener){
        LocalDataExecutor localDataExecutor = ExecutorUtils.dataExecutor(context.getApplicationContext());
        GetDownloadedProductsWork downloadedProductsWork = new GetDownloadedProductsWork();
        downloadedProductsWork.setProductType(ProductV3.TYPE_SINGLE);
        downloadedProductsWork.setKeyword(filterKeyword);
        localDataExecutor.setExecutionHandler(downloadedProductsWork);

        return localDataExecutor.asyncExecute(AppModelManager.shared(), listener);
    }

    /*
    ***************************************************************************
     asynchronous fetches of the usr products from the server
    **************************************************************************
     */

    /**
     * call asynchronous getting all usr singles information
     *
     * @see #asyncFeatchUserSingles(boolean,TaskResultListener)
     */
    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserSingles(TaskResultListener<List<ProductV3>> taskResultListener) {
       // Delegates with isUpdateMode false, which requests the full list without a date limit.
       return asyncFeatchUserSingles(false, taskResultListener);
    }

    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserPackages(TaskResultListener<List<ProductV3>> taskResultListener) {
       return asyncFeatchUserPackages(false, taskResultListener);
    }

    /**
     * call asynchronous getting all usr singles information
     *
     * @param isUpdateMode call the method on UPDATE MODE ? DEFAULT is FALSE, if setting to TRUE the request is
     *                     limited by the last user product data time
     */
    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserSingles(boolean isUpdateMode, TaskResultListener<List<ProductV3>> taskResultListener) {
        // SharedPrefManager.shared() is used without initialising it first, and it supplies the
        // request token and, in update mode, the last user product data time.
        SharedPrefManager spm = SharedPrefManager.shared();
        MiladorAPIExecutor miladorAPIExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_usr_get_my_products);
        UserProductsWork getProductsWork = new UserProductsWork();
        getProductsWork.setProductType(ProductV3.TYPE_SINGLE);//1 means get all member's singles
        if (isUpdateMode)
            getProductsWork.setDataLastDate(spm.getLastUserProductDataTime());

        return miladorAPIExecutor.setToken(spm.getTokenId())
                .setExecutionHandler(getProductsWork)
                .asyncExecute(AppModelManager.shared(), taskResultListener);

    }

    /**
     * call asynchronous getting all usr packages information
     *
     * @param isUpdateMode call the method on UPDATE MODE ? DEFAULT is FALSE, if setting to TRUE the request is
     *                     limited by the last user product data time
     */
    public MusicPlayAlongTask<List<ProductV3>> asyncFeatchUserPackages(boolean isUpdateMode, TaskResultListener<List<ProductV3>> taskResultListener) {
        // Same request as asyncFeatchUserSingles apart from the package product type.
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
        MiladorAPIExecutor miladorAPIExecutor = ExecutorUtils.apiExecutor(context.getApplicationContext(), R.string.api_usr_get_my_products);

        UserProductsWork getProductsWork = new UserProductsWork();
        getProductsWork.setProductType(ProductV3.TYPE_PACKAGE);//2 means get all member's package

        if (isUpdateMode)
            getProductsWork.setDataLastDate(sharedPrefManager.getLastUserProductDataTime());


        return miladorAPIExecutor.setToken(sharedPrefManager.getTokenId())
                .setExecutionHandler(getProductsWork)
                .asyncExecute(AppModelManager.shared(), taskResultListener);

    }

    //Callback
    public interface OnLoadedPlaylistListener{
        /**
         * Called on the main thread, through notifyOnLoadedPlaylistListener, with the loaded
         * playlists.
         */
        void onLoadedPlaylist(List<Playlist> newPlaylist);
    }
}
