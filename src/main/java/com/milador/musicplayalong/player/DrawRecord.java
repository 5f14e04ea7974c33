/*
 * Holds one recorded drawing stroke or dot: its path, color, stroke width, erase flag, id and
 * original X and Y coordinates, all fixed at construction and read back only through getters.
 */
package com.milador.musicplayalong.player;

import android.graphics.Path;

class DrawRecord {
    int getId() {
        return id;
    }

    Path getPath() {
        return mPath;
    }

    boolean isErase() {
        return mErase;
    }

    int getColor() {
        return mColor;
    }

    float getStrokeWidth() {
        return mStrokeWidth;
    }

    boolean isDot() {
        return mIsDot;
    }

    float getOriginalX() {
        return mOriginalX;
    }

    float getOriginalY() {
        return mOriginalY;
    }

    private Path mPath;
    private boolean mErase;
    private int mColor;
    private int id;
    private float mStrokeWidth;
    private boolean mIsDot;
    private float mOriginalX;
    private float mOriginalY;

    /**
     * Older player: records without an id.
     */
    DrawRecord(Path path, boolean erase, int color, float strokeWidth, boolean isDot, float originalX, float originalY) {
        // Records built this way get id 0 through the full constructor.
        this(0, path, erase, color, strokeWidth, isDot, originalX, originalY);
    }

    DrawRecord(int id, Path path, boolean erase, int color, float strokeWidth, boolean isDot, float originalX, float originalY) {
        this.id = id;
        // The path is copied, so later edits to the caller's Path do not change this record.
        mPath = new Path(path);
        mErase = erase;
        mColor = color;
        mStrokeWidth = strokeWidth;
        mIsDot = isDot;
        mOriginalX = originalX;
        mOriginalY = originalY;
    }
}
