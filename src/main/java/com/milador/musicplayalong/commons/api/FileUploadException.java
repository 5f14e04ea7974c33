/*
 * Carries the file whose upload failed, so HttpFileUploader can pass it and its length to onFail.
 */
package com.milador.musicplayalong.commons.api;

import java.io.File;
import java.io.IOException;

/**
 * 檔案上傳時發生IO失敗時使用。用來封裝上傳現場的檔案，以通知 {@link com.milador.musicplayalong.commons.api.FileUploadListener} 上傳失敗之檔案來源
 * <p/>
 */
class FileUploadException extends IOException {
    File uploadingFile;

    FileUploadException(Throwable th) {
        super(th);
    }
}
