/*
 * Background job that downloads one URL into the app's music cache folder. call() checks its
 * inputs first: a missing context or an empty URL is reported to the listener as a
 * RuntimeException and the job returns false. Otherwise it hands FileDownloader a config built
 * from the URL and a target path and returns true.
 */
package com.milador.musicplayalong.commons.file.workers;

import android.content.Context;
import android.text.TextUtils;

import com.milador.musicplayalong.commons.api.FileDownloadListener;
import com.milador.musicplayalong.commons.api.FileDownloader;
import com.milador.musicplayalong.commons.api.RestAPIConfig;
import com.milador.lib.utility.AppUtils;

import java.io.File;
import java.util.concurrent.Callable;

@SuppressWarnings("WeakerAccess")
public class FileDownloadWorker implements Callable<Boolean> {

    private Context context;
    private String url;
    private FileDownloadListener listener;

    public FileDownloadWorker(Context appCtx, String downloadUrl, FileDownloadListener downloadListener) {
        context = appCtx;
        url = downloadUrl;
        listener = downloadListener;
    }

    @Override
    public Boolean call() throws Exception {

        Boolean started = true;
        if (context == null) {
            started = false;
            if (listener != null) {
                RuntimeException re = new RuntimeException("It is not any app resource to get cache folder. context:" + context);
                listener.onDownlaodFail(url, re);
            }
        } else if (TextUtils.isEmpty(url)) {
            started = false;
            if (listener != null) {
                RuntimeException re = new RuntimeException("The download url may be empty :" + url);
                listener.onDownlaodFail(url, re);
            }
        } else {
            File musicCache = AppUtils.getMusicCacheFolderFile(context);
            FileDownloader fd = new FileDownloader(context.getApplicationContext());
            RestAPIConfig.APIConfigBuilder cfgBuilder = new RestAPIConfig.APIConfigBuilder();
            cfgBuilder.setUrl(url);
            // The file name is the text after the last slash, so "a/b/song.mp3" gives "song.mp3";
            // a URL with no slash keeps the whole string, because lastIndexOf returns -1 and the
            // substring starts at 0.
            String filename = url.substring(url.lastIndexOf("/") + 1);
            cfgBuilder.setTargetFile(musicCache == null ? null : musicCache.getAbsolutePath() + File.separator + filename);
            fd.downloadFile(cfgBuilder.create(), listener);
        }
        // True only means the download was handed to FileDownloader, not that it finished.
        return started;
    }
}
