/*
 * Base for download tasks: it turns their lifecycle events into local broadcasts and builds the
 * path of a product's archive. Subclasses call the package-private hooks as a download starts,
 * progresses, pauses, finishes or fails. Each hook posts an intent carrying the product id through
 * LocalBroadcastManager on mContext, so mContext must be set before any hook runs. DownloadService
 * listens for the finish and inner-failure actions to free download slots and to retry failed
 * tasks.
 */
package com.milador.musicplayalong.filedownload;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.orhanobut.logger.Logger;

import java.io.File;

public abstract class AbstractDownloadTask implements IDownloadTask {

    /**
     * Package-private and not assigned in this class; every broadcast hook passes it to
     * LocalBroadcastManager, so it must be non-null by then.
     */
    Context mContext;

    /**
     * Joins the product's music folder path, the platform separator, and the product id plus
     * ".zip". For example, folder "/x/music" and id "42" give "/x/music/42.zip" on Android.
     */
    public String getFilePath(ProductV3 productV3) {
        StringBuffer sBuffer = new StringBuffer();
        sBuffer.append(productV3.getMusicFiles().getFolderPath())
                .append(File.separator)
                .append(productV3.getProductId())
                .append(".zip");
        return sBuffer.toString();
    }

    void onDownloadStart(String productId) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Per-thread variant: besides the overall percent, it carries which download thread reported
     * and that thread's progress value, under the same action as the plain overload.
     */
    void onDownloading(String productId, int downloadPercent, int threadId, long progress) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
        intent.putExtra("extra_product_id", productId);
        intent.putExtra("extra_progress", downloadPercent);
        intent.putExtra("extra_download_thread_id", threadId);
        intent.putExtra("extra_download_thread_progress", progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    void onDownloading(String productId, int downloadPercent) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
        intent.putExtra("extra_product_id", productId);
        intent.putExtra("extra_progress", downloadPercent);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    void onDownloadFinished(String productId) {
        Intent intent = new Intent("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Logs under the "download" tag and sends the _INNER failure action. DownloadService treats
     * that action as a cue to retry, not as a final failure.
     */
    void onDownloadFailure(String productId, Throwable throwable) {
        Logger.t("download").e(throwable, productId);
        Intent intent = new Intent(
                "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE_INNER");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    void onDownloadPause(String productId) {
        Intent intent = new Intent(
                "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_PAUSE");
        intent.putExtra("extra_product_id", productId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
