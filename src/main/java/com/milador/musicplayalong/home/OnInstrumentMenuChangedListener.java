/*
 * Callback for an instrument menu: one call when it is ready and one with the newly chosen
 * MusicStore.
 */
package com.milador.musicplayalong.home;

import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;

public interface OnInstrumentMenuChangedListener {
    void onInstrumentPrepared();

    void onInstrumentChanged(MusicStore newInstrument);
}
