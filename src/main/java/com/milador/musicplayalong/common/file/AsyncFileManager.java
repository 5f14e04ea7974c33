/*
 * Runs product downloads and image uploads on the task pool of the MusicPlayAlongManager base
 * class, exposed as a singleton through init and shared. downloadProductFile pairs each
 * ProductDownloadWorker with a FileDownloadAdapter, which is both its progress listener and its
 * task result listener, and records the task in downloadingTasks by product id so it can be looked
 * up or cancelled. The adapter sums per-file sizes to report progress for the whole product,
 * unpacks and encrypts a single product once all its files are in, and updates download status
 * through ProductHelper. It passes every event to each ProductDownloadListener in
 * downloadListeners. Both maps are shared across threads and guarded by synchronizing on the map
 * object itself.
 */
package com.milador.musicplayalong.common.file;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.milador.lib.model.api.FileDownloadListener;
import com.milador.lib.model.api.FileUploadListener;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.model.manager.task.TaskUtils;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.background.ImageUploadWorkerV3;
import com.milador.musicplayalong.common.file.background.ProductDownloadWorker;
import com.milador.musicplayalong.player.EncryptUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Async file manager for product downloads and image uploads with customized callbacks.
 */

public class AsyncFileManager extends MusicPlayAlongManager {

    /**
     * Receives product-level events, each carrying the product id of the adapter that raised it; a
     * cancel arrives as onProductDownloadFailure with a null throwable.
     */
    public interface ProductDownloadListener {
        void onStartingProductDownload(String productId, long fileSize);

        void onFinishingProductDownload(String productId);

        void onProductDownloading(String productId, long current, long total);

        void onProductReady(String productId);

        void onProductDownloadFailure(String productId, Throwable throwable);
    }

    /** manager object */
    private static AsyncFileManager MANAGER;

    /**
     * Registered listeners under ascending integer keys assigned in
     * registerProductDownloadListener; callers identify a listener by instance, never by key.
     */
    private SparseArray<ProductDownloadListener> downloadListeners = new SparseArray<>();

    /**
     * In-flight download tasks keyed by product id; an entry is removed on cancel, on failure
     * while the product is still listed as downloading, or when a ProductV3 result completes.
     */
    private SimpleArrayMap<String, MusicPlayAlongTask> downloadingTasks = new SimpleArrayMap<>();

    /**
     * One adapter per product download; its fields accumulate progress across the several files of
     * one product, so an instance serves exactly one download.
     */
    private class FileDownloadAdapter implements FileDownloadListener, TaskResultListener {

        private ProductV3 downloadingProduct;
        /**
         * Last whole percentage reported for the current file, used to drop repeated progress
         * calls.
         */
        private long progress;
        /**
         * Bytes of files already finished for this product; added to the current file's progress
         * to give product-wide progress.
         */
        private long lastFileSizesCount;
        /**
         * Size of the file now downloading, as passed to onDownloadStart.
         */
        private long currFileSize;
        /**
         * First URL seen, kept so that onException can hand onDownloadFail a URL.
         */
        private String downloadingUrl;
        /**
         * Worker whose total size bounds the ready check; cleared once the product is ready or has
         * failed through onException.
         */
        private ProductDownloadWorker downloader;

        FileDownloadAdapter(ProductV3 product) {
            downloadingProduct = product;
        }

        /**
         * Must be set before the worker reports a finished file, since onDownloadFinished reads
         * the total size from it.
         */
        void setProductDownloadWorker(ProductDownloadWorker task) {
            downloader = task;
        }

        /**
         * Tells every registered listener about the failure using downloadingProduct's id; a null
         * throwable signals a cancel.
         */
        private void notifyProductDownloadFailure2Listener(ProductV3 product, Throwable e) {

            synchronized (downloadListeners) {
                int size = downloadListeners.size();
                for (int i = 0; i < size; i++) {

                    ProductDownloadListener listener = downloadListeners.valueAt(i);
                    if (listener != null) {

                        listener.onProductDownloadFailure(downloadingProduct
                            .getProductId(), e);

                    }
                }
            }
        }

        @Override
        public void onDownloadCanceled(String url) {
            ProductV3 product = downloadingProduct;
            if (product != null) {

                // Dropping the entry makes existsInTasks report false for this product.
                synchronized (downloadingTasks) {
                    downloadingTasks.remove(product.getProductId());
                }

                notifyProductDownloadFailure2Listener(product, null);
            }
        }

        /**
         * notify all the listeners.
         * 
         * {@inheritDoc}
         *
         * @see com.milador.lib.model.api.FileDownloadListener#onDownloadFail(java.lang.String,
         * java.lang.Throwable)
         */
        @Override
        public void onDownloadFail(String url, Throwable t) {

            ProductHelper ph = ProductHelper.obtain(getContext());
            ProductV3 product = downloadingProduct;

            // Status and task entry change only while ProductHelper still lists the product as
            // downloading; listeners are notified in either case.
            if (product != null && ph.isProductDownloading(product.getProductId())) {

                //update download status
                ph.updateStatusInDownloadingList(product.getProductId(), 4);

                synchronized (downloadingTasks) {
                    downloadingTasks.remove(product.getProductId());
                }

            }

            notifyProductDownloadFailure2Listener(product, t);

            //check if the single is downloading within a package.
            List<ProductV3> packages = ph.getPackagesBySingle(product.getProductId());
            // Packages that contain this single are handed to ProductManager so that their own
            // status is re-evaluated.
            if (packages != null && !packages.isEmpty()) {

                ProductManager.shared().startChangingProductStatus(packages);
            }
        }

        /*
         * (non-Javadoc)
         * @see com.milador.lib.model.api.FileDownloadListener#onDownloadStart(java.lang.String, long)
         */
        @Override
        public void onDownloadStart(String url, long size) {

            // Only the first file's URL is kept; later files of the same product leave it
            // unchanged.
            if (downloadingUrl == null) {

                downloadingUrl = url;
            }

            // Set again for each file, so that onDownloadFinished adds exactly this file's size to
            // lastFileSizesCount.
            currFileSize = size;

            synchronized (downloadListeners) {
                int listenerCount = downloadListeners.size();
                for (int i = 0; i < listenerCount; i++) {

                    ProductDownloadListener listener = downloadListeners.valueAt(i);
                    if (listener != null) {

                        listener.onStartingProductDownload(downloadingProduct
                            .getProductId(), currFileSize);

                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.milador.lib.model.api.FileDownloadListener#onDownloading(java.lang.String, long,
         * long)
         */
        @Override
        public void onDownloading(String url, long downloaded, long fileSize) {

            // Whole percent of the current file: 250 of 1000 bytes gives 25, and a later call at
            // 255 bytes also gives 25 and returns early, so listeners hear only about changes in
            // the percentage.
            long percent = downloaded * 100 / fileSize;
            if (progress == percent) {

                return;
            }

            progress = percent;

            // Product-wide bytes: after a finished 1000-byte file, 300 bytes into the next file
            // gives 1300, reported against the worker's total size, or 0 once the worker is gone.
            long productDownloaded = lastFileSizesCount + downloaded;

            synchronized (downloadListeners) {
                int listenerCount = downloadListeners.size();
                for (int i = 0; i < listenerCount; i++) {

                    ProductDownloadListener listener = downloadListeners.valueAt(i);
                    if (listener != null) {

                        listener.onProductDownloading(downloadingProduct
                            .getProductId(), productDownloaded, downloader != null ?
                                                                      downloader.getTotalSize()
                                                                      : 0);

                    }
                }
            }
        }

        /*
         * (non-Javadoc)
         * @see com.milador.lib.model.api.FileDownloadListener#onDownloadFinished(java.lang.String,
         * java.lang.String)
         */
        @Override
        public void onDownloadFinished(String url, String filename) {

            // Finished file sizes accumulate. With files of 400 and 600 bytes and a total of 1000,
            // the first finish gives 400 and the product is not ready; the second gives 1000 and
            // it is ready.
            lastFileSizesCount += currFileSize;
            currFileSize = 0;

            boolean readyCondition = lastFileSizesCount >= downloader.getTotalSize();
            if (readyCondition) {

                // For a single, the finished file is a zip: its folder is cleared of everything
                // else, the zip is unpacked there, the folder is encrypted and the zip is deleted.
                if (downloadingProduct != null && downloadingProduct.isSingle() &&
                    !TextUtils.isEmpty(filename)) {

                    File zip = new File(filename);
                    File folder = zip.getParentFile();

                    if (zip.exists() && folder.exists()) {

                        /**
                         * move the zip up one level so its folder can be cleared,
                         * then move it back into the recreated folder.
                         */
                        File emtpyFolder = folder;
                        // The parent of the zip's folder holds the zip while the folder is deleted
                        // and recreated.
                        String emptyFolderPath = folder.getParentFile().getAbsolutePath();
                        String zipName = zip.getName();
                        File movedZip =
                            new File(emptyFolderPath + File.separator +
                                     zipName);

                        // If this move fails, the folder is not cleared, but unpacking below still
                        // runs.
                        if (zip.renameTo(movedZip)) {

                            //delete the folder.
                            FileDeleteHelper.obtain().deleteDirectory(emtpyFolder);

                            if (!emtpyFolder.exists()) {

                                emtpyFolder.mkdirs();
                            }

                            if (movedZip.exists()) {

                                movedZip.renameTo(zip);
                            }
                        }

                        //unpack the file.
                        AppUtils.unpackZip(folder, filename);
                        // Runs on the folder after unpacking, so the unpacked files are present
                        // when it runs.
                        EncryptUtils.encrypt(folder.getAbsolutePath());

                    }

                    //delete the zip
                    if (zip.exists()) {

                        // Deleted after unpacking, so only the unpacked content stays in the
                        // folder.
                        zip.delete();
                    }

                } else if (downloadingProduct != null && downloadingProduct.isPackage()) {

                    if (TextUtils.equals(filename, downloadingProduct.getCover())) {
                    }
                }

                // Mirrors onDownloadFail: status, listeners and owning packages are updated only
                // while ProductHelper lists the product as downloading.
                ProductHelper ph = ProductHelper.obtain(getContext());
                ProductV3 product = downloadingProduct;

                if (product != null && ph.isProductDownloading(product.getProductId())) {

                    //update download status
                    ph.updateStatusInDownloadingList(product.getProductId(), 3);

                    synchronized (downloadListeners) {
                        int size = downloadListeners.size();
                        for (int i = 0; i < size; i++) {

                            ProductDownloadListener listener = downloadListeners.valueAt(i);
                            if (listener != null) {

                                listener.onFinishingProductDownload(downloadingProduct
                                    .getProductId());
                            }
                        }
                    }

                    //check if the single is downloading within a package.
                    List<ProductV3> packages = ph.getPackagesBySingle(product.getProductId());
                    if (packages != null && !packages.isEmpty()) {

                        ProductManager.shared().startChangingProductStatus(packages);
                    }
                }

                // The task entry is not removed here; that happens in onCompleted.
                downloader = null;
            }
        }

        @Override
        public void onCompleted(String url, Object result) {

            // Only a ProductV3 result removes the task entry and tells listeners the product is
            // ready; any other result is ignored.
            if (result instanceof ProductV3) {

                ProductV3 product = (ProductV3) result;

                synchronized (downloadingTasks) {
                    downloadingTasks.remove(product.getProductId());
                }

                synchronized (downloadListeners) {
                    int size = downloadListeners.size();
                    for (int i = 0; i < size; i++) {

                        ProductDownloadListener listener = downloadListeners.valueAt(i);
                        if (listener != null) {

                            listener.onProductReady(downloadingProduct
                                .getProductId());

                        }
                    }
                }
            }
        }

        @Override
        public void onException(MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable t) {

            // The worker records the exception and is cancelled unless it already was; the failure
            // then goes through onDownloadFail with the first URL seen, which is null if no file
            // started.
            if (t != null) {

                t.printStackTrace();

                if (downloader != null) {

                    downloader.setException(t);

                    if (!downloader.isCanceled()) {
                        downloader.cancelDownloading();
                    }
                }

            }

            onDownloadFail(downloadingUrl, t);

            downloader = null;
        }

    }

    /**
     * private constructor.
     */
    private AsyncFileManager(Context context, int corePoolSize, int maximumPoolSize,
                             int queueSize, int keepAliveTime, TimeUnit unit) {
        super(context, corePoolSize, maximumPoolSize, queueSize, keepAliveTime, unit);
    }

    /**
     * Builds the manager on the first call only, with 3 core and 5 maximum threads, a queue of
     * 3000 and a 30-second keep-alive; later calls ignore their context. The second null check
     * inside the lock stops a caller that waited on the lock from building a second manager.
     */
    public static final void init(Context context) {

        if (MANAGER == null) {

            synchronized (AsyncFileManager.class) {
                if (MANAGER == null) {

                    MANAGER =
                        new AsyncFileManager(context, 3, 5, 3000, 30, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Returns null before init and after destory.
     */
    public static final AsyncFileManager shared() {

        return MANAGER;
    }

    /**
     * Stops the pool and clears the singleton, so a later init builds a fresh manager.
     */
    public static synchronized void destory() {

        if (MANAGER != null) {

            MANAGER.stop();

            MANAGER = null;
        }
    }

    public void registerProductDownloadListener(ProductDownloadListener listener) {

        synchronized (downloadListeners) {

            // indexOfValue compares by identity, so registering the same instance twice keeps one
            // entry.
            int pos = downloadListeners.indexOfValue(listener);
            if (pos < 0) {
                // keys are kept sorted, so the next free key follows the largest one
                int key = downloadListeners.size() == 0 ? 0
                    : downloadListeners.keyAt(downloadListeners.size() - 1) + 1;
                // For keys 0, 1 and 3 the new key is 4; with no keys it is 0.
                downloadListeners.put(key, listener);
            }
        }
    }

    public void unregisterProductDownloadListener(ProductDownloadListener listener) {

        synchronized (downloadListeners) {

            // Removes by instance; a listener that was never registered is ignored.
            int pos = downloadListeners.indexOfValue(listener);
            if (pos >= 0) {
                downloadListeners.removeAt(pos);
            }
        }
    }

    /**
     * 
     * @param destFile : file saved after compressing process.
     */
    public MusicPlayAlongTask<String> onProcessCapturedPicture(Uri srcFile, String destFile,
                                                               FileUploadListener listener) {

        // Queues an upload worker that compresses the captured image into destFile and sends it to
        // the cover API id with the stored token.
        SharedPrefManager pm = SharedPrefManager.shared();
        ImageUploadWorkerV3 work =
            new ImageUploadWorkerV3(getContext().getApplicationContext());
        work.setApiId(R.string.api_usr_upload_cover);
        work.setTokenId(pm.getTokenId());
        work.setSrcFile(srcFile);
        work.setDestFile(destFile);
        work.setDestFileSize(500);
        work.setUploadListener(listener);
        return TaskUtils
            .queueSingleTask(this, work, null);
    }

    /**
     * 
     * @param destFile : file saved after compressing process.
     */
    public MusicPlayAlongTask<String> onProcessCapturedAvatar(Uri srcFile, String destFile,
                                                              FileUploadListener listener) {

        // Same as onProcessCapturedPicture, but sends to the avatar API id.
        SharedPrefManager pm = SharedPrefManager.shared();
        ImageUploadWorkerV3 work =
            new ImageUploadWorkerV3(getContext().getApplicationContext());
        work.setApiId(R.string.api_usr_upload_avatar);
        work.setTokenId(pm.getTokenId());
        work.setSrcFile(srcFile);
        work.setDestFile(destFile);
        work.setDestFileSize(500);
        work.setUploadListener(listener);
        return TaskUtils.queueSingleTask(this, work, null);
    }

    public boolean existsInTasks(String productId) {

        // A null or empty id gives false without taking the lock.
        if (!TextUtils.isEmpty(productId)) {

            synchronized (downloadingTasks) {

                return downloadingTasks.containsKey(productId);
            }
        }

        return false;
    }

    public MusicPlayAlongTask downloadProductFile(String tokenId,
                                                  ProductV3 product) {

        // A null product queues nothing and returns null.
        if (product != null) {

            // The adapter gets progress events from the worker and the final result from the task,
            // so it is linked to the worker before the task is added.
            FileDownloadAdapter listener = new FileDownloadAdapter(product);
            ProductDownloadWorker downloader =
                new ProductDownloadWorker(getContext().getApplicationContext(), product,
                                          tokenId, listener);
            listener.setProductDownloadWorker(downloader);

            // Wrapping the worker in FileDownloadTask lets cancelTask stop the transfer itself as
            // well as the task.
            MusicPlayAlongTask task = new FileDownloadTask<>(downloader);

            task.setResultListener(listener);

            addTask(task);

            synchronized (downloadingTasks) {
                // Recorded after addTask; an id that is already present is replaced by the newer
                // task.
                downloadingTasks.put(product.getProductId(), task);
            }

            return task;
        }

        return null;
    }

    public void cancelAllDownloadingProduct() {

        synchronized (downloadingTasks) {

            // Cancels from a copy of the entries, so removals from downloadingTasks made on this
            // thread while cancelling, such as in onDownloadCanceled, cannot shift the indexes
            // being walked. This method does not remove entries itself.
            SimpleArrayMap<String, MusicPlayAlongTask> map =
                new SimpleArrayMap<String, MusicPlayAlongTask>();
            int size = downloadingTasks.size();
            for (int i = 0; i < size; i++) {

                String productId = downloadingTasks.keyAt(i);
                map.put(productId, downloadingTasks.get(productId));
            }

            for (int i = 0; i < map.size(); i++) {

                cancelTask(map.get(map.keyAt(i)));
            }
        }
    }

    public boolean cancelDownloadingProduct(String productId) {

        synchronized (downloadingTasks) {
            // The entry is removed before the task is cancelled; the result is true only when a
            // non-null task was found.
            if (downloadingTasks.containsKey(productId)) {

                MusicPlayAlongTask task = downloadingTasks.remove(productId);
                if (task != null) {
                    cancelTask(task);

                    return true;
                }
            }
        }

        return false;
    }

}
