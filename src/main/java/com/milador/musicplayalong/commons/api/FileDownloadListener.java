/*
 * Callbacks for one file download, all taking the source URL. In the shown downloader,
 * onDownloadStart gets the Content-Length (-1 when unknown), onDownloading follows each byte read,
 * and then onDownloadFinished gets the saved absolute path or onDownlaodFail gets the write error.
 */
package com.milador.musicplayalong.commons.api;

public interface FileDownloadListener {
    /**
     * 開始下載時觸發
     * @param url 來源位址
     * @param totalBytes 下載檔案之總Bytes數目
     */
    void onDownloadStart(String url, long totalBytes);

    /**
     * 下載中
     * @param url 來源位址
     * @param receivedBytes 已接受之Bytes數目
     * @param totalBytes 下載檔案之總Bytes數目
     */
    void onDownloading(String url, long receivedBytes, long totalBytes);

    /**
     * 準備中(初始化下載)
     * @param url 來源位址
     */
    void onDownloadPadding(String url);

    /**
     * 完成下載
     * @param url 來源位址
     * @param filePath 檔案位址
     */
    void onDownloadFinished(String url, String filePath);

    /**
     * 下載失敗
     * @param url 來源位址
     * @param th Exception
     */
    void onDownlaodFail(String url, Throwable th);
}
