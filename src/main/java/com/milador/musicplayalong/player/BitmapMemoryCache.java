/*
 * Offers two ways in: an asynchronous load queued on one shared background thread, and a
 * synchronous load that reads through the LRU cache and decodes on a miss. Cached bitmaps are
 * shared instances, so a caller that wants to draw on one asks for a mutable copy. release()
 * empties the cache and drops the thread together, under the same lock that guards thread
 * creation.
 */
package com.milador.musicplayalong.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decoded sheet and note bitmaps keyed by file path, up to an eighth of the heap. Encrypted files
 * (path + ".e2") are decrypted for the decode and the plain copy removed again.
 */
class BitmapMemoryCache {
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Created lazily under the CACHE lock and set back to null by release; a single thread means
     * loads run one at a time, in request order.
     */
    private static ExecutorService loader;

    /**
     * Loads on a background thread; the listener is called there, with null if the file cannot
     * be decoded.
     */
    static void loadBitmap(final String filePath, final OnDataReadyListener<Bitmap> listener) {
        // Holding the lock keeps release from shutting down and clearing the executor between the
        // null check and execute.
        synchronized (CACHE) {
            if (loader == null) {
                loader = Executors.newSingleThreadExecutor();
            }
            loader.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(loadBitmap(filePath, false));
                }
            });
        }
    }

    /**
     * A mutable bitmap is a private copy the caller may draw on; the cached one stays as decoded.
     * Returns null when the file is missing.
     */
    static Bitmap loadBitmap(String filePath, boolean mutable) {
        if (filePath == null) {
            return null;
        }
        Bitmap bitmap = CACHE.get(filePath);
        if (bitmap == null) {
            // Decrypted before the existence check, so the check and the decode see the plain
            // copy.
            EncryptUtils.decryptFile(filePath);
            try {
                if (new File(filePath).exists()) {
                    bitmap = BitmapFactory.decodeFile(filePath);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                // In finally, so the plain copy is removed even when the decode throws or yields
                // nothing.
                EncryptUtils.clearDecryptedFile(filePath);
            }
            if (bitmap == null) {
                return null;
            }
            // Failed decodes are never cached, so the next request tries the file again.
            CACHE.put(filePath, bitmap);
        }
        // The copy is always ARGB_8888, whatever config the cached bitmap was decoded with.
        return mutable ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
    }

    static void remove(String filePath) {
        CACHE.remove(filePath);
    }

    /**
     * Empties the cache and ends the loader thread; a later load starts a new one.
     */
    static void release() {
        synchronized (CACHE) {
            CACHE.evictAll();
            if (loader != null) {
                // shutdown still runs the loads already queued; a later loadBitmap creates a fresh
                // executor.
                loader.shutdown();
                loader = null;
            }
        }
    }
}
