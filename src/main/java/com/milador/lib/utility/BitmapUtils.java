/*
 * Static helpers for bitmap work: cropping images into circles with optional rings, drawing plain
 * ringed discs, blurring with RenderScript, downsampling an image file into a JPEG, watermarking
 * with text or another bitmap, decoding base64, and freeing ImageView bitmaps. The circle croppers
 * share one technique. They draw a filled disc first, then draw the source with a PorterDuff mode
 * so that it lands only where the disc is, then stroke a ring. scaleAndSaveImageFile writes
 * through saveAsJpgFile. The recycle helpers funnel into recycleImages and recycleImage. Each call
 * builds new bitmaps; nothing is cached.
 */
package com.milador.lib.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BitmapUtils
{
	/**
	 * Only static members exist, and the private constructor blocks instances.
	 */
	private BitmapUtils()
	{
	}

	/**
	 * 获取头像的圆形图像
	 * 
	 * @param headSize
	 *            输出图像的边长
	 * @param bgColor
	 *            圆形图片的背景色
	 * @param bitmap
	 *            原始图片源
	 * @param ringThickness
	 *            圈圈的宽度
	 * @param color
	 *            圈圈的颜色
	 * @return
	 */
	public static final Bitmap getCroppedHeadShotBitmap(int headSize, int bgColor, Bitmap bitmap, int ringThickness,
			int color)
	{
		// A zero size returns null before createBitmap, which rejects zero dimensions.
		if (headSize == 0)
			return null;
		Bitmap output = Bitmap.createBitmap(headSize, headSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color2 = -1;// 创建最外边的大圆圈的背景色
		final Paint paint = new Paint();// 创建画笔
		paint.setAntiAlias(true);// 设置画笔无锯齿
		canvas.drawARGB(0, 0, 0, 0); // 填充整个Canvas

		// 0 is treated as "no colour given" and replaced by -1, which has all bits set and is
		// opaque white in ARGB.
		if (bgColor == 0)
			paint.setColor(color2);
		else
			paint.setColor(bgColor);// 设置画笔为默认背景色
		canvas.drawCircle(headSize / 2, headSize / 2, headSize / 2f, paint);// 画圆圈

		// SRC_ATOP draws the photo only where the disc already has alpha, so pixels outside the
		// circle stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));// 以Src_atop显示

		// 以下代码实现显示圆形图片
		int min = Math.min(bitmap.getWidth(), bitmap.getHeight());// 将原图裁成一个正方形
		// Takes the centred square of the source: a 200x100 source gives min 100 and source rect
		// (50,0,150,100), which is then scaled onto the headSize square.
		canvas.drawBitmap(bitmap, new Rect((bitmap.getWidth() - min) / 2, (bitmap.getHeight() - min) / 2, (bitmap
				.getWidth() - min)
				/ 2
				+ min, (bitmap.getHeight() - min) / 2 + min), new RectF(0, 0, headSize, headSize), paint);// 画已经裁剪好的图片

		// 以下代码为了圈圈的显示，第一步，去掉Src_atop的显示方式，
		// 第二步，画一个稍微比之前那个圈稍微大一点的圈
		// 这就实现了头像外边是圈圈的
		paint.setXfermode(null);// 除掉Xformode
		paint.setColor(color);// 设置画笔为圈圈的颜色
		paint.setStyle(Paint.Style.STROKE);// 设置为空心圆
		paint.setStrokeWidth(ringThickness);// 设置圈圈的宽度
		// A stroke is centred on its path, so the radius is pulled in by half the thickness. With
		// headSize 100 and thickness 10 the radius is 45 and the ring spans 40 to 50. Integer
		// division makes thickness 5 give radius 48.
		canvas.drawCircle(headSize / 2, headSize / 2, headSize / 2f - ringThickness / 2, paint);// 画圈

		return output;
	}

	/**
	 * 获取头像的圆形图像
	 * 
	 * @param outWidth
	 *            输出图像的宽
	 * @param outHeight
	 *            输出图像的高
	 * @param bgColor
	 *            最外背景色
	 * @param borderWidth
	 *            圈圈的宽度
	 * @param color
	 *            圈圈的颜色
	 * @return
	 */
	public static final Bitmap getCroppedBitmapV3(int outWidth, int outHeight, int bgColor, int borderWidth, int color)
	{
		// Draws only a disc and a ring, with no image. The radius comes from outWidth alone, so
		// when outHeight is smaller the disc is cut off at the top and bottom edges.
		Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(bgColor);

		canvas.drawCircle(outWidth / 2, outHeight / 2, outWidth / 2, paint);

		final Paint bPaint2 = new Paint();
		bPaint2.setAntiAlias(true);
		bPaint2.setColor(color);
		bPaint2.setStyle(Paint.Style.STROKE);
		bPaint2.setStrokeWidth(borderWidth);

		// Same centring as the head-shot ring: the stroke sits half its width inside the disc
		// edge.
		canvas.drawCircle(outWidth / 2, outHeight / 2, outWidth / 2 - borderWidth / 2, bPaint2);

		return output;
	}

	public final static Bitmap getCroppedBitmapV3(Bitmap bmp, int borerWidth, int borderColor)
	{
		// Passes bgColor 0, which the four-argument version turns into white.
		return getCroppedBitmapV3(bmp, 0, borerWidth, borderColor);
	}

	/**
	 * 获取圆角矩图片，Android prefered way
	 * 
	 * @param bmp
	 *            原图将要转换矩图
	 * @param bgColor
	 *            圆角图片的背景色
	 * @param borderWidth
	 *            圈圈的宽度
	 * @param borderColor
	 *            圈圈的颜色
	 * @return
	 */
	public final static Bitmap getCroppedBitmapV3(Bitmap bmp, int bgColor, int borderWidth, int borderColor)
	{
		// The output is a square whose side is the source's shorter edge.
		int bgsize = Math.min(bmp.getWidth(), bmp.getHeight());
		final float bgRadius = (float) bgsize / 2f;

		Bitmap output;
		try
		{
			output = Bitmap.createBitmap(bgsize, bgsize, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			// On OutOfMemoryError the caller gets its own uncropped input back, not a new bitmap.
			return bmp;
		}
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		// using default color to draw circle as border
		if (bgColor == 0)
			paint.setColor(-1);
		else
			paint.setColor(bgColor);

		canvas.drawCircle(bgRadius, bgRadius, bgRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		int min = Math.min(bmp.getWidth(), bmp.getHeight());

		canvas.drawBitmap(bmp, new Rect((bmp.getWidth() - min) / 2, (bmp.getHeight() - min) / 2, (bmp.getWidth() - min)
				/ 2 + min, (bmp.getHeight() - min) / 2 + min), new RectF(0, 0, bgsize, bgsize), paint);

		// 为图像添加圈圈，在中间，所以宽度变为总宽度的一半，像素的一半。
		final Paint borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke is half of borderWidth, and the radius is moved in by a quarter, so the
		// ring's outer edge meets the bitmap edge. With bgsize 100 and borderWidth 8, the stroke
		// is 4, the radius is 48 and the ring spans 46 to 50.
		borderPaint.setStrokeWidth(borderWidth / 2);

		canvas.drawCircle(bgRadius, bgRadius, bgRadius - (borderWidth / 4), borderPaint);

		return output;
	}

	/**
	 * 获取圆角图片，图片上覆盖像目前的效果
	 * 
	 * @param bm
	 */
	public final static Bitmap getCroppedBitmap(Bitmap bm)
	{
		// A zero border takes the early return, giving a plain circle with no enlarged bitmap.
		return getCroppedBitmap(bm, 0, 0);
	}

	/**
	 * 获取圆角图片，图片上覆盖像目前的效果
	 * 
	 * @param bm
	 * @param borderWidth
	 * @param color
	 */
	public final static Bitmap getCroppedBitmap(Bitmap bm, int borderWidth, int color)
	{
		Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(-1);

		// The disc radius comes from the width only. It serves as the mask for the SRC_IN draw
		// below.
		canvas.drawCircle(bm.getWidth() / 2, bm.getHeight() / 2, bm.getWidth() / 2, paint);

		// SRC_IN keeps the photo only inside the disc and replaces the white there, so no white
		// shows through transparent parts of the photo.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);

		if (borderWidth <= 0)
			return output;

		// Create Bitmap
		Bitmap borderedBitmap = Bitmap.createBitmap(bm.getWidth() + 2 * borderWidth, bm.getHeight() + 2 * borderWidth,
				Bitmap.Config.ARGB_8888);
		Canvas borderCanvas = new Canvas(borderedBitmap);

		Paint borderPaint = new Paint();
		borderPaint.setAntiAlias(true);

		borderCanvas.drawARGB(0, 0, 0, 0);
		borderPaint.setColor(color);
		borderCanvas.drawCircle(borderedBitmap.getWidth() / 2, borderedBitmap.getHeight() / 2,
				borderedBitmap.getWidth() / 2, borderPaint);

		borderCanvas.drawBitmap(output, borderWidth, borderWidth, null);

		return borderedBitmap;
	}

	/**
	 * Apply blur effect to the Bitmap
	 * 
	 * @param context
	 * @param source
	 * @return
	 */
	public static Bitmap getBlurBitmap(Context context, Bitmap source, float radius)
	{
		// Null inputs return null instead of throwing.
		if (context == null || source == null)
			return null;
		// The input and output are separate ARGB_8888 copies, so the source bitmap is not
		// modified.
		Bitmap dest = source.copy(Bitmap.Config.ARGB_8888, false);
		RenderScript rs = RenderScript.create(context.getApplicationContext());

		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, source.copy(Bitmap.Config.ARGB_8888, false));
		Allocation tmpOut = Allocation.createFromBitmap(rs, dest);
		// ScriptIntrinsicBlur accepts radii above 0 up to 25 and throws for any other value.
		theIntrinsic.setRadius(radius);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		tmpOut.copyTo(dest);
		// Destroying the allocations, script and context frees native RenderScript resources; the
		// blurred pixels were already copied into dest.
		tmpIn.destroy();
		tmpOut.destroy();
		theIntrinsic.destroy();
		rs.destroy();
		return dest;

	}

	/**
	 * 
	 * @param srcPath
	 * @param dstPath
	 * @param width
	 *            最大的宽，超过的按比例缩小。
	 * @param height
	 *            最大的高，超过的按比例缩小。
	 */
	public final static String scaleAndSaveImageFile(String srcPath, String dstPath, int width, int height)
	{
		// At least one bound must be positive. A bound of zero or less leaves that dimension
		// unconstrained.
		if (width <= 0 && height <= 0)
			return null;

		if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(dstPath))
			return null;
		File file = new File(srcPath);
		if (!file.exists())
			return null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the image size without allocating pixels. An undecodable
		// file leaves the sizes non-positive, and the method returns null.
		BitmapFactory.decodeFile(srcPath, opt);
		int srcWidth = opt.outWidth;
		int srcHeight = opt.outHeight;
		if (srcWidth <= 0 && srcHeight <= 0)
			return null;

		// The sample size is the integer ratio of source to bound, taking the tighter fit when
		// both bounds are set. A 4000x3000 image with bounds 1000x1000 gives min(4,3)=3. Ratios
		// below 1 are treated as 1, and the decoder rounds the size down to a power of two, so 3
		// decodes at half size.
		int scale = width <= 0 ? srcHeight / height
				: (height <= 0 ? srcWidth / width : Math.min(srcWidth / width, srcHeight / height));
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = scale;
		opt.inPurgeable = true;
		Bitmap bm = BitmapFactory.decodeFile(srcPath, opt);
		// Saves at maximum JPEG quality and returns dstPath, or null if writing fails.
		return saveAsJpgFile(bm, dstPath, 100);
	}

	/**
	 * 把Bitmap保存到JPEG文件
	 * 
	 * @param bitmap
	 * @param filePath
	 * @return
	 */
	public final static String saveAsJpgFile(Bitmap bitmap, String filePath, int quality)
	{
		boolean success = false;
		try
		{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
			// The result depends on this boolean.
			success = (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out));
			out.close();
		}
		catch (FileNotFoundException exception)
		{
			// A destination that cannot be opened is logged here and gives a null result.
			Log.e("BitmapUtils", "compressing bitmap exception :" + exception, exception);
		}
		finally
		{
			// the result depends only on whether compressing succeeded; other errors are swallowed here
			return success ? filePath : null;
		}
	}

	/**
	 * 释放图片所占用的资源，并回收其中的bitmap
	 * 
	 * @param imgs
	 */
	public final static void recycleImages(List<ImageView> imgs)
	{

		if (imgs == null)
			return;
		// Each view's bitmap is recycled, then the list is cleared so it no longer refers to those
		// views.
		for (ImageView tmpimg : imgs)
		{
			recycleImage(tmpimg);
		}
		imgs.clear();
	}

	/**
	 * Release the image resource and recycle its bitmap
	 * 
	 * @param img
	 */
	public final static void recycleImage(ImageView img)
	{
		if (img == null)
			return;
		Bitmap bgBm = null;
		// Only BitmapDrawable content is handled. Detaching the callback stops the drawable from
		// referring back to the view.
		if (img.getDrawable() instanceof BitmapDrawable)
		{
			BitmapDrawable bmdw = ((BitmapDrawable) img.getDrawable());
			bmdw.setCallback(null);
			bgBm = bmdw.getBitmap();
		}

		if (bgBm != null)
		{
			// The drawable stays set on the view; only its bitmap's pixel memory is released.
			bgBm.recycle();
		}
	}

	public final static void recycleImageWithoutRecycling(ImageView img)
	{
		if (img == null)
			return;

		if (img.getDrawable() instanceof BitmapDrawable)
		{
			((BitmapDrawable) img.getDrawable()).setCallback(null);
			// Unlike recycleImage, this leaves the bitmap intact for other holders and only
			// detaches it from the view.
			img.setImageBitmap(null);
		}
	}

	public final static void recycleImage(ViewGroup root)
	{
		if (root == null)
			return;

		// Collects ImageViews up to three levels down: children, grandchildren and
		// great-grandchildren. For example, root > LinearLayout > FrameLayout > ImageView is
		// found, but one more nested layer is not.
		ArrayList<ImageView> imgs = new ArrayList<ImageView>();
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = root.getChildAt(i);
			if (child instanceof ViewGroup)
			{
				ViewGroup childVg = (ViewGroup) child;
				int childvgCount = childVg.getChildCount();
				for (int tmpInt = 0; tmpInt < childvgCount; tmpInt++)
				{
					View cc = childVg.getChildAt(tmpInt);
					if (cc instanceof ViewGroup)
					{
						ViewGroup cc_vg = (ViewGroup) cc;
						int cc_cvgc = cc_vg.getChildCount();
						for (int cc_i = 0; cc_i < cc_cvgc; cc_i++)
						{
							View cc_child = cc_vg.getChildAt(cc_i);
							if (cc_child instanceof ImageView)
							{
								imgs.add((ImageView) cc_child);
							}

						}
					}
					else if (cc instanceof ImageView)
					{
						imgs.add((ImageView) cc);
					}

				}
			}
			else if (child instanceof ImageView)
			{
				imgs.add((ImageView) child);
			}
		}

		recycleImages(imgs);
	}

	public final static Bitmap waterMarkBitmap(Context context, Bitmap img, String text)
	{
		Paint p = new Paint();
		int color = Color.parseColor("#e93cac");

		p.setColor(color); // 设置绘制颜色
		p.setAntiAlias(true);// 设置抗锯齿
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(100);

		float len0 = p.measureText(text);
		// The text is measured at size 100 and then rescaled so that its width matches the image.
		// Text 80 px wide on a 400 px image gives ratio 5 and size 500.
		float ratio = img.getWidth() / len0;// ratio是此时计算的到适合宽度的比例
		p.setTextSize(p.getTextSize() * ratio);
		int x = img.getWidth() / 2;

		// Ascent is negative and descent is positive, so subtracting their average from the
		// mid-height centres the glyphs vertically on the centred x.
		int y = (int) (img.getHeight() / 2 - (p.descent() + p.ascent()) / 2);

		// 创建一个空的Bitmap
		Bitmap watermarkedBitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.RGB_565);

		// 将该图片作为画布
		Canvas canvas = new Canvas(watermarkedBitmap);

		// 在画布 0，0坐标上开始绘制原始图片
		canvas.drawBitmap(img, 0, 0, new Paint());

		// 在画布上绘制水印文字
		canvas.drawText(text, x, y, p);

		return watermarkedBitmap;

	}

	public static Bitmap createWaterMaskCenter(Bitmap bitmap, Bitmap watermark)
	{
		if (bitmap == null)
		{
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int ww = watermark.getWidth();
		int wh = watermark.getHeight();
		float radio = 0;
		// The watermark is scaled to the bitmap's width: w 600 and ww 200 give a factor of 3,
		// applied to both axes.
		if (w > 0 && ww > 0)
		{
			radio = (float) w / ww;
		}
		if (radio > 0)
		{
			Matrix matrix = new Matrix();
			matrix.postScale(radio, radio);
			watermark = Bitmap.createBitmap(watermark, 0, 0, ww, wh, matrix, true);
			ww = watermark.getWidth();
			wh = watermark.getHeight();
			radio = 0;
		}
		// radio is reused as the vertical offset, and integer division centres the watermark. With
		// h 800 and wh 300 the offset is 250. If the watermark is taller, the offset stays 0 and
		// it is drawn from the top.
		if (h > wh)
		{
			radio = (h - wh) / 2;
		}
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(bitmap, 0, 0, null);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// An alpha of 80 out of 255 makes the watermark translucent over the base image.
		paint.setAlpha(80);
		cv.drawBitmap(watermark, 0, radio, paint);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newb;
	}

	public static Bitmap base64toBitmap(String base64String)
	{
		byte[] bitmapArray;
		Bitmap result = null;
		try
		{
			// Invalid base64 or a null string throws and is printed here, leaving null.
			// decodeByteArray also returns null for bytes that are not an image.
			bitmapArray = Base64.decode(base64String, Base64.DEFAULT);
			result = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
