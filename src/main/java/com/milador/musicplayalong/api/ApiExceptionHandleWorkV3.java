/*
 * Optional error callback that gets the failed response, or null when the request itself failed,
 * plus the exception.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.api.PackedData;

public interface ApiExceptionHandleWorkV3<V> {
    void onError(Context context, PackedData<V> packedData, MusicPlayAlongAPIException exception);
}
