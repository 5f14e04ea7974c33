/*
 * Declares one callback, onExit, that hands its implementer an arbitrary object.
 */
package com.milador.musicplayalong;

public interface PageCallbackListener {
    void onExit(Object object);
}
