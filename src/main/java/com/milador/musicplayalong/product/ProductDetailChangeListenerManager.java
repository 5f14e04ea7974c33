/*
 * Keeps a set of listeners and the latest product, and pushes each product change to every
 * registered listener. notifyChangedProductToListener stores the product and then calls all
 * listeners in index order. addOnProductDetailChangedListener replays the stored product to a
 * newly added listener, so a late subscriber still receives the current data. All listener access
 * is synchronized on the SparseArray, and callbacks run while that lock is held.
 */
package com.milador.musicplayalong.product;

import android.util.SparseArray;

import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;

/**
 * 当ProductDetail数据被改变时，用来通知详细的界面数据
 *
 */
public class ProductDetailChangeListenerManager {

    private ProductV3 product; //当前产品信息
    private SparseArray<OnProductDetailChangedListener> dataChangedListeners = new SparseArray<>();

    private ProductDetailChangeListenerManager() {
    }

    /**
     * Each call returns a new, independent manager; with the constructor private, this is the only
     * way to create one.
     */
    public static ProductDetailChangeListenerManager obtain() {
        return (new ProductDetailChangeListenerManager());
    }

    /**
     * Drops all listeners but keeps the stored product, so listeners added afterwards are still
     * sent it.
     */
    public final void recycle() {
        if (dataChangedListeners != null) {
            synchronized (dataChangedListeners) {
                dataChangedListeners.clear();
            }
        }
    }

    /**
     * 注册监听器；如果已有产品信息，立即通知该监听器
     */
    public void addOnProductDetailChangedListener(OnProductDetailChangedListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (dataChangedListeners) {
            // A listener already present is ignored, so it is neither stored twice nor notified
            // again.
            if (dataChangedListeners.indexOfValue(listener) < 0) {
                // SparseArray keeps its keys sorted, so the last key is the largest and the new
                // key is one above it: keys {0, 3} give 4.
                int key = dataChangedListeners.size() == 0 ? 0 :
                        (dataChangedListeners.keyAt(dataChangedListeners.size() - 1) + 1);
                dataChangedListeners.put(key, listener);
                if (product != null) {
                    listener.onProductDetailChanged(product);
                }
            }
        }
    }

    public void removeOnProductDetailChangedListener(OnProductDetailChangedListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (dataChangedListeners) {
            int index = dataChangedListeners.indexOfValue(listener);
            if (index >= 0) {
                dataChangedListeners.removeAt(index);
            }
        }
    }

    /**
     * 通知注册过的监听器产品信息改变
     */
    public void notifyChangedProductToListener(ProductV3 product) {
        // Stored before notifying so that listeners added later are replayed this product; a null
        // is stored too and passed on to every listener.
        this.product = product;
        synchronized (dataChangedListeners) {
            final int size = dataChangedListeners.size();
            OnProductDetailChangedListener itemListener;
            for (int i = 0; i < size; i++) {
                itemListener = dataChangedListeners.valueAt(i);
                if (itemListener != null) {
                    itemListener.onProductDetailChanged(product);
                }
            }
        }
    }
}
