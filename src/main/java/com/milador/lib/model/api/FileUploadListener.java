/*
 * Upload callbacks: FileUploadRequestBody reports onStart, onTransfer and onFail while streaming,
 * and OkFileUploader reports onFail or onSuccess with the parsed body.
 */
package com.milador.lib.model.api;

import java.io.File;

public interface FileUploadListener<T> {
    void beforeUpload(File sourceFile, String url) ;

    void onStart(File sourceFile, long totalLength, int blockSize) ;

    void onTransfer(long totalSize, long uploaded) ;

    void onFail(File sourceFile, long totalSize, Throwable error) ;

    void onSuccess(File sourceFile, long totalSize, T jsonObj) ;
}
