/*
 * When the service is created, it sets up the file and product managers and makes the product
 * manager register its download listener with the product downloader. onTrimMemory runs the same
 * setup again, so any manager whose instance is gone is recreated. onBind returns null, so the
 * service is only started and never bound.
 */
package com.milador.musicplayalong.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.file.AsyncFileManager;

/**
 * 下載的檔案.
 */
public class FileDownloadService extends Service{
	private static final String TAG = "FileDownloadService";

    @Override
    public void onCreate() {
        super.onCreate();
        createManagers();
    }

    /**
     * create the manager in service init
     */
    private void createManagers(){
        // Each manager is created only when its shared() is null, so repeated calls keep existing
        // instances. ProductManager has to exist before the listener registration below, which
        // calls shared() without a null check.
        if(AsyncFileManager.shared() == null)AsyncFileManager.init(getApplicationContext());
        if(ProductManager.shared() == null)ProductManager.init(getApplicationContext());
        ProductManager.shared().registerDownloadListenerToProductDownloader();
    }

    /**
     * release the manager will not use.
     */
    private void shutdownManagers(){
        if(AppModelManager.shared() != null)
            AppModelManager.destory();
        if(ProductManager.shared() != null)
            ProductManager.destory();
        if(AsyncFileManager.shared() != null)
            AsyncFileManager.destory();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Calling createManagers again recreates any manager whose shared instance is gone and
        // registers the download listener again.
        createManagers();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get no binder, so the service works only when it is started.
        return null;
    }
}
