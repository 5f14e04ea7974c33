/*
 * Sets up a Universal Image Loader instance once, under a lock, from the application context. It
 * uses a weak memory cache, an unlimited disk cache in the app cache folder with MD5 file names,
 * FIFO loading on five threads and default display options. The library's global loader gets the
 * same config if nothing configured it first.
 */
package com.milador.musicplayalong.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.milador.lib.utility.AppUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * The app's Universal Image Loader: configured on first use (weak memory cache, MD5-named files
 * in the app cache folder) and shared by every screen; the library's global loader gets the same
 * configuration, so both use the same caches.
 */
public class ImageLoaderManager extends ImageLoader {

    /**
     * Created once, inside the synchronized getInstance.
     */
    private static ImageLoaderManager INSTANCE;
    private DisplayImageOptions defaultOptions;

    private ImageLoaderManager() {
    }

    public static synchronized ImageLoaderManager getInstance(Context context) {
        if (INSTANCE == null) {
            // Keeping only the application context stops the singleton from holding an activity.
            Context appContext = context.getApplicationContext();
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                    .memoryCache(new WeakMemoryCache())
                    .memoryCacheSize(4 * 1024 * 1024)
                    .diskCache(new UnlimitedDiskCache(AppUtils.getAppCacheFolderFile(appContext)))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .denyCacheImageMultipleSizesInMemory()
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(5)
                    .build();
            INSTANCE = new ImageLoaderManager();
            INSTANCE.defaultOptions = defaultOptions;
            INSTANCE.init(config);
            // The global loader is configured here only if nothing configured it first. Otherwise
            // it keeps its own config.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(config);
            }
        }
        return INSTANCE;
    }

    /**
     * A builder holding the default display options, to adjust for one call.
     */
    public DisplayImageOptions.Builder getDefaultOptions() {
        // cloneFrom copies the defaults into a new builder, so changes made for one call leave the
        // shared options unchanged.
        return new DisplayImageOptions.Builder().cloneFrom(defaultOptions);
    }
}
