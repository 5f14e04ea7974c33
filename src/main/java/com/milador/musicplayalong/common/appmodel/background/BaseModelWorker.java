/*
 * Base for background workers that need an Android Context, plus a token id that callers set
 * through setTokenId before the worker runs and subclasses read back.
 */
package com.milador.musicplayalong.common.appmodel.background;

import android.content.Context;

import java.util.concurrent.Callable;

public abstract class BaseModelWorker<V> implements Callable {
    protected Context context;
    private String tokenId;

    protected BaseModelWorker(Context context) {
        this.context = context;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    protected String getTokenId() {
        return this.tokenId;
    }
}
