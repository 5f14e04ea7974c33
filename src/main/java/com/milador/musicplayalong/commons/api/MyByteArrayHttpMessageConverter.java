/*
 * Reads a response body into a byte array like Spring's ByteArrayHttpMessageConverter while
 * reporting progress to a FileDownloadListener. FileDownloader sets the URL and the listener
 * before the request is made.
 */
package com.milador.musicplayalong.commons.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.util.FileCopyUtils;

/**
 * 讀取回應內容時回報下載進度
 * <p/>
 */
class MyByteArrayHttpMessageConverter extends ByteArrayHttpMessageConverter {

    private FileDownloadListener listener;
    private String downloadingUrl;
    public MyByteArrayHttpMessageConverter() {
    }
    void setDownloadingUrl(String url) {
        this.downloadingUrl = url;
    }

    void setFileDownloadListener(FileDownloadListener l) {
        this.listener = l;
    }

    public byte[] readInternal(Class<? extends byte[]> clazz, HttpInputMessage inputMessage) throws IOException {
        // Spring reports -1 when the response has no Content-Length header.
        long contentLength = inputMessage.getHeaders().getContentLength();
        if (this.listener != null) {
            this.listener.onDownloadStart(downloadingUrl, contentLength);
        }
        if (contentLength >= 0) {
            int intLength = (int)contentLength;
            // The int length only sizes the initial buffer; ByteArrayOutputStream grows if more
            // bytes arrive.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(intLength);
            int abyte = 0;
            InputStream is = new BufferedInputStream(inputMessage.getBody());
            long hasRead = 0;
            // Reads one byte at a time and reports after every byte, so a 1000-byte body produces
            // 1000 onDownloading calls ending with (url, 1000, 1000).
            while ((abyte = is.read()) != -1) {
                bos.write(abyte);
                hasRead++;
                if (this.listener != null) {
                    this.listener.onDownloading(downloadingUrl, hasRead, contentLength);
                }
            }
            bos.flush();
            is.close();
            return bos.toByteArray();
        } else {
            // With an unknown length the listener gets one onDownloading(url, 0, -1) call and no
            // further progress while the body is copied.
            if (this.listener != null) {
                this.listener.onDownloading(downloadingUrl, 0, contentLength);
            }
            return FileCopyUtils.copyToByteArray(inputMessage.getBody());
        }
    }
}
