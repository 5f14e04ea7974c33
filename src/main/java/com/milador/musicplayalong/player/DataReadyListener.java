/*
 * Callback that receives a finished piece of data together with its key.
 */
package com.milador.musicplayalong.player;

interface DataReadyListener<K, T> {
    void onReady(K key, T data);
}
