/*
 * Wraps the stream a multipart file part is written to and counts the bytes passing through it,
 * turning writes into FileUploadListener callbacks. beforeUpload fires when the listener is
 * attached, onStart fires before the first write, and onTransfer fires after every write with the
 * file length and the running total. A write failure is rethrown as a FileUploadException carrying
 * the file, which HttpFileUploader recognises in order to call onFail. close drops the listener
 * and the file, so later writes send no callbacks.
 */
package com.milador.musicplayalong.commons.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Spring Resource不會提供Output Stream給Library User，無法追蹤上傳時目前上傳到多少byte和總檔案大小，
 * 故使用此FilterOutputStream (BufferedOutputStream)來記錄存到目的檔案的byte長度。
 * <p/>
 */
class FileUploadCountingOutputStream extends BufferedOutputStream {
    /**
     * Bytes accepted by this buffered stream so far, not bytes confirmed on the wire; for example,
     * writes of 4096 and then 1000 bytes give onTransfer(len, 4096) and then onTransfer(len,
     * 5096).
     */
    private long transferredPosition;
    private File file;
    private FileUploadListener uploadListener;
    private String target;

    public FileUploadCountingOutputStream(OutputStream out, File file, String target) {
        super(out);
        this.file = file;
        this.target = target;
    }

    /**
     * Fires only while the count is still zero, so normally just for the first write; the offset
     * is the array offset of that write, not a file position.
     */
    private void onStart(int offset) {
        if (this.transferredPosition == 0 && this.uploadListener != null && file != null) {
            this.uploadListener.onStart(file, file.length(), offset);
        }
    }

    /**
     * Always throws, so the count and onTransfer after a failed write are never reached;
     * uploadingFile is null if the stream was already closed.
     */
    private void onFail(Throwable th) throws IOException {
        FileUploadException ex = new FileUploadException(th);
        ex.uploadingFile = file;
        throw ex;
    }

    private void onTransfer() {
        if (this.uploadListener != null && file != null) {
            this.uploadListener.onTransfer(file.length(), this.transferredPosition);
        }
    }

    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        onStart(offset);
        try {
            super.write(buffer, offset, length);
        } catch (Throwable th) {
            onFail(th);
        }
        this.transferredPosition += length;
        onTransfer();
    }

    public synchronized void write(int oneByte) throws IOException {
        onStart(0);
        try {
            super.write(oneByte);
        } catch (Throwable th) {
            onFail(th);
        }

        this.transferredPosition += 1L;
        onTransfer();
    }

    /**
     * beforeUpload fires at attach time, before any byte is written, with the target passed in at
     * construction.
     */
    void setOnRESTFileUploadListener(FileUploadListener l) {
        this.uploadListener = l;
        if (this.uploadListener != null && file != null) {
            this.uploadListener.beforeUpload(file, target);
        }
    }

    public synchronized void close() throws IOException {
        this.uploadListener = null;
        file = null;
        super.close();
    }
}
