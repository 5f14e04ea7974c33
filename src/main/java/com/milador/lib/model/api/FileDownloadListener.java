/*
 * Download lifecycle callbacks; OkFileDownloader calls onDownloading after each chunk is written,
 * with totalSize of -1 when the length is unknown.
 */
package com.milador.lib.model.api;

public interface FileDownloadListener {
    void onDownloadStart(String url, long totalSize) ;

    void onDownloading(String url, long downloadSize, long totalSize) ;

    void onDownloadFinished(String url, String targetPath) ;

    void onDownloadFail(String url, Throwable error) ;

    void onDownloadCanceled(String url) ;
}
