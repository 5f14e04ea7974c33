/*
 * Base for file downloaders: holds the Context, a debug flag read once from AppUtils at
 * construction, and a cancel flag guarded by one lock so another thread can raise it while
 * downloadFile polls it. Nothing here clears the flag, so a cancelled instance stays cancelled.
 */
package com.milador.lib.model.api;

import android.content.Context;

import com.milador.lib.utility.AppUtils;

public abstract class AbstractFileDownloader {
    private Context context ;
    private boolean DEBUG_MODE = false ;
    private Object lock = new Object() ;
    private boolean cancelDownloading ;

    protected AbstractFileDownloader(Context context) {
        this.context = context;
        this.DEBUG_MODE = AppUtils.isDebuggable(this.context);
    }

    protected Context getContext() {
        return context;
    }

    public boolean isDownloadingCanceled() {
        synchronized (lock) {
            return cancelDownloading;
        }
    }

    public void cancelDownloading() {
        synchronized (lock) {
            this.cancelDownloading = true;
        }
    }

    protected boolean isDebugging() {
        return DEBUG_MODE ;
    }

    /**
     * Returns a new OkFileDownloader on each call, so each download gets its own cancel flag.
     */
    public static final AbstractFileDownloader obtainFileDownloader(final Context context) {
        return new OkFileDownloader(context);
    }

    public abstract void downloadFile(RestAPIConfig config, FileDownloadListener eventListener) throws MusicPlayAlongAPIException ;
}
