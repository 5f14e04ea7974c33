/*
 * Shows a sheet-music page with a page-turn effect. The page, flattened onto a background, is
 * copied into an output bitmap, and then a mask image is drawn over it in DST_IN mode, which keeps
 * page pixels only where the mask is opaque within the mask's area. setImageBitmap(bm, background)
 * must run first, because it creates the output canvas that setTurnPageProgress draws into.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SheetImageView extends ImageView {

	/**
	 * Decoded once and shared by every instance.
	 */
	static private Bitmap sSheetTurningMask;

	private Bitmap mSheetBitmap;
	private Bitmap mOutputBitmap;
	private Canvas mOutputCanvas;

	private int mProgressHeight;
	private float mTurnPageProgress;

	private Paint mCopyPaint;
	private Paint mMaskPaint;

	public SheetImageView(Context context) {
		super(context);
		init();
	}

	public SheetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SheetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mTurnPageProgress = 0;

		if (sSheetTurningMask == null) {
			sSheetTurningMask = BitmapFactory.decodeResource(getResources(),
					R.drawable.mask_image);
		}

		mCopyPaint = new Paint();

		mMaskPaint = new Paint();
		mMaskPaint.setColor(0xffffffff);
		mMaskPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));
	}

	public void setTurnPageProgress(float progress) {
		mTurnPageProgress = progress;
		drawTurningBitmap(progress);
		super.setImageBitmap(mOutputBitmap);
	}

	public void setImageBitmap(Bitmap bm, Bitmap background) {
		mSheetBitmap = Utils.drawBackgrounWhite(bm, background);

		// Mask travel range: a 1000-pixel page with a 400-pixel mask gives 600.
		mProgressHeight = bm.getHeight() - sSheetTurningMask.getHeight();

		mOutputBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(),
				Bitmap.Config.ARGB_8888);
		mOutputCanvas = new Canvas(mOutputBitmap);

		drawTurningBitmap(mTurnPageProgress);
		super.setImageBitmap(mOutputBitmap);
	}

	private void drawTurningBitmap(float progress) {
		mOutputCanvas.drawBitmap(mSheetBitmap, 0, 0,
				mCopyPaint);
		// The mask top sits at mProgressHeight*(1-progress): progress 0 puts it at the bottom edge
		// and 1 at the top, while 0.5 with a range of 600 puts it at y=300.
		mOutputCanvas.drawBitmap(sSheetTurningMask, 0,
				mProgressHeight * (1 - progress), mMaskPaint);
	}
}
