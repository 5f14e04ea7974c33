/*
 * Stores one drawing stroke with its own copy of the Path and the color, width, erase and dot
 * settings needed to redraw it, plus an original x and y.
 */
package com.milador.musicplayalong;

import android.graphics.Path;

public class DrawRecord {
	private Path	mPath;
	public Path getPath() { return mPath; }
	
	private boolean	mErase;
	public boolean isErase() { return mErase; }
	
	private int		mColor;
	public int getColor() { return mColor; }
	
	private float	mStrokeWidth;
	public	float getStrokeWidth() { return mStrokeWidth; }
	
	private boolean mIsDot;
    public boolean isDot() { return mIsDot; }
	
	private float	mOriginalX, mOriginalY;
	public float getOriginalX() { return mOriginalX; }
	public float getOriginalY() { return mOriginalY; }
	
	public DrawRecord(Path path, boolean erase, int color, float strokeWidth, boolean isDot, float originalX, float originalY) {
		super();
		// Copying the path means later changes to the caller's Path, such as resetting it for the
		// next stroke, do not alter this record.
		mPath = new Path(path);
		mErase = erase;
		mColor = color;
		mStrokeWidth = strokeWidth;
        mIsDot = isDot;
		mOriginalX = originalX;
		mOriginalY = originalY;
	}	
}
