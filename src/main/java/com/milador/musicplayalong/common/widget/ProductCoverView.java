/*
 * Draws a download-progress overlay on top of a cover image, or a grey no-network icon on a dark
 * background. The setters only store state: setProgress, setPackageProgress and setProgressPaused
 * build mProgressString and mProgress, and onDraw reads them on the next draw. The overlay is a
 * translucent dark band over the part of the image that is not yet downloaded, with white text
 * scaled to the image width. It is drawn only while progress is between 0 and 99 and the view is
 * attached to a window.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.milador.musicplayalong.R;

public class ProductCoverView extends ImageView {
	private static final String TAG = "ProductCoverView";
	private String mWaterMark;
	/**
	 * A negative value means no download is in progress, and onDraw then skips the overlay.
	 */
	private int mProgress = -1;
	private String mProgressString;
	private Paint mErrPaint = new Paint();
	private String mErrNoNetworkIcon;
	private boolean mErrNoNetwork;
	private Paint mPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private boolean mAttached;
	private Paint mDefaultBackgroundPaint = new Paint();
	private boolean mHasDefaultImage;
	private int packageDownloadedCount;
	private int packageDownloadingCount;

	public ProductCoverView(Context context) {
		super(context);
		init();
	}

	public ProductCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProductCoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Both text paints use this icon font, so progress text and icon strings from resources
		// are drawn with the same typeface.
		final Typeface font = Typeface.createFromAsset(getContext()
				.getAssets(), "fontawesome-webfont.ttf");

		mPaint.setColor(0x80000000);
		mPaint.setAntiAlias(true);

		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setShadowLayer(3, 3, 3, 0x80000000);
		mTextPaint.setTypeface(font);

		mErrPaint.setColor(0x80afafaf);
		mErrPaint.setAntiAlias(true);
		mErrPaint.setTextAlign(Paint.Align.CENTER);
		mErrPaint.setTypeface(font);

		mDefaultBackgroundPaint.setColor(0xFF262626);
		mDefaultBackgroundPaint.setAntiAlias(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttached = true;
	}

	public int getPackageDownloadedCount() {
		return packageDownloadedCount;
	}

	public void setPackageDownloadedCount(int packageDownloadedCount) {
		this.packageDownloadedCount = packageDownloadedCount;
	}

	public int getPackageDownloadingCount() {
		return packageDownloadingCount;
	}

	public void setPackageDownloadingCount(int packageDownloadingCount) {
		this.packageDownloadingCount = packageDownloadingCount;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttached = false;
	}

	public void setWaterMark(String text) {
		mWaterMark = text;
	}

	public String getWaterMark() {
		return mWaterMark;
	}

	public void setPackageProgress(int progress, int packageDownloaded, int packageSize) {
		this.setProgress(progress);
		
		// This runs after setProgress so that the count replaces the percentage text. For example,
		// 3 of 10 packages gives " 3/10 " while mProgress still sets the band height.
		mProgressString = " " + packageDownloaded + "/" + packageSize + " ";
		this.setPackageDownloadedCount(packageDownloaded);
		this.setPackageDownloadingCount(packageSize);
	}
	
	public void setProgress(int progress) {
		mProgress = progress;
		mProgressString = " " + String.valueOf(mProgress) + "% ";
		// A progress of exactly 0 shows the preparing string instead of " 0% ".
		if (mProgress == 0) {
			mProgressString = " "
					+ getResources().getString(R.string.download_preparing)
					+ " ";
		}
	}
	
	public int getProgress() {
		return mProgress;
	}

	public void setProgressPaused() {
		// Only the text changes and mProgress is kept, so the band stays at its last height. The
		// wide space padding makes the icon smaller, because onDraw scales the whole string to the
		// width of the rect.
		mProgressString = "    "
				+ getResources().getString(R.string.font_icon_pause)
				+ "    ";
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mProgress >= 0 && mProgress < 100 && mAttached) {
			/*
			 * Get the pixel bounding rect of the image respecting the image
			 * transformations (cropping, etc.).
			 */
			RectF rect = null;
			// Uses the drawable's bounds when there is a drawable, otherwise the view's drawing
			// rect. The image matrix then maps the rect to where the image really appears after
			// scaling or cropping.
			if (getDrawable() != null) {
				rect = new RectF(getDrawable().getBounds());
			} else {
				Rect r = new Rect();
				getDrawingRect(r);
				rect = new RectF(r);
			}
			getImageMatrix().mapRect(rect);

			// The band covers the remaining share of the height. For example, with height 200 and
			// progress 25, bottom becomes 200 × 75 / 100 = 150.
			rect.bottom = rect.height() * (100 - mProgress) / 100;
			canvas.drawRect(rect, mPaint);

			// figure out the text size
			final Paint textPaint = mTextPaint;
			// Measures the string at size 100, then scales the size so the string spans the rect
			// width. For example, text 400 wide at size 100 in a rect 200 wide gives size 50.
			textPaint.setTextSize(100);
			final float textWidth = textPaint.measureText(mProgressString);
			final float scale = rect.width() / textWidth;
			textPaint.setTextSize(textPaint.getTextSize() * scale);
			final float x = canvas.getWidth() / 2;
			// ascent is negative and descent positive, so subtracting half their sum puts the
			// middle of the glyphs on the vertical centre.
			final float y = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
			canvas.drawText(mProgressString, x, y, textPaint);
		} else if (mErrNoNetwork) {
			// The error branch fills the whole canvas and scales the icon to the canvas width
			// rather than to the image rect.
			canvas.drawPaint(mDefaultBackgroundPaint);
			// figure out the text size
			final Paint textPaint = mErrPaint;
			textPaint.setTextSize(100);
			final float textWidth = textPaint.measureText(mErrNoNetworkIcon);
			final float scale = canvas.getWidth() / textWidth;
			textPaint.setTextSize(textPaint.getTextSize() * scale);
			final float x = canvas.getWidth() / 2;
			final float y = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
			canvas.drawText(mErrNoNetworkIcon, x, y, textPaint);
		}
	}

}
