package com.milador.musicplayalong.filedownload;

/**
 * Contract DownloadService drives; getProductId is the key in its task maps.
 */
public interface IDownloadTask {

    /**
     * start download task
     */
    void download();

    /**
     * pause download task
     */
    void pause();

    /**
     * delete downloaded data and files
     */
    void delete();

    /**
     * @return product id
     */
    String getProductId();
}
