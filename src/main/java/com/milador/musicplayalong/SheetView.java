/*
 * Draws one sheet-music page scaled to fit and centred in the view, and lays playback overlays on
 * top of it: a position bar, a centred precount text, repeat start and end markers, per-page
 * player buttons and a hand-drawn note layer. calculateMatrix builds the fit matrix and its
 * inverse; onDraw draws bitmaps through the matrix, while overlay shapes use the view coordinates
 * they were given. A page turn is animated by cutting a mask, step by step, into a copy of the
 * current page so that the next page shows through beneath it. In edit mode, touches build a
 * stroke that is mapped into bitmap coordinates and handed to SheetNote when the finger lifts.
 * setSheetNote, setSheetBitmap and setSheetBackground must be called before drawing or turning
 * pages, because those paths use them without null checks.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.milador.musicplayalong.music.PvPlayer;

import java.util.ArrayList;

public class SheetView extends View {

	private static final String TAG = "SheetView";

	/**
	 * Static, so every instance shares it; init decodes it only for the first view created.
	 */
	private static Bitmap sSheetTurningMask;

	private Bitmap mSheetBitmap;

	private Bitmap mSheetBackground;

	/**
	 * Holds the current page composited over the background during a page turn. Mask cuts
	 * accumulate in it across frames, because setTurnPageBitmap rebuilds it only when the turn
	 * target changes.
	 */
	private Bitmap mProgressBitmap;

	private Canvas mProgressCanvas;

	private Bitmap mTurnPageBitmap;

	private Paint mLinePaint = new Paint();

	private Paint startPaint;

	private Paint endPaint;

	private Matrix mMatrix;

	private RectF mPlayerLine;

	private RectF mReplayStartLineThick;

	private RectF mReplayStartLineThin;

	private RectF mReplayEndLineThick;

	private RectF mReplayEndLineThin;

	private String mPrecountString;

	private float mReplayStartColonRadius;

	private float mReplayEndColonRadius;

	private PointF mReplayStartColonUp;

	private PointF mReplayStartColonDown;

	private PointF mReplayEndColonUp;

	private PointF mReplayEndColonDown;

	private int mPlayerLineWidth;

	private int mPlayerReplayLineWidth;

	/**
	 * onDraw animates the turn only while this is strictly between 0 and 1. At 0 or 1 it shows the
	 * plain sheet.
	 */
	private float mTurnPageProgress;

	/**
	 * The y offset at which the mask's bottom edge lines up with the composite's bottom edge.
	 */
	private int mTurningMaskStartPosition;

	private int mTurnPageIndex;

	private Paint mMaskPaint;

	private ArrayList<PvPlayer> mPvPlayerList;

	private Paint mPrecountTextPaint;

	private Paint mBackgroundPaint;

	// 편집관련 변수
	private Matrix mInvertedMatrix;

	private boolean mEditMode;

	private Path mDrawNotePath;

	private Paint mDrawNotePaint;

	private Paint mEraseNotePaint;

	private boolean mErase;

	private SheetNote mNote;

	public SheetView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mLinePaint.setColor(0x900000FF);
		mLinePaint.setStrokeWidth(0.0f);
		mLinePaint.setAntiAlias(true);
		mPlayerLineWidth = getResources().getDimensionPixelSize(R.dimen.player_line_width);
		mPlayerLine = new RectF();

		startPaint = new Paint();
		startPaint.setColor(0x900000FF);
		startPaint.setStrokeWidth(0.0f);
		startPaint.setAntiAlias(true);
		endPaint = new Paint();
		endPaint.setColor(0x90FF0000);
		endPaint.setStrokeWidth(0.0f);
		endPaint.setAntiAlias(true);

		mPlayerReplayLineWidth = getResources().getDimensionPixelSize(R.dimen.player_repeat_line_width);
		mTurnPageProgress = 1.0f;

		if (sSheetTurningMask == null) {
			sSheetTurningMask = BitmapFactory.decodeResource(getResources(), R.drawable.mask_image);
		}

		mMaskPaint = new Paint();
		// DST_OUT erases composite pixels wherever the mask is opaque, which uncovers the next
		// page drawn underneath.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		mBackgroundPaint = new Paint();
		// DST_OVER paints the background only behind the sheet's existing pixels, so the composite
		// becomes opaque before it is cut.
		mBackgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

		mPrecountTextPaint = new Paint();
		mPrecountTextPaint.setColor(getResources().getColor(R.color.player_precount_text_color));
		mPrecountTextPaint.setTextAlign(Paint.Align.CENTER);
		mPrecountTextPaint.setAntiAlias(true);
		mPrecountTextPaint.setTextSize(getResources().getDimension(R.dimen.player_precount_text_size));

		mEditMode = false;
		mDrawNotePath = new Path();
	}

	public void undo() {
		// Undo is skipped when the note is empty, which also leaves the view unredrawn.
		if (!mNote.isEmpty()) {
			mNote.undo();
			invalidate();
		}
	}

	public void clearNote() {
		mNote.clear();
		mNote.prepare();
		invalidate();
	}

	public void setNoteEraseMode(boolean enable) {
		this.mErase = enable;
		// The erase preview paint is copied before CLEAR is set, so the on-screen stroke appears
		// as near-opaque white instead of clearing the view. The CLEAR mode stays on
		// mDrawNotePaint.
		if (this.mErase) {
			mEraseNotePaint = new Paint(mDrawNotePaint);
			mEraseNotePaint.setColor(0xF0FFFFFF);
			mEraseNotePaint.setXfermode(null);
			mDrawNotePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		} else {
			mDrawNotePaint.setXfermode(null);
		}
	}

	public void setNotePenStrokeWidth(float width) {
		mDrawNotePaint.setStrokeWidth(width);
		// Rebuilds the erase preview paint so the preview keeps the new width. The copy may carry
		// CLEAR, so its xfermode is reset to null.
		mEraseNotePaint = new Paint(mDrawNotePaint);
		mEraseNotePaint.setColor(0xF0FFFFFF);
		mEraseNotePaint.setXfermode(null);
	}

	public void setNotePenColor(int color) {
		mDrawNotePaint.setColor(color);
	}

	public void setSheetNote(SheetNote note) {
		// Must run before setEditMode, undo or the first draw, because those use mNote and
		// mDrawNotePaint directly.
		mNote = note;
		mDrawNotePaint = mNote.getDefaultPaint(getContext());
	}

	public void setEditMode(boolean enabled) {
		if (mEditMode != enabled) {
			mEditMode = enabled;
			// Turning edit mode on prepares an empty note; onDraw shows the live stroke only when
			// the note is not empty.
			if (enabled && mNote.isEmpty()) {
				mNote.prepare();
			}
		}
	}

	public void setPvPlayerList(ArrayList<PvPlayer> pvPlayerList) {
		mPvPlayerList = pvPlayerList;
		invalidate();
	}

	public void setPrecountString(String string) {
		// The precount text and the position bar are exclusive: each setter clears the other.
		mPlayerLine.setEmpty();
		mPrecountString = string;
		invalidate();
	}

	/**
	 * 페이지 넘김 상태와 플레이라인을 초기화한다.
	 */
	public void reset() {
		// Progress 0 shows the plain sheet. Clearing mTurnPageBitmap makes the next
		// setTurnPageBitmap rebuild the composite even for the same index.
		mTurnPageProgress = 0.0f;
		mTurnPageBitmap = null;
		mPlayerLine.setEmpty();
		invalidate();
	}

	public void setSheetBackground(Bitmap bitmap) {
		mSheetBackground = bitmap;
	}

	// 프로그래스바 역활
	public void setTurnPageBitmap(Bitmap bitmap, int index) {
		// The composite is rebuilt only for a new turn target, so progress updates for the same
		// index keep cutting into the same bitmap.
		if (mTurnPageBitmap == null || index != mTurnPageIndex) {
			mTurnPageIndex = index;
			mTurnPageBitmap = bitmap;

			mProgressBitmap = Bitmap.createBitmap(mSheetBitmap.getWidth(), mSheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			mProgressCanvas = new Canvas(mProgressBitmap);
			mProgressCanvas.drawBitmap(mSheetBitmap, 0, 0, null);
			mProgressCanvas.drawBitmap(mSheetBackground, null, new Rect(0, 0, mProgressBitmap.getWidth(), mProgressBitmap.getHeight()), mBackgroundPaint);
			// Example: a 1000 px tall page and a 200 px tall mask give 800.
			mTurningMaskStartPosition = mProgressBitmap.getHeight() - sSheetTurningMask.getHeight();
		}
	}

	// 프로그래스바 역활
	public void setTurnPageProgress(float progress) {
		mTurnPageProgress = progress;
	}

	public Matrix getImageMatrix() {
		return mMatrix;
	}

	public void setSheetBitmap(Bitmap bitmap) {
		mSheetBitmap = bitmap;
		calculateMatrix();
		invalidate();
	}

	/*
	 * 악보를 치수에 맞게 보여주기위한 메소드
	 */
	private void calculateMatrix() {
		// Example: a 1000x1400 bitmap in a 1080x1920 view gives scale min(1.08, 1.371) = 1.08, dx
		// = (1080 - 1080) / 2 = 0 and dy = (1920 - 1512) / 2 = 204. The page fills the width and
		// is centred vertically.
		mMatrix = new Matrix();

		int dwidth = mSheetBitmap.getWidth();
		int dheight = mSheetBitmap.getHeight();
		// Before layout both sizes are 0, so the scale is 0. onSizeChanged recomputes the matrix
		// once the real size is known.
		int vwidth = getWidth();
		int vheight = getHeight();

		float scale;
		if (dwidth <= vwidth && dheight <= vheight) {
			scale = Math.min((float) vwidth / dwidth, (float) vheight / dheight);
		} else {
			scale = Math.min((float) vwidth / dwidth, (float) vheight / dheight);
		}

		float dx = (vwidth - dwidth * scale) * 0.5f;
		float dy = (vheight - dheight * scale) * 0.5f;

		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(dx, dy);

		mInvertedMatrix = new Matrix();
		// onTouchEvent uses the inverse to map strokes from view coordinates into sheet-bitmap
		// coordinates.
		mMatrix.invert(mInvertedMatrix);
	}

	// 업데이트리플레이 포지션
	public void updateReplayViewPosition(float x, float y, float h, boolean start) {
		// set START LINE and END Line
		if (start) {
			// Parts are placed in tenths of the marker width w. For the start marker: thick bar
			// 0–0.3w, thin bar 0.5–0.6w, dots at 0.85w, at 3/8 and 5/8 of h. Example: with w = 20
			// and h = 80, the thick bar is x..x+6, the thin bar x+10..x+12, the dots x+17 at y+30
			// and y+50, and the radius is min(3, 10) = 3. An h of 0 gives empty rectangles, which
			// onDraw skips.
			mReplayStartLineThick = new RectF(x, y, x + (3 * mPlayerReplayLineWidth / 10f), y + h);
			mReplayStartLineThin = new RectF(x + (5 * mPlayerReplayLineWidth / 10f), y, x + (6 * mPlayerReplayLineWidth / 10f), y + h);
			mReplayStartColonUp = new PointF(x + (8.5f * mPlayerReplayLineWidth / 10f), y + (3 * h / 8f));
			mReplayStartColonDown = new PointF(x + (8.5f * mPlayerReplayLineWidth / 10f), y + (5 * h / 8f));
			mReplayStartColonRadius = Math.min(1.5f * mPlayerReplayLineWidth / 10f, h / 8f);
		} else {
			// The end marker mirrors the start: thin bar 0.4–0.5w, thick bar 0.7–1.0w, dots at
			// 0.15w.
			mReplayEndLineThick = new RectF(x + (7 * mPlayerReplayLineWidth / 10f), y, x + (mPlayerReplayLineWidth), y + h);
			mReplayEndLineThin = new RectF(x + (4 * mPlayerReplayLineWidth / 10f), y, x + (5 * mPlayerReplayLineWidth / 10f), y + h);
			mReplayEndColonUp = new PointF(x + (1.5f * mPlayerReplayLineWidth / 10f), y + (3 * h / 8f));
			mReplayEndColonDown = new PointF(x + (1.5f * mPlayerReplayLineWidth / 10f), y + (5 * h / 8f));
			mReplayEndColonRadius = Math.min(1.5f * mPlayerReplayLineWidth / 10f, h / 8f);
		}

		invalidate();
	}

	// 악보에 플레이라인을 표시한다. (직사각형)
	public void updatePlayerLinePosition(float x, float y, float h) {
		mPrecountString = null;
		// The bar is centred horizontally on x, with a total width of mPlayerLineWidth.
		mPlayerLine.set(x - mPlayerLineWidth / 2f, y, x + (mPlayerLineWidth / 2f), y + h);
		invalidate();
	}

	public void setColor(int color) {
		mLinePaint.setColor(color);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mEditMode) {
			float touchX = event.getX();
			float touchY = event.getY();

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDrawNotePath.moveTo(touchX, touchY);
					break;
				case MotionEvent.ACTION_MOVE:
					mDrawNotePath.lineTo(touchX, touchY);
					break;
				case MotionEvent.ACTION_UP:
					Paint paint = new Paint(mDrawNotePaint);
					// Maps the stroke width and the path into bitmap scale, so the stored stroke
					// matches what was drawn on screen at the current zoom.
					paint.setStrokeWidth(mInvertedMatrix.mapRadius(paint.getStrokeWidth()));
					mDrawNotePath.transform(mInvertedMatrix);
					PathMeasure pm = new PathMeasure(mDrawNotePath, false);
					float[] pos = new float[2];
					pos[0] = touchX;
					pos[1] = touchY;
					mInvertedMatrix.mapPoints(pos);
					// A zero-length path marks a tap with no movement; the mapped lift point goes
					// along with it.
					mNote.drawPath(mDrawNotePath, mErase, paint.getColor(), paint.getStrokeWidth(), pm.getLength() == 0, pos[0], pos[1]);
					mDrawNotePath.reset();
					break;
				default:
					// Other actions are not consumed and cause no redraw.
					return false;
			}

			invalidate();

			return true;
		}
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Needed because the matrix depends on the view size, which is 0 when setSheetBitmap first
		// runs.
		calculateMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSheetBackground != null) {
			canvas.drawBitmap(mSheetBackground, null, new RectF(0, 0, getWidth(), getHeight()), null);
		}

		if (mTurnPageProgress > 0 && mTurnPageProgress < 1) {
			canvas.drawBitmap(mTurnPageBitmap, mMatrix, null);
			// Example: with the mask start at 800, progress 0.25 draws the mask at y = 600 and
			// progress 0.75 at y = 200. The cut climbs from the bottom as progress grows.
			mProgressCanvas.drawBitmap(sSheetTurningMask, 0, mTurningMaskStartPosition * (1 - mTurnPageProgress), mMaskPaint);
			canvas.drawBitmap(mProgressBitmap, mMatrix, null);
		} else {
			canvas.drawBitmap(mSheetBitmap, mMatrix, null);
			// The live stroke is drawn in view coordinates, without the matrix, because the path
			// is mapped only on lift.
			if (!mNote.isEmpty()) {
				canvas.drawBitmap(mNote.getBitmap(), mMatrix, null);
				if (mErase) {
					canvas.drawPath(mDrawNotePath, mEraseNotePaint);
				} else {
					canvas.drawPath(mDrawNotePath, mDrawNotePaint);
				}
			}
		}

		if (mPvPlayerList != null) {
			for (PvPlayer player : mPvPlayerList) {
				canvas.drawBitmap(player.getButtonBitmap(getContext()), null, player.getTouchRect(), null);
			}
		}

		if (!mPlayerLine.isEmpty()) {
			canvas.drawRect(mPlayerLine, mLinePaint);
		}
		if (mPrecountString != null) {
			int xPos = (canvas.getWidth() / 2);
			// Subtracting half of (ascent + descent) moves the baseline so the glyphs sit
			// vertically centred. ascent is negative.
			int yPos = (int) ((canvas.getHeight() / 2) - ((mPrecountTextPaint.descent() + mPrecountTextPaint.ascent()) / 2));
			canvas.drawText(mPrecountString, xPos, yPos, mPrecountTextPaint);
		}

		// Null until the first update, and empty after a clear with zero height. Either way
		// nothing is drawn.
		if (mReplayStartLineThick != null && !mReplayStartLineThick.isEmpty()) {
			canvas.drawRect(mReplayStartLineThick, startPaint);
			canvas.drawRect(mReplayStartLineThin, startPaint);
			canvas.drawCircle(mReplayStartColonUp.x, mReplayStartColonUp.y, mReplayStartColonRadius, startPaint);
			canvas.drawCircle(mReplayStartColonDown.x, mReplayStartColonDown.y, mReplayStartColonRadius, startPaint);
		}

		if (mReplayEndLineThick != null && !mReplayEndLineThick.isEmpty()) {
			canvas.drawRect(mReplayEndLineThick, endPaint);
			canvas.drawRect(mReplayEndLineThin, endPaint);
			canvas.drawCircle(mReplayEndColonUp.x, mReplayEndColonUp.y, mReplayEndColonRadius, endPaint);
			canvas.drawCircle(mReplayEndColonDown.x, mReplayEndColonDown.y, mReplayEndColonRadius, endPaint);
		}
	}
}
