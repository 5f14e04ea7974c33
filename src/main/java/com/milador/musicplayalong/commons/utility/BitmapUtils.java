/*
 * Static bitmap helpers that clip a bitmap to a circle, blur it with RenderScript, downscale a
 * photo file into a cached JPEG, and recycle the bitmaps held by ImageViews. The methods share no
 * state and work only on their arguments. recycleImage and recycleImages recycle bitmaps in place,
 * so those views must not draw them afterwards.
 */
package com.milador.musicplayalong.commons.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Clip the given bitmap to a circle
	 *
	 * @param bitmap to be clipped
	 *
	 * @return circled bitmap
	 */
	public final static Bitmap getCroppedBitmap(Bitmap bitmap) {
		// The output is ARGB_8888 so the area outside the circle can stay transparent.
		Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputBitmap);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.WHITE);
		// The circle is centred and its radius is half the width; e.g. a 100x100 bitmap gets
		// radius 50 at (50,50).
		canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
		// SRC_IN keeps source pixels only where the white circle was drawn and leaves the rest
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return outputBitmap;
	}

	public static Bitmap getBlurBitmap(Context ctx, Bitmap bmp, float radius) {
		Bitmap blurBitmap = null;
		if (ctx != null && bmp != null) {
			// The blur runs on an ARGB_8888 copy, so bmp is left unchanged, and U8_4 matches that
			// four-byte pixel layout.
			blurBitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);

			RenderScript rs = RenderScript.create(ctx.getApplicationContext());
			ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

			Allocation tmpIn = Allocation.createFromBitmap(rs, blurBitmap);
			Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());

			// ScriptIntrinsicBlur accepts a radius above 0 and up to 25.
			theIntrinsic.setRadius(radius);
			theIntrinsic.setInput(tmpIn);
			theIntrinsic.forEach(tmpOut);

			tmpOut.copyTo(blurBitmap);

			// The allocations, the script and the RenderScript context are destroyed at the end,
			// so each call creates a new context.
			tmpIn.destroy();
			tmpOut.destroy();
			theIntrinsic.destroy();
			rs.destroy();
		}

		return blurBitmap;
	}

	/**
	 * Returns cachedImageFile after writing a downscaled JPEG of file into it. Returns null when
	 * both targets are 0 or less, a path is empty, the source is missing or has no readable
	 * bounds, or compression fails.
	 */
	public final static String scaleAndSaveImageFile(String file, String cachedImageFile, int targetW, int targetH) {
		String newImage = null;
		if (targetW > 0 || targetH > 0) {
			if (TextUtils.isEmpty(file) || TextUtils.isEmpty(cachedImageFile)) {
			} else {
				File f = new File(file);
				if (!f.exists()) {
				} else {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file, bmOptions);
					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;
					if (photoW <= 0 && photoH <= 0) {
					} else {
						// Determine how much to scale down the image
						int scaleFactor = targetW <= 0 ? photoH / targetH
								: targetH <= 0 ? photoW / targetW
								: Math.min(photoW / targetW, photoH / targetH);

						// Decode the image file into a scaled-down Bitmap
						bmOptions.inJustDecodeBounds = false;
						// A target of 0 or less is ignored and the other side sets the scale; e.g.
						// a 4000x3000 photo with targets 1000x500 gives min(4, 6) = 4 and decodes
						// to about 1000x750. The decoder rounds inSampleSize down to a power of
						// two.
						bmOptions.inSampleSize = scaleFactor;
						bmOptions.inPurgeable = true;

						Bitmap scaledBitmap = BitmapFactory.decodeFile(file, bmOptions);
						boolean compressed = false;
						try {
							OutputStream out = new BufferedOutputStream(new FileOutputStream(cachedImageFile));
							compressed = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
						} catch (FileNotFoundException ffe) {
							Log.e("BitmapUtils", "compressing bitmap exception :" + ffe, ffe);
						} catch (Throwable t) {
							// any other failure only decides by whether the bitmap was written
						} finally {
							if (compressed) {
								newImage = cachedImageFile;
							}
						}
					}
				}
			}
		}

		return newImage;
	}

	/**
	 * Passes each view to recycleImage; a null list does nothing.
	 */
	public final static void recycleImages(List<ImageView> images) {
		if (images != null) {
			for (ImageView imageV : images) {
				recycleImage(imageV);
			}
		}

		return;
	}

	public final static void recycleImage(ImageView image) {
		Bitmap bm = null;
		if (image != null) {
			if (image.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
				// Only BitmapDrawable content is handled, and the drawable is detached from its
				// callback before its bitmap is recycled.
				drawable.setCallback(null);
				bm = drawable.getBitmap();
			}

			if (bm != null) bm.recycle();
		}

		return;
	}
}
