/*
 * Holds one OkHttp client, with a 10 s connect timeout and a 30 s read timeout, built on first use
 * through a holder class. It offers blocking GETs of a whole file or of a byte range.
 */
package com.milador.musicplayalong.filedownload;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One OkHttp client shared by the download tasks. Requests are made on the caller's thread and
 * the caller reads and closes the response.
 */
public class DownloadHttpManager {

    private OkHttpClient mClient;

    private DownloadHttpManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The nested class is loaded, and so builds the client, on the first getInstance call. JVM
     * class initialisation makes this thread-safe without locks.
     */
    public static class Holder {
        private static final DownloadHttpManager INSTANCE = new DownloadHttpManager();

        public static DownloadHttpManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Plain GET of the whole file; its headers give the content length.
     */
    public Response syncRequest(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // execute blocks the calling thread and throws IOException when the connection fails. HTTP
        // error codes still come back as a normal Response.
        return mClient.newCall(request).execute();
    }

    /**
     * GET of the bytes from start to end, both included.
     */
    public Response syncRequestByRange(String url, long start, long end) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=" + start + "-" + end)
                .build();
        return mClient.newCall(request).execute();
    }
}
