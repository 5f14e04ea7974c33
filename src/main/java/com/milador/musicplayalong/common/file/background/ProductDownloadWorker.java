/*
 * Downloads one product's music files as a Callable and keeps the stored download status in step.
 * call() marks the product as processing (status 2). For a single product it fetches download data
 * through the API executor and merges the returned MusicFiles into the stored base product. It
 * then downloads the zip with retries and saves the music info, refreshing the status of each
 * playlist holding that single. For a package it only creates the product folder.
 * cancelDownloading() is public and is also called on every failure path inside call(); it stops
 * the downloader, deletes the product folder, records status 6 and notifies the listener.
 */
package com.milador.musicplayalong.common.file.background;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.milador.lib.model.api.AbstractFileDownloader;
import com.milador.lib.model.api.MiladorAPIExecutor;
import com.milador.lib.model.api.FileDownloadListener;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.RestAPIConfig;
import com.milador.lib.model.manager.MusicPlayAlongManagerException;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.apiwork.product.ProductPreDownloadDataWork;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicFiles;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.file.FileDeleteHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ExecutorUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductDownloadWorker implements Callable<ProductV3> {

    private static final String TAG = "ProductDownload";

    private Context context;

    private ProductV3 product;

    private String tokenId;

    /**
     * Filled just before a single product's download; stays 0 for packages and before that point.
     */
    private long totalSize;

    /**
     * When set, doDownloadSingle returns false right after creating the downloader, so call()
     * cancels and throws.
     */
    private Throwable exception;

    /**
     * Lets cancelDownloading run its body once; later calls return at once, so the folder is not
     * deleted twice and the status and listener are not updated again.
     */
    private boolean hasCancelationRan;

    private FileDownloadListener downloadListener;

    /**
     * Null until doDownloadSingle obtains it, so until then isCanceled() reports false and
     * cancelDownloading has nothing to stop.
     */
    private AbstractFileDownloader downloader;

    /**
     * Its folder path is what cancellation deletes, and its zip value is what onDownloadCanceled
     * receives.
     */
    private MusicFiles musicFiles;

    public ProductDownloadWorker(Context context,
            ProductV3 product,
            String tokenId,
            FileDownloadListener downloadListener) {
        this.context = context;
        this.product = product;
        this.tokenId = tokenId;
        this.downloadListener = downloadListener;
    }

    private Context getContext() {
        return context;
    }

    private ProductV3 getProduct() {
        return product;
    }

    public void setException(Throwable ex) {
        exception = ex;
    }

    public long getTotalSize() {
        return totalSize;
    }

    private boolean deleteProductDirectory(File folder) {
        return FileDeleteHelper.obtain().deleteDirectory(folder);
    }

    public void cancelDownloading() {
        // duplicate canceling avoid
        if (hasCancelationRan) {
            return;
        }
        if (downloader != null) {
            downloader.cancelDownloading();
        }

        // Deleting the whole folder also removes any partly written zip, since the zip target is
        // built inside this folder.
        if (musicFiles != null && !TextUtils.isEmpty(musicFiles.getFolderPath())) {
            deleteProductDirectory(new File(musicFiles.getFolderPath()));
        }

        // make flag
        hasCancelationRan = true;

        ProductHelper helper = ProductHelper.obtain(getContext());

        ProductV3 product = getProduct();

        // 6: download canceled
        helper.updateStatusInDownloadingList(
                product.getProductId(),
                6);

        if (downloadListener != null) {
            if (musicFiles != null) {
                // After doDownloadSingle this is the local file Uri of the zip rather than the
                // remote address.
                downloadListener.onDownloadCanceled(musicFiles.getZip());
            } else {
                downloadListener.onDownloadCanceled(null);
            }
            // Cleared so no further callbacks reach the listener after cancellation.
            downloadListener = null;
        }

        // start last product operation
        ProductManager manager = ProductManager.shared();
        manager.startChangingProductStatus(product);
    }

    public boolean isCanceled() {
        // Reads only the downloader's own flag, not hasCancelationRan.
        if (downloader != null) {
            return downloader.isDownloadingCanceled();
        }

        return false;
    }

    @Override
    public ProductV3 call() throws Exception {
        Context context = getContext();
        ProductV3 product = getProduct();

        // With no context or product, or when already canceled, all work is skipped and the
        // product is returned unchanged.
        if (context != null && product != null && !isCanceled()) {

            ProductManager manager = ProductManager.shared();
            // The manager may not be set up yet; it is initialised with the context and fetched
            // again.
            if (manager == null) {
                ProductManager.init(getContext());
                manager = ProductManager.shared();

            }

            ProductHelper helper = ProductHelper.obtain(this.context);

            // 2: download processing
            helper.updateStatusInDownloadingList(
                    product.getProductId(),
                    2);


            if (product.isSingle()) {
                // Each playlist containing this single gets a status change here and again after a
                // successful download.
                List<String> ids = helper.getPlaylistIdsBySingle(product.getProductId());

                if (ids != null) {
                    for (String id : ids) {
                        manager.startChangingPlaylistStatus(id);
                    }
                }
                MiladorAPIExecutor executor = ExecutorUtils.apiExecutor(
                        this.context,
                        R.string.api_download_product2);
                executor.setExecutionHandler(new ProductPreDownloadDataWork(
                        product.getProductId()));

                // A null result means the server gave no download data for the single, which ends
                // the call with a RuntimeException.
                ProductV3 makeProduct = (ProductV3) executor.execute();
                if (makeProduct == null) {
                    throw new RuntimeException(
                            "It is enough single products data for packaged product download.");
                } else {
                    // The local variable now refers to the stored base product, while this.product
                    // still refers to the original object, whose id is used in onDownloadFail.
                    product = helper.getBaseProduct(product.getProductId());
                    MusicFiles musicFiles = makeProduct.getMusicFiles();

                    if (product != null && musicFiles != null) {
                        product.setMusicFiles(musicFiles);
                    }

                    this.musicFiles = product.getMusicFiles();
                    if (this.musicFiles == null) {
                        // With a listener the failure is reported and thrown here; without one,
                        // execution reaches the later branch for a single with no music files,
                        // which cancels and throws.
                        if (downloadListener != null) {
                            MusicPlayAlongManagerException ex = new MusicPlayAlongManagerException(
                                    "No music files for product download.");
                            downloadListener.onDownloadFail(this.product.getProductId(), ex);

                            throw ex;
                        }
                    }
                }
            }

            // The last cancellation check before any transfer; cancelDownloading records status 6
            // before the exception is thrown.
            if (isCanceled()) {
                cancelDownloading();
                throw new MusicPlayAlongManagerException(
                        "File Download has canceled. id:" + product.getProductId());
            }

            if (product.isPackage()) {
                this.musicFiles = product.getMusicFiles();
                // Only the folder is created for a package; false, meaning no folder path, is
                // treated as a failed download.
                if (!doDownloadPackage(context, product)) {
                    cancelDownloading();
                    throw new MusicPlayAlongAPIException("Fail to download Product ");
                }
            } else if (product.isSingle() && this.musicFiles != null) {
                // Computed before the transfer so getTotalSize() has a value while it runs.
                totalSize = helper.syncGetDownloadFilesTotalSize(product, this.musicFiles);
                boolean ret = doDownloadSingle(context, product);
                if (ret) {
                    // The saved info uses musicFiles, whose zip now holds the local file Uri set
                    // by doDownloadSingle.
                    helper.clearMusicInfo(product.getProductId());
                    helper.saveMusicInfo(product, this.musicFiles);

                    List<String> ids = helper.getPlaylistIdsBySingle(product.getProductId());
                    if (ids != null) {
                        for (String id : ids) {
                            manager.startChangingPlaylistStatus(id);
                        }
                    }
                }

                if (!ret) {
                    cancelDownloading();
                    throw new MusicPlayAlongAPIException("Fail to download Product ");
                }
            } else if (product.isSingle() && this.musicFiles == null) {
                cancelDownloading();
                throw new MusicPlayAlongAPIException("Fail to download Product ");
            }
        }

        // Dropping these references means isCanceled() returns false afterwards and no more
        // callbacks can fire.
        downloader = null;
        downloadListener = null;

        return product;
    }

    private boolean doDownloadZipFile(RestAPIConfig apiConfig, File file)
            throws MusicPlayAlongAPIException {
        // Retries up to 101 attempts, one second apart. A cancellation also leaves the loop, and
        // that path returns false.
        int retryCnt = 0;
        boolean downloaded = false;
        while (!downloaded && !isCanceled()) {
            try {
                downloader.downloadFile(apiConfig, this.downloadListener);

                downloaded = true;

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Waits one second between attempts; an interrupt is only printed and the loop
                    // goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }

                // do finish on err 100
                retryCnt++;

                if (retryCnt > 100) {
                    if (this.downloadListener != null) {
                        this.downloadListener.onDownloadFail(this.product.getProductId(), e);
                    }

                    return false;
                }
            }
        }

        // Even after a successful transfer, a cancellation that arrived meanwhile makes the result
        // false.
        return downloaded && !isCanceled();
    }

    private boolean doDownloadSingle(Context context, ProductV3 product)
            throws MusicPlayAlongAPIException, IOException {
        // The zip is written inside this folder, so a missing path ends the download before a
        // downloader exists.
        if (musicFiles == null ||
                TextUtils.isEmpty(musicFiles.getFolderPath())) {
            return false;
        }

        if (isCanceled()) {
            return false;
        }

        // From here on isCanceled() and cancelDownloading() act on this downloader.
        downloader = AbstractFileDownloader.obtainFileDownloader(context);

        if (exception != null) {
            return false;
        }

        boolean downloaded = false;

        if (musicFiles != null) {
            File file = null;
            if (product.isSingle()) {
                // Example: folder /x/music and product id 123 give the target /x/music/123.zip.
                StringBuffer target = new StringBuffer()
                        .append(musicFiles.getFolderPath())
                        .append(File.separator)
                        .append(product.getProductId())
                        .append(".zip");

                file = new File(target.toString());
            }

            // A leftover file with the same name is removed first, but only when external storage
            // is writable.
            if (GartetorUtils.isExternalStorageWritable() && file != null && file.exists()) {
                file.delete();
            }

            if (file != null) {
                RestAPIConfig.APIConfigBuilder builder = new RestAPIConfig.APIConfigBuilder();
                builder.setUrl(musicFiles.getZip())
                        .setTargetFile(file.getAbsolutePath());

                // 5 * 60 * 1000 = 300000 ms, a five-minute timeout per attempt.
                builder.setTimeout(5 * 60 * 1000);

                RestAPIConfig apiConfig = builder.create();

                apiConfig.addHeader("Connection", "close");


                if (isCanceled()) {
                    return false;
                }

                downloaded = doDownloadZipFile(apiConfig, file);

                if (musicFiles != null) {
                    Uri uri = Uri.fromFile(file);
                    // The zip is switched to the target file's Uri whatever the download result
                    // was.
                    musicFiles.setZip(uri.toString());
                }
            }

        }

        return downloaded;
    }

    private boolean doDownloadPackage(Context context,
            ProductV3 product)
                    throws MusicPlayAlongAPIException,
                    IOException {

        if (musicFiles == null || TextUtils.isEmpty(musicFiles.getFolderPath())) {
            return false;
        }

        // 1. mkdir product folder
        File file = new File(musicFiles.getFolderPath());
        // Returns true whenever a folder path is set, whether the folder existed before or was
        // created here.
        if (!file.exists()) {
            file.mkdirs();
        }

        return true;
    }

}
