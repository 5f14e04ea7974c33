/*
 * Upload callbacks. The order is beforeUpload on stream creation, onStart before the first write,
 * onTransfer after each write, then onSuccess with the parsed reply or onFail on a write failure.
 */
package com.milador.musicplayalong.commons.api;

import java.io.File;

public interface FileUploadListener<T> {
    void beforeUpload(File f , String targetApi);
    void onStart(File f, long totalBytes, int offset);
    void onTransfer(long totalBytes, long transferredBytes);
    void onSuccess(File f, long totalBytes, T returnedObject);

    /**
     * 當上傳過程中寫出資料失敗時觸發。
     * @param f 上傳失敗之檔案，可能為null
     * @param uploadedByte 檔案大小，檔案為null時為-1
     * @param th
     */
    void onFail(File f, long uploadedByte, Throwable th);
}
