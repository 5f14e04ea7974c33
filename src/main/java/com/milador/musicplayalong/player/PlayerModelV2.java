/*
 * Holds the data behind the player screen: a list of product ids, with products and their music
 * info loaded on demand into two LRU caches, plus display settings read from SharedPrefManager.
 * Settings and music-info loading run on a private HandlerThread; change notices are posted to
 * notifyHandler, which runs on the constructing thread, and fanned out to registered
 * UpdateListener objects under a lock on the listener list. The constructor queues loadSetting,
 * which reports readiness once the background image load completes or fails. stopAndRelease
 * empties both caches, drops queued work and quits the worker thread, after which posts to the
 * worker are not run.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

class PlayerModelV2 {
    /**
     * Ids passed to UpdateListener.onItemUpdate; each is one more than the one before, so they run
     * from 0 to 3.
     */
    final static int ID_ITEM_CURSOR_COLOR = 0;
    final static int ID_ITEM_AUTO_TURN_PAGE = ID_ITEM_CURSOR_COLOR + 1;
    final static int ID_ITEM_SHEET_BACKGROUND = ID_ITEM_AUTO_TURN_PAGE + 1;
    final static int ID_ITEM_PRODUCT_STATUS = ID_ITEM_SHEET_BACKGROUND + 1;
    /**
     * Keyed by product id; sizeOf is not overridden, so cacheSize counts entries, not bytes.
     */
    private final LruCache<String, ProductV3> productCache;
    private final LruCache<String, MusicInfo> musicInfoCache;
    private List<String> productIdList = new ArrayList<>();
    private boolean isPackage = false;
    private boolean autoTurnPage;
    private int cursorColor;
    private boolean displayCursor;
    private String backgroundImagePath;
    private Bitmap backgroundImage;
    private int replayLineWidth;
    private final List<UpdateListener> updateListenerList = new ArrayList<>();
    private HandlerThread workerThread;
    private Handler worker;
    private Handler notifyHandler;
    private Context context;

    PlayerModelV2(Context context, List<String> productIdList, boolean isPackage, int cacheSize, final OnDataReadyListener<PlayerModelV2> dataReadyListener) {
        this.context = context;
        this.productIdList = productIdList;
        this.isPackage = isPackage;

        productCache = new LruCache<>(cacheSize);
        // Every entry that leaves this cache is cleared, whether by eviction, remove, evictAll or
        // replacement by put, so a MusicInfo taken from it must not be used after it drops out.
        musicInfoCache = new LruCache<String, MusicInfo>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, MusicInfo oldValue, MusicInfo newValue) {
                oldValue.clear();
            }
        };
        if (worker == null) {
            // All posted settings and music-info work runs on this thread's looper, one task at a
            // time in post order.
            workerThread = new HandlerThread("Player model thread");
            workerThread.start();
            worker = new Handler(workerThread.getLooper());
        }
        // Bound to the looper of the thread running the constructor, which must have one; every
        // listener callback from notifyItemUpdate runs there.
        notifyHandler = new Handler();
        // dataReadyListener is called from onLoadingComplete or onLoadingFailed of the background
        // image, and it is re-posted to run on the worker thread.
        loadSetting(dataReadyListener);
    }

    /**
     * The stored mode must equal the lowercased literal exactly; any other casing yields false.
     */
    static boolean isFitScreenWidthMode() {
        return TextUtils.equals(SharedPrefManager.shared().getPlayerDisplayMode(), "SetPlayerDisplayModeFitScreenWidth".toLowerCase());
    }

    static boolean isLandScapeMode() {
        return TextUtils.equals(SharedPrefManager.shared().getPlayerDisplayMode(), "SetPlayerDisplayModeLandscape".toLowerCase());
    }

    /**
     * Dropping the cached product makes the next getProduct reload it, so its new status is read;
     * the index goes to listeners as data.
     */
    void updateProductStatus(int i) {
        productCache.remove(productIdList.get(i));
        notifyItemUpdate(ID_ITEM_PRODUCT_STATUS, i);
    }

    /**
     * Each setting is compared with the cached value and a notice is sent only on change. Cursor
     * colour and cursor visibility both send ID_ITEM_CURSOR_COLOR because getCursorColor depends
     * on both.
     */
    void updateSettings() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
                boolean newAutoTurnPage = sharedPrefManager.isPlayerAutoFlip();
                if (autoTurnPage != newAutoTurnPage) {
                    autoTurnPage = newAutoTurnPage;
                    notifyItemUpdate(ID_ITEM_AUTO_TURN_PAGE);
                }

                final int newCursorColor = sharedPrefManager.getPlayerCursorColor();
                if (cursorColor != newCursorColor) {
                    cursorColor = newCursorColor;
                    notifyItemUpdate(ID_ITEM_CURSOR_COLOR);
                }

                boolean newDisplayCursor = sharedPrefManager.isDisplayPlayerCursor();
                if (displayCursor != newDisplayCursor) {
                    displayCursor = newDisplayCursor;
                    notifyItemUpdate(ID_ITEM_CURSOR_COLOR);
                }

                final String newBackgroundImagePath = sharedPrefManager.getPlayerBackground();
                // backgroundImagePath is set by loadSetting, which was posted to this same worker
                // first, so it is filled by the time this runs. The path and image change only
                // when the new image loads, so after a failed load the old path stays and the next
                // call tries again.
                if (!backgroundImagePath.equals(newBackgroundImagePath)) {
                    ImageLoaderManager.getInstance(context).loadImage(newBackgroundImagePath, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            backgroundImagePath = newBackgroundImagePath;
                            backgroundImage = loadedImage;
                            notifyItemUpdate(ID_ITEM_SHEET_BACKGROUND);
                        }
                    });
                }
            }
        });
    }

    /**
     * indexOf uses equals, so an equal listener is not added twice.
     */
    void addUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            if (updateListenerList.indexOf(listener) == -1) {
                updateListenerList.add(listener);
            }
        }
    }

    void removeUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(listener);
        }
    }

    /**
     * The lock keeps other threads from adding or removing listeners while a notice is dispatched.
     */
    private void notifyItemUpdate(final int id) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener listener : updateListenerList) {
                        listener.onItemUpdate(id);
                    }
                }
            }
        });
    }

    private void notifyItemUpdate(final int id, final Object data) {
        notifyHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (updateListenerList) {
                    for (UpdateListener listener : updateListenerList) {
                        listener.onItemUpdate(id, data);
                    }
                }
            }
        });
    }

    /**
     * Evicting musicInfoCache runs entryRemoved, clearing each MusicInfo, before pending worker
     * tasks are dropped and the thread is quit.
     */
    void stopAndRelease() {
        synchronized (musicInfoCache) {
            musicInfoCache.evictAll();
        }
        synchronized (productCache) {
            productCache.evictAll();
        }
        worker.removeCallbacksAndMessages(null);
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    List<String> getProductIdList() {
        return productIdList;
    }

    /**
     * The lookup and the load happen under one lock, so two threads asking for the same id load it
     * only once.
     */
    private ProductV3 loadProductFromId(String productId) {
        synchronized (productCache) {
            ProductV3 product = productCache.get(productId);
            if (product == null) {
                product = ProductHelper.obtain(context).getPlayerProduct(productId);
                productCache.put(productId, product);
            }
            return product;
        }
    }

    /**
     * Reads only the cache and never loads music info, so this returns null until the async
     * overload has loaded and cached it, or after eviction. getProduct may still load the product
     * on the caller's thread.
     */
    MusicInfo getMusicInfo(int index) {
        ProductV3 product = getProduct(index);
        if (product == null) {
            return null;
        }
        synchronized (musicInfoCache) {
            return musicInfoCache.get(product.getProductId());
        }
    }

    /**
     * Runs on the worker thread and calls the listener there, not on notifyHandler. The listener
     * gets null for an index out of range, a product not in the device, one without music files,
     * or music info that is not ready.
     */
    void getMusicInfo(final int productIndex, final OnDataReadyListener<MusicInfo> updateListener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                // productIndex + 1 > size means index >= size; with 3 products, index 3 gives 4 >
                // 3 and reports null.
                if (productIndex < 0 || productIndex + 1 > productIdList.size()) {
                    updateListener.onReady(null);
                    return;
                }
                ProductV3 product = getProduct(productIndex);

                if (product.getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                    updateListener.onReady(null);
                    return;
                }

                if (product.getMusicFiles() == null) {
                    updateListener.onReady(null);
                    return;
                }

                MusicInfo musicInfo;
                synchronized (musicInfoCache) {
                    musicInfo = musicInfoCache.get(product.getProductId());
                    if (musicInfo == null) {
                        // The loaded info is cached even when not ready; later calls then take it
                        // from the cache and still report null while it stays not ready.
                        musicInfo = MusicInfo.loadMusicInfo(product);
                        musicInfoCache.put(product.getProductId(), musicInfo);
                    }
                }

                if (musicInfo != null && musicInfo.isReady()) {
                    updateListener.onReady(musicInfo);
                } else {
                    updateListener.onReady(null);
                }
            }
        });
    }

    /**
     * Starts the load on the caller's thread; no view is bound, so the loader hands the bitmap to
     * setImageBitmap, which passes it on and returns true to report it as set.
     */
    void getProductCover(final int productIndex, final OnDataReadyListener<Bitmap> updateListener) {
        ProductV3 product = getProduct(productIndex);
        ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance(context);
        imageLoaderManager.displayImage(product.getCover(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {

            @Override
            public boolean setImageBitmap(Bitmap bitmap) {
                updateListener.onReady(bitmap);
                return true;
            }
        });
    }

    /**
     * The path is handed back with the bitmap so the caller can tell which of several requests a
     * result belongs to.
     */
    void getSheetBitmap(final String filePath, final DataReadyListener<String, Bitmap> updateListener) {
        BitmapMemoryCache.loadBitmap(filePath, new OnDataReadyListener<Bitmap>() {
            @Override
            public void onReady(Bitmap bitmap) {
                updateListener.onReady(filePath, bitmap);
            }
        });
    }

    Bitmap getSheetBackground() {
        return backgroundImage;
    }

    boolean isAutoTurnPage() {
        return autoTurnPage;
    }

    /**
     * When the cursor is hidden a transparent colour is returned, so drawing code can use the
     * result as it is.
     */
    int getCursorColor() {
        if(displayCursor) {
            return cursorColor;
        }
        return Color.TRANSPARENT;
    }

    int getReplayLineWidth() {
        return replayLineWidth;
    }

    /**
     * A single id gives false; PlaylistPanel hides itself in that case.
     */
    boolean isPlaylistMode() {
        return productIdList.size() > 1;
    }

    boolean isPackage() {
        return isPackage;
    }

    ProductV3 getProduct(int index) {
        return loadProductFromId(productIdList.get(index));
    }

    int getProductListSize() {
        return productIdList.size();
    }

    boolean isLastProduct(int index) {
        return index == productIdList.size() - 1;
    }

    boolean isFirstProduct(int i) {
        return i == 0;
    }

    long getProductListId(int i) {
        // Adds the index to the id before hashing, so the same id at two positions gets two ids;
        // for "abc" at index 2 the string hashed is "abc2". ProductListAdapter uses this as its
        // stable item id.
        return (productIdList.get(i) + i).hashCode();
    }

    /**
     * PRODUCT_STATUS_IN_DEVICE means downloaded, as in getMusicInfo.
     */
    boolean isDownloadedProduct(int i) {
        return getProduct(i).getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE;
    }

    /**
     * Walks forward with wrap-around until a product is in the device; with 4 products and current
     * index 3 it checks 0, 1, 2 and returns 3 if none is. Each step may load a product.
     */
    int getNextDownloadedProductIndex(int currentIndex) {
        int productSize = productIdList.size();
        int nextIndex = (currentIndex + 1) % productSize;
        while (nextIndex != currentIndex &&
                getProduct(nextIndex).getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE) {
            nextIndex = (nextIndex + 1) % productSize;
        }
        return nextIndex;
    }

    int getNextProductIndex(int currentIndex) {
        int nextIndex = currentIndex + 1;
        // Wraps past the end; with 3 products, index 2 gives 0.
        return nextIndex > productIdList.size() - 1 ? 0 : nextIndex;
    }

    int getPreviousProductIndex(int currentIndex) {
        int preIndex = currentIndex - 1;
        // Wraps before the start; index 0 gives size - 1.
        return preIndex < 0 ? productIdList.size() - 1 : preIndex;
    }

    /**
     * Reads every setting on the worker and then loads the background image; both the complete and
     * the failed path post onReady back to the worker, so the listener always runs on that thread.
     */
    private void loadSetting(final OnDataReadyListener<PlayerModelV2> updateListener) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                SharedPrefManager preferences = SharedPrefManager.shared();
                autoTurnPage = preferences.isPlayerAutoFlip();
                cursorColor = preferences.getPlayerCursorColor();
                displayCursor = preferences.isDisplayPlayerCursor();
                // Pixel size of the dimension resource, rounded by getDimensionPixelSize.
                replayLineWidth = context.getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);
                backgroundImagePath = preferences.getPlayerBackground();
                ImageLoaderManager imageLoaderManager = ImageLoaderManager.getInstance(context);
                imageLoaderManager.loadImage(backgroundImagePath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        backgroundImage = loadedImage;
                        worker.post(new Runnable() {
                            @Override
                            public void run() {
                                updateListener.onReady(PlayerModelV2.this);
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // No background image; report ready so the player still starts.
                        worker.post(new Runnable() {
                            @Override
                            public void run() {
                                updateListener.onReady(PlayerModelV2.this);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A class with empty methods, so a subclass overrides only the callbacks it needs.
     */
    static class UpdateListener {
        void onItemUpdate(int id) {
        }

        void onItemUpdate(int id, Object data) {
        }
    }
}
