/*
 * Callback that receives a result of type T once it is ready.
 */
package com.milador.musicplayalong.player;

interface OnDataReadyListener<T> {
    void onReady(T data);
}
