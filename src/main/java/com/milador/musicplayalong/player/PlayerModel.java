/*
 * Holds the player's product list and display settings, and loads per-product music data on one
 * background HandlerThread. loadData and getMusicInfo each post work to that thread's Handler, so
 * the loads run one at a time in posting order and their listeners are called on that thread.
 * Loaded MusicInfo objects sit in a three-entry LRU cache keyed by product id, which is guarded by
 * a lock shared with stopAndRelease. The remaining methods map playlist positions, including
 * stepping with wraparound through only the downloaded products.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

class PlayerModel {
    private Context context;
    /**
     * Set only when the background image loads successfully, so it stays null until then and after
     * a failed first load.
     */
    private Bitmap backgroundImage;
    private boolean autoTurnPage;
    private int cursorColor;
    private boolean displayCursor;
    private int replayLineWidth;
    private boolean isTrial;
    /**
     * Replaced as a whole by setProductList; getMusicInfo reads it from the handler thread.
     */
    private List<ProductV3> productList = new ArrayList<>();
    private final LruCache<String, MusicInfo> musicInfoCache;
    private Handler handler;

    PlayerModel(final Context context, boolean isTrial) {
        this.context = context;
        this.isTrial = isTrial;
        // Capacity 3 counts entries, since sizeOf is not overridden. entryRemoved runs on
        // eviction, on evictAll and when put replaces a key, and it calls clear() on the outgoing
        // MusicInfo.
        this.musicInfoCache = new LruCache<String, MusicInfo>(3) {
            @Override
            protected void entryRemoved(boolean evicted, String key, MusicInfo oldValue, MusicInfo newValue) {
                oldValue.clear();
            }
        };

        if(this.handler == null) {
            // A single looper thread runs both settings and music-info loading, so these loads
            // never overlap each other.
            HandlerThread thread = new HandlerThread("MusicInfoThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    void loadData(final OnDataReadyListener<PlayerModel> updateListener) {
        loadSetting(updateListener);
    }

    boolean isTrial() {
        return isTrial;
    }

    public void setProductList(List<ProductV3> productList) {
        this.productList = productList;
        for(ProductV3 p : productList) {
            // The order hash comes from the id string joined with the position, so id "abc" at
            // index 2 hashes "abc2". indexOf returns the first equal element, so equal entries
            // share the first one's position.
            p.setOrderHashCode((p.getProductId() + productList.indexOf(p)).hashCode());
        }
    }

    public void updateProductList(int index, ProductV3 product) {
        // Uses the same id-plus-position hash as setProductList, so getProductIndex can find the
        // replacement at this slot.
        product.setOrderHashCode((product.getProductId() + index).hashCode());
        productList.set(index, product);
    }

    public List<ProductV3> getProductList() {
        return productList;
    }

    public void stopAndRelease() {
        synchronized (musicInfoCache) {
            // Takes the same lock as getMusicInfo, so eviction never interleaves with a
            // lookup-and-load; evictAll also calls clear() on each cached MusicInfo.
            musicInfoCache.evictAll();
        }
    }

    void getMusicInfo(final int productListIndex, final OnDataReadyListener<MusicInfo> updateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                MusicInfo musicInfo;
                // Equivalent to 0 <= index < size. An out-of-range index gives the listener null
                // instead of throwing.
                if (productListIndex >= 0 && productListIndex + 1 <= productList.size()) {
                    synchronized (musicInfoCache) {
                        // A cache hit skips the load. On a miss the load runs while the lock is
                        // held, so stopAndRelease waits for it to finish.
                        musicInfo = musicInfoCache.get(productList.get(productListIndex).getProductId());
                        if (musicInfo == null) {
                            musicInfo = MusicInfo.loadMusicInfo(productList.get(productListIndex), isTrial);
                            musicInfoCache.put(productList.get(productListIndex).getProductId(), musicInfo);
                        }
                    }

                    // Called after the lock is released, still on the model's thread.
                    updateListener.onReady(musicInfo);
                } else {
                    updateListener.onReady(null);
                }
            }
        });
    }

    Bitmap getSheetBackground() {
        return backgroundImage;
    }

    boolean isAutoTurnPage() {
        return autoTurnPage;
    }

    int getCursorColor() {
        // A hidden cursor reports 0, which is a fully transparent ARGB color.
        return displayCursor ? cursorColor: 0;
    }

    int getReplayLineWidth() {
        return replayLineWidth;
    }

    boolean isPlaylistMode() {
        return productList.size() > 1;
    }

    ProductV3 getProduct(int index) {
        return productList.get(index);
    }

    int getPlaylistSize() {
        return productList.size();
    }

    /**
     * Keys are positions in productList, holding only downloaded products. SparseArray keeps
     * keys sorted, so stepping follows playlist order.
     */
    private SparseArray<ProductV3> getDownloadedProductList() {
        SparseArray<ProductV3> downloadedProductList = new SparseArray<>();

        for(ProductV3 product : productList) {
            // indexOf gives the position of the first equal element, and each downloaded product
            // becomes one key.
            if(product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) downloadedProductList.put(productList.indexOf(product), product);
        }

        return downloadedProductList;
    }

    int getNextProductIndex(int currentProductIndex) {
        SparseArray<ProductV3> list = getDownloadedProductList();

        // Example: with downloaded keys {0, 2, 5} and current 5, the list index is 2, plus 1 gives
        // 3, which is past the end, so it wraps to 0 and returns key 0. If current is not a key,
        // indexOfKey is negative. Callers need at least one downloaded product.
        int nextListIndex = list.indexOfKey(currentProductIndex) + 1;
        if(nextListIndex > list.size() - 1) nextListIndex = 0;

        return list.keyAt(nextListIndex);
    }

    int getPreviousProductIndex(int currentProductIndex) {
        SparseArray<ProductV3> list = getDownloadedProductList();

        // Mirrors getNextProductIndex: with keys {0, 2, 5} and current 0, list index -1 wraps to
        // 2, which returns key 5.
        int previousListIndex = list.indexOfKey(currentProductIndex) - 1;
        if(previousListIndex < 0) previousListIndex = list.size() - 1;

        return list.keyAt(previousListIndex);
    }

    int getDownloadedProductListSize() {
        return getDownloadedProductList().size();
    }

    int getProductIndex(ProductV3 product) {
        int index = -1;
        for(ProductV3 p : productList) {
            // Matches by order hash rather than by identity, so a different object with the same
            // id at the same position is found. Returns -1 when nothing matches.
            if(p.getOrderHashCode() == product.getOrderHashCode()) {
                index = productList.indexOf(p);
                break;
            }
        }

        return index;
    }

    /**
     * The listener fires once the background image has loaded or failed to load, and is reposted
     * onto the model's thread. If loading is cancelled, the listener is not called.
     */
    private void loadSetting(final OnDataReadyListener<PlayerModel> updateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedPrefManager prefMgr = SharedPrefManager.shared();

                autoTurnPage = prefMgr.isPlayerAutoFlip();
                cursorColor = prefMgr.getPlayerCursorColor();
                displayCursor = prefMgr.isDisplayPlayerCursor();
                // This is the same dimension the repeat-line drawers use for their width.
                replayLineWidth = context.getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);

                String imagePath = prefMgr.getPlayerBackground();
                ImageLoader.getInstance().loadImage(imagePath, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only a successful load replaces the image; on failure the earlier value
                        // stays.
                        backgroundImage = loadedImage;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateListener.onReady(PlayerModel.this);
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateListener.onReady(PlayerModel.this);
                            }
                        });
                    }
                });
            }
        });
    }
}
