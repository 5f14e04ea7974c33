/*
 * Renders one page of sheet music inside a ViewGroup and layers playback state over it: a sliding
 * cursor on the playing beat, a precount label, replay start and stop marks, player buttons, a
 * page-turn animation and freehand notes. Sheet bitmap coordinates are mapped to the screen
 * through a matrix computed once the view has a size, and its inverse maps touches back into sheet
 * space. bindData drives loading: it shows or fades a progress bar, then in a posted task loads
 * the page bitmap, places the cursor from the controller's playing beat and attaches a SheetNote.
 * setController must run before bindData, and setSheetNote before any method that reads the note
 * or its paints. Two ValueAnimators are reused across calls, one for the cursor and one for the
 * page flip.
 */
package com.milador.musicplayalong.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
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
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.milador.musicplayalong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * players sheet view
 *
 */
class SheetView extends ViewGroup {

    /**
     * line width(px) of cursor
     */
    private int cursorWidth;

    /**
     * Pv player list
     */
    private List<PvPlayer> pvPlayerList;

    /**
     * touch point
     */
    private PointF touchPoint = new PointF();

    /**
     * line paint
     */
    private Paint linePaint = new Paint();

    /**
     * rectangle area of cursor
     */
    private RectF cursor;

    /**
     * precount string
     */
    private String preCountString;

    /**
     * precount text paint
     */
    private Paint preCountTextPaint;

    /**
     * index of the page being turned to
     */
    private int turnPageIndex;

    /**
     * Copy of image on old sheet to turn
     * At this time, we draw this along with the mask
     */
    private Bitmap progressBitmap;

    /**
     * Canvas at the time of flipping processing
     */
    private Canvas progressCanvas;

    /**
     * positioning mask at the time of flipping processing
     */
    private int turningMaskStartPosition;

    /**
     * Mask image used for turning a page
     */
    private static Bitmap sSheetTurningMask;

    /**
     * Paint for the mask image
     * We use DST_OUT as the PorterDuff.Mode
     */
    private Paint maskPaint;

    /**
     * Paint for the back ground
     * We use DST_OVER as the PorterDuff.Mode
     */
    private Paint backgroundPaint;

    /**
     * matrix
     */
    private Matrix matrix;

    /**
     * inverted matrix
     */
    private Matrix invertedMatrix;

    /**
     * screen rect
     */
    private Rect screenRect;

    /**
     * rectangle area of playing beat
     */
    private RectF playingRect;

    /**
     * controller
     */
    private PlayController controller;

    /**
     * animator of cursor
     */
    private ValueAnimator cursorAnimator;

    /**
     * progress of cursor's playing (0-1.0)
     */
    private float cursorPlayingProgress;

    /**
     * current playing beat
     */
    private Beat playingBeat;

    /**
     * animator of flip page
     */
    private ValueAnimator flipAnimator;

    /**
     * progress of flipping (0-1.0f)
     */
    private float flipProgress;

    /**
     * image of next page
     */
    private Bitmap turnPageBitmap;

    /**
     * line width of replay's mark
     */
    private int replayLineWidth;

    /**
     * start mark of replay
     */
    private SheetReplayBeginLine replayStartMark;

    /**
     * stop mark of replay
     */
    private SheetReplayEndLine replayStopMark;

    /**
     * start beat of replay
     */
    private Beat replayStartBeat;

    /**
     * stop beat of replay
     */
    private Beat replayStopBeat;

    /**
     * paint of a drawing note
     */
    private Paint drawNotePaint;

    /**
     * paint of a erase note
     */
    private Paint eraseNotePaint;

    /**
     * erase mode
     */
    private boolean erase;

    /**
     * paint of the erase pen
     */
    private Paint erasePenPaint;

    /**
     * paint of the erase pen border
     */
    private Paint erasePenBorderPaint;

    /**
     * edit note mode
     */
    private boolean editMode;

    /**
     * notes
     */
    private SheetNote note;

    /**
     * drawing note path on canvas
     */
    private Path drawNotePath;

    /**
     * loading background
     */
    private static Bitmap sLoadingBackground;

    /**
     * paint for sheet
     */
    private Paint sheetBitmapPaint;

    /**
     * paint for loading background
     */
    private Paint loadingBackgroundPaint;

    /**
     * sheet bitmap
     */
    private Bitmap sheetBitmap;

    /**
     * sheet background bitmap
     */
    private Bitmap sheetBackground;

    /**
     * constructor
     *
     * @param context context
     */
    SheetView(Context context) {
        super(context);

        // ViewGroup skips onDraw by default; clearing this flag is what lets the sheet, cursor and
        // marks be painted.
        setWillNotDraw(false);
        init();
    }

    /**
     * inverted matrix mapping
     *
     * @param point The point(s) to map. Must not be null.
     */
    void mapPointInverted(float[] point) {
        // Before the first size change the inverted matrix is null, so the point is left unchanged
        // in screen coordinates.
        if (invertedMatrix != null) {
            invertedMatrix.mapPoints(point);
        }
    }

    /**
     * Animate turning to the flip page of the beat
     *
     * @param beat the beat that plays a flip page
     * @param listener the listener for the animation events
     */
    void flipPage(Beat beat, AnimatorListenerAdapter listener) {
        // The flip-page bitmap comes from the shared cache and becomes the page drawn under the
        // old sheet while the old sheet is worn away.
        Bitmap flipPageBitmap = BitmapMemoryCache.loadBitmap(beat.getFlipPagePath(), false);
        // With index 0 the progress copy is rebuilt only when no turn page is held, for example
        // after clearCursor set it to null; otherwise the existing copy and its erased state are
        // kept.
        updateTurnPageBitmap(flipPageBitmap, 0);

        // Cancelling and removing listeners first lets the single animator be reused, so listeners
        // from an earlier flip are not called again.
        flipAnimator.cancel();
        flipAnimator.removeAllUpdateListeners();
        flipAnimator.removeAllListeners();
        flipAnimator.setFloatValues(0.0f, 1.0f);
        // Duration scales inversely with tempo: a flip duration of 600 at tempo 1.5 gives 400 ms.
        flipAnimator.setDuration((long) (beat.getFlipDuration() / controller.getTempo()));
        flipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame stores a progress from 0 to 1; onDraw takes the flip branch only
                // while the value is strictly between 0 and 1.
                flipProgress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        if (listener != null) {
            flipAnimator.addListener(listener);
        }
        flipAnimator.start();
    }

    /**
     * set replay marks
     *
     * @param start the start beat of replay
     * @param stop the stop beat of replay
     */
    void setReplayMarks(Beat start, Beat stop) {
        // Beats are compared by reference, so a mark is recomputed and the view redrawn only when
        // a different Beat object arrives, and null clears that mark.
        boolean invalidate = false;
        if (replayStartBeat != start) {
            replayStartBeat = start;
            updateReplayStartMark();
            invalidate = true;
        }

        if (replayStopBeat != stop) {
            replayStopBeat = stop;
            updateReplayStopMark();
            invalidate = true;
        }

        if (invalidate) {
            invalidate();
        }
    }

    /**
     * update replay start mark
     */
    private void updateReplayStartMark() {
        // If the matrix is still null the rect stays empty and the mark is placed from zeros;
        // onSizeChanged calls this again once the matrix exists.
        RectF replayBeatRect = new RectF();
        if (replayStartBeat != null) {
            if (null != matrix) {
                matrix.mapRect(replayBeatRect, replayStartBeat.getTouchRect());
            }
            // The mark sits left of the beat by its own line width plus half the cursor width,
            // halved with integer division: left 100, replayLineWidth 4 and cursorWidth 6 give 93.
            float startX = replayBeatRect.left - replayLineWidth / 1 - cursorWidth / 2;
            // Top is raised by 15% of the beat height and the height is 130%, so the mark reaches
            // 15% past both edges: top 200 and height 100 give 185 to 315.
            float startY = replayBeatRect.top - replayBeatRect.height() * 0.15f;
            float height = replayBeatRect.height() * 1.3f; // 130%
            replayStartMark.updatePosition(startX, startY, height);
        } else {
            // A zero position and height is how a cleared mark is represented.
            replayStartMark.updatePosition(0, 0, 0);
        }
    }

    /**
     * update replay stop mark
     */
    private void updateReplayStopMark() {
        RectF replayBeatRect = new RectF();
        if (replayStopBeat != null) {
            if (null != matrix) {
                matrix.mapRect(replayBeatRect, replayStopBeat.getTouchRect());
            }
            // The stop mark starts half a cursor width right of the beat, just past where the
            // cursor ends at progress 1.
            float startX = replayBeatRect.right + cursorWidth / 2;
            float startY = replayBeatRect.top - replayBeatRect.height() * 0.15f;
            float height = replayBeatRect.height() * 1.3f; // 130%
            replayStopMark.updatePosition(startX, startY, height);
        } else {
            replayStopMark.updatePosition(0, 0, 0);
        }
    }

    /**
     * set the cursor of the specified beat
     *
     * @param beat the beat of location setting target
     */
    void setCursor(Beat beat) {
        // The running cursor animation and its listener are removed before a new one is attached,
        // so two listeners never move the cursor at once.
        cursorAnimator.cancel();
        cursorAnimator.removeAllUpdateListeners();

        // Progress resets only for a different beat; passing the same beat keeps
        // cursorPlayingProgress so playback resumes from the cursor's current spot. The beat must
        // not be null, since its touch rect and precount are read.
        if (playingBeat != beat) {
            playingBeat = beat;
            if (matrix != null) {
                matrix.mapRect(playingRect, beat.getTouchRect());
            }
            cursorPlayingProgress = 0.0f;
        }

        // A beat with a precount shows the precount text in the centre instead of a cursor while
        // playing.
        preCountString = null;
        if (controller.isPlaying()) {
            if (beat.getPreCount() != null) {
                cursor.setEmpty();
                preCountString = beat.getPreCountString();
            } else {
                // The animation runs linearly from the current progress to 1 over the beat
                // duration divided by tempo, for example 500 at tempo 1.25 gives 400 ms.
                cursorAnimator.setFloatValues(cursorPlayingProgress, 1.0f);
                cursorAnimator.setDuration((long) (beat.getDuration() / controller.getTempo()));
                cursorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        cursorPlayingProgress = (Float) animation.getAnimatedValue();
                        updateCursor();
                        invalidate();
                    }
                });
                cursorAnimator.start();
            }
        } else {
            // When stopped, the cursor is drawn still at the stored progress, which is 0 for a
            // newly set beat.
            updateCursor();
        }

        invalidate();
    }

    /**
     * Clear the cursor from the sheet music
     */
    void clearCursor() {
        // Resets all playback overlay state, including the flip: flipProgress 0 falls outside the
        // open range onDraw tests, and a null turnPageBitmap makes the next flipPage rebuild its
        // progress copy.
        cursorAnimator.cancel();
        cursorAnimator.removeAllUpdateListeners();
        cursor.setEmpty();
        preCountString = null;
        cursorPlayingProgress = 0.0f;
        playingRect.setEmpty();
        playingBeat = null;
        flipAnimator.cancel();
        flipAnimator.removeAllUpdateListeners();
        flipProgress = 0.0f;
        turnPageBitmap = null;
        invalidate();
    }

    /**
     * Refresh the cursor
     */
    private void updateCursor() {
        // The cursor centre moves across the beat's screen rect with progress: left 100, width 200
        // and progress 0.25 give centre 150, and cursorWidth 6 gives a rect from 147 to 153
        // spanning the full beat height.
        float cursorCenter = playingRect.left + playingRect.width() * cursorPlayingProgress;
        float top = playingRect.top;
        float height = playingRect.height();

        cursor.set(
            cursorCenter - cursorWidth / 2.0f,
            top,
            cursorCenter + cursorWidth / 2.0f,
            top + height
        );
    }

    /**
     * Associate the data
     *
     * @param data page data
     */
    public void bindData(final SheetViewPagerAdapter.PageData data) {
        // A loading page shows the loading background and inflates the progress bar just once,
        // since the lookup finds an earlier one.
        if (data.isLoadingPage) {
            setSheetBitmap(null);

            View v = findViewById(R.id.gartetor_progressbar);
            if (v == null) {
                inflate(getContext(), R.layout.progressbar, this);
            }
        } else {
            // For a loaded page, an existing progress bar fades out over 200 ms and is removed
            // from this group when the fade ends.
            final View progressbar = findViewById(R.id.gartetor_progressbar);
            if (progressbar != null) {
                ValueAnimator alphaAnimation = ValueAnimator.ofFloat(1.0f, 0.0f);
                alphaAnimation.setDuration(200);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        progressbar.setAlpha(alpha);
                    }
                });
                alphaAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        removeView(progressbar);
                    }
                });
                alphaAnimation.start();
            }

            // Posting defers the bitmap load and cursor placement to a later pass of the main
            // thread's message queue.
            post(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapMemoryCache.loadBitmap(data.filePath, false);
                    setSheetBitmap(bitmap);

                    // The controller's playing beat decides whether this page shows the cursor or
                    // has it cleared.
                    Beat beat = controller.getPlayingBeat();
                    if (beat.getPage() == data.pageIndex) {
                        setCursor(beat);
                    } else {
                        clearCursor();
                    }

                    // Player buttons for this page get touch rects derived from the current
                    // matrix; onSizeChanged repeats this with each new matrix.
                    pvPlayerList = controller.getMusicInfo().getPvPlayerListByPage(data.pageIndex);
                    if (pvPlayerList != null) {
                        for (PvPlayer pvPlayer : pvPlayerList) {
                            pvPlayer.setTouchRect(matrix);
                        }
                    }

                    // The note is created once per page data and stored back on it, so annotations
                    // survive rebinding the same page; its size follows the sheet bitmap.
                    if (null == data.sheetNote) {
                        data.sheetNote = new SheetNote(data.filePath, bitmap.getWidth(), bitmap.getHeight(), getContext());
                    }

                    // This also creates the note paints that the erase-mode, stroke-width and
                    // colour setters work on.
                    setSheetNote(data.sheetNote);

                    invalidate();
                }
            });
        }
    }

    /**
     * Set controller
     *
     * @param controller Controller
     */
    void setController(PlayController controller) {
        this.controller = controller;
    }

    /**
     * Initialize
     */
    private void init() {
        // setAlpha after setColor replaces the colour's own alpha with 128, giving a translucent
        // cursor.
        linePaint.setColor(0x900000ff);
        linePaint.setAlpha(128);
        linePaint.setStrokeWidth(0);
        linePaint.setAntiAlias(true);
        // Replay mark offsets halve this pixel width with integer division, while updateCursor
        // halves it as a float.
        cursorWidth = getResources().getDimensionPixelSize(R.dimen.player_line_width);
        cursor = new RectF();
        playingRect = new RectF();

        replayStartMark = new SheetReplayBeginLine(getContext());
        replayStopMark = new SheetReplayEndLine(getContext());

        // Starting at 1 keeps onDraw out of the flip branch until a flip animation begins.
        flipProgress = 1.0f;
        // The mask and loading images are static, so they are decoded once and shared by every
        // SheetView.
        if (sSheetTurningMask == null) {
            sSheetTurningMask = BitmapFactory.decodeResource(getResources(), R.drawable.mask_image);
        }
        maskPaint = new Paint();
        // DST_OUT erases the destination wherever the mask is opaque, which is how the old page is
        // cut away during a flip.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        backgroundPaint = new Paint();
        // DST_OVER paints the background only behind what is already drawn, filling transparent
        // parts of the copied sheet.
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        preCountTextPaint = new Paint();
        preCountTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.player_precount_text_color));
        preCountTextPaint.setTextAlign(Paint.Align.CENTER);
        preCountTextPaint.setAntiAlias(true);
        preCountTextPaint.setTextSize(getResources().getDimension(R.dimen.player_precount_text_size));
        preCountTextPaint.setStyle(Paint.Style.FILL);

        editMode = false;
        drawNotePath = new Path();

        if (sLoadingBackground == null) {
            sLoadingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_default_loading);
        }

        sheetBitmapPaint = new Paint();
        sheetBitmapPaint.setFilterBitmap(true);
        loadingBackgroundPaint = new Paint();
        loadingBackgroundPaint.setFilterBitmap(true);

        // Initialize animation
        cursorAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
        // The cursor's float values are replaced by setCursor before each start; linear timing
        // keeps cursor speed constant across a beat, while the flip decelerates.
        cursorAnimator.setInterpolator(new LinearInterpolator());
        flipAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        flipAnimator.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Undo the note
     */
    void undo() {
        // An empty note is left alone, so undo does nothing until something has been drawn.
        if (!note.isEmpty()) {
            note.undo();
            invalidate();
        }
    }

    /**
     * Clear the note
     */
    void clearNote() {
        // After clearing, prepare is called again so the note is ready for new strokes, as
        // setEditMode does for an empty note.
        note.clear();
        note.prepare();
        invalidate();
    }

    /**
     * Set the note-erasing mode
     *
     * @param on Flag to represent the mode
     */
    void setNoteEraseMode(boolean on) {
        // The CLEAR mode is set on drawNotePaint, while onTouchEvent and onDraw pick
        // eraseNotePaint whenever this flag is on.
        erase = on;

        if (erase) {
            drawNotePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            drawNotePaint.setXfermode(null);
        }
    }

    /**
     * Set the stroke width of notes
     *
     * @param strokeWidth stroke width
     */
    void setNotePenStrokeWidth(float strokeWidth) {
        // Width is in screen pixels; onTouchEvent scales it into sheet coordinates when a stroke
        // ends.
        drawNotePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Set the note pen color to draw
     *
     * @param color Note pen color
     */
    void setNotePenColor(int color) {
        drawNotePaint.setColor(color);
    }

    /**
     * Set sheet note
     *
     * @param note sheet note
     */
    void setSheetNote(SheetNote note) {
        this.note = note;

        // Each call replaces the pen paints with defaults from the note, so a colour, width or
        // erase mode set earlier is not kept.
        drawNotePaint = this.note.getDefaultPaint(getContext());
        eraseNotePaint = this.note.getDefaultEraseNotePaint(getContext());
        // The erase pen gets its own width and no transfer mode, so its live path shows as a
        // visible stroke instead of clearing pixels.
        eraseNotePaint.setStrokeWidth(getResources().getDimension(R.dimen.player_erase_pen_width));
        eraseNotePaint.setXfermode(null);

        // The fill and border paints draw the circular eraser indicator at the touch point.
        erasePenPaint = new Paint();
        erasePenPaint.setAntiAlias(true);
        erasePenPaint.setColor(0x4d1ab1c7);
        erasePenPaint.setStyle(Paint.Style.FILL);

        erasePenBorderPaint = new Paint();
        erasePenBorderPaint.setAntiAlias(true);
        erasePenBorderPaint.setColor(0x4d008fa3);
        erasePenBorderPaint.setStyle(Paint.Style.STROKE);
        erasePenBorderPaint.setStrokeWidth(getResources().getDimension(R.dimen.player_erase_pen_border_width));
    }

    /**
     * Whether on note edit mode
     *
     * @return True if note edit mode is on
     */
    boolean isEditMode() {
        return editMode;
    }

    /**
     * Set note edit mode
     *
     * @param mode Flag to set the note edit mode
     */
    void setEditMode(boolean mode) {
        // An empty note is prepared only on the switch into edit mode; repeated calls with the
        // same value do nothing.
        if (editMode != mode) {
            editMode = mode;

            if (editMode && note.isEmpty()) {
                note.prepare();
            }
        }
    }

    /**
     * Set the sheet's background
     *
     * @param background The sheet's background image (Bitmap)
     */
    void setSheetBackground(Bitmap background) {
        sheetBackground = background;
    }

    /**
     * Set new image to the bitmap
     *
     * @param bitmap Image
     * @param index Index to show image
     */
    private void updateTurnPageBitmap(Bitmap bitmap, int index) {
        // The copy is the current sheet with the background filled in behind it, and the mask
        // erodes it frame by frame during the flip.
        if (turnPageBitmap == null || index != turnPageIndex) {
            turnPageIndex = index;
            turnPageBitmap = bitmap;
            // sheetBitmap and sheetBackground must both be set here, since their sizes and pixels
            // are read.
            progressBitmap = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            progressCanvas = new Canvas(progressBitmap);
            progressCanvas.drawBitmap(sheetBitmap, 0, 0, null);
            progressCanvas.drawBitmap(sheetBackground, null, new Rect(0, 0, progressBitmap.getWidth(), progressBitmap.getHeight()), backgroundPaint);
            // The mask starts flush with the bottom of the copy: a 2000 px page and a 500 px mask
            // give 1500.
            turningMaskStartPosition = progressBitmap.getHeight() - sSheetTurningMask.getHeight();
        }
    }

    /**
     * Set a sheet bitmap to draw on canvas
     *
     * @param bitmap bitmap
     */
    private void setSheetBitmap(Bitmap bitmap) {
        sheetBitmap = bitmap;
        // The matrix depends only on the view size and is recomputed here, so a bitmap set after
        // layout is drawn with it.
        calculateMatrix();
        if (sheetBitmap != null) {
            // A 200 ms cross-fade raises the sheet alpha from 0 to 255 while the loading
            // background falls from 255 to 0; at value 0.5 both are 127.
            ValueAnimator sheetBitmapShowAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            sheetBitmapShowAnimator.setDuration(200);
            sheetBitmapShowAnimator.setInterpolator(new DecelerateInterpolator());
            sheetBitmapShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    sheetBitmapPaint.setAlpha((int)(alpha * 255.0f));
                    loadingBackgroundPaint.setAlpha((int) ((1.0f - alpha) * 255.0f));
                    invalidate();
                }
            });
            sheetBitmapShowAnimator.start();
        } else {
            // With no sheet, the loading image is drawn fully opaque.
            loadingBackgroundPaint.setAlpha(255);
            invalidate();
        }
    }

    /**
     * Calculate onscreen-sheet matrix
     */
    private void calculateMatrix() {
        // Skipped while the view has no size, leaving matrix and invertedMatrix as they were,
        // which is null before the first layout.
        if (getWidth() != 0 && getHeight() != 0) {
            matrix = PlayerUtils.calculateMatrix(getWidth(), getHeight());
            invertedMatrix = new Matrix();
            // The inverse turns touch coordinates back into sheet bitmap coordinates for notes.
            matrix.invert(invertedMatrix);
        }
    }

    /**
     * Set color to draw
     *
     * @param color Color
     */
    void setColor(int color) {
        // Reapplying alpha 128 keeps the cursor translucent whatever alpha the given colour
        // carries.
        linePaint.setColor(color);
        linePaint.setAlpha(128);
        invalidate();
    }

    /**
     * Set line width of replay marks
     *
     * @param width line width
     */
    void setReplayLineWidth(int width) {
        // Used only when a mark is next placed; marks already positioned are not moved by this
        // call.
        replayLineWidth = width;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode no event is consumed, so touches go to other handlers.
        if (editMode) {
            boolean hit = true;
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The live path is built in screen coordinates so onDraw can draw it without
                    // the matrix; touchPoint tracks the eraser indicator.
                    drawNotePath.moveTo(x, y);
                    touchPoint.set(x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    drawNotePath.lineTo(x, y);
                    touchPoint.set(x, y);
                    break;

                case MotionEvent.ACTION_UP:
                    // On release the path is mapped into sheet coordinates and the stroke width
                    // scaled by the inverse matrix, so a 10 px stroke on a sheet shown at twice
                    // its size is stored as 5.
                    drawNotePath.transform(invertedMatrix);

                    Paint paint = erase ? eraseNotePaint : drawNotePaint;
                    float strokeWidth = invertedMatrix.mapRadius(paint.getStrokeWidth());
                    // A measured length of 0 marks a tap without movement, passed to the note
                    // together with the release point in sheet coordinates.
                    PathMeasure pm = new PathMeasure(drawNotePath, false);

                    float[] point = new float[] {x, y};
                    invertedMatrix.mapPoints(point);

                    note.drawPath(
                        drawNotePath,
                        erase,
                        paint.getColor(),
                        strokeWidth,
                        pm.getLength() == 0,
                        point[0],
                        point[1]);
                    // Emptying the path also stops onDraw from drawing the live stroke.
                    drawNotePath.reset();
                    break;

                default:
                    // Other actions, including cancel, return false and leave the path as it is.
                    hit = false;
                    break;
            }

            if (hit) {
                invalidate();
            }

            // Returning true for ACTION_DOWN is what makes the view receive the following move and
            // up events.
            return hit;
        }

        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // screenRect sizes the background in onDraw, and the new matrix means the playing rect,
        // cursor, replay marks and player buttons must be mapped again.
        screenRect = new Rect(0, 0, getWidth(), getHeight());
        calculateMatrix();

        if (matrix != null && playingBeat != null) {
            matrix.mapRect(playingRect, playingBeat.getTouchRect());

            // The cursor is refitted only if it is shown; during a precount it stays empty.
            if (!cursor.isEmpty()) {
                updateCursor();
            }
        }

        updateReplayStartMark();
        updateReplayStopMark();

        if (null != pvPlayerList) {
            for (PvPlayer pvPlayer : pvPlayerList) {
                pvPlayer.setTouchRect(matrix);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each visible child, such as the progress bar, is centred at its measured size.
        int count = getChildCount();
        int curWidth, curHeight, curLeft, curTop;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Get the measured size of the child
                curWidth = child.getMeasuredWidth();
                curHeight = child.getMeasuredHeight();

                // Get the top-left coordinates of the child
                curLeft = (r - l - curWidth) / 2;
                curTop = (b - t - curHeight) / 2;

                // Place the child
                child.layout(curLeft, curTop, curLeft + curWidth, curTop + curHeight);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured first so onLayout can read their sizes; super then sets this
        // view's own size from the specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing order sets the layers: background, then sheet or loading image, then buttons,
        // cursor, precount text and replay marks on top.
        if (sheetBackground != null) {
            canvas.drawBitmap(sheetBackground, null, screenRect, null);
        }

        if (sheetBitmap == null) {
            if (sLoadingBackground != null) {
                // The loading image is centred at its own pixel size, not scaled by the matrix.
                canvas.drawBitmap(
                    sLoadingBackground,
                    (getWidth() - sLoadingBackground.getWidth()) / 2,
                    (getHeight() - sLoadingBackground.getHeight()) / 2,
                    loadingBackgroundPaint);
            }
        } else {
            // During a flip the new page is drawn first and the partly erased copy of the old page
            // over it.
            if (flipProgress > 0 && flipProgress < 1.0f) {
                canvas.drawBitmap(turnPageBitmap, matrix, null);
                // The mask moves up from turningMaskStartPosition to 0 as progress goes to 1, and
                // because progressCanvas is never cleared each DST_OUT pass adds to the erased
                // area; with a start of 1500, progress 0.5 draws it at 750.
                progressCanvas.drawBitmap(sSheetTurningMask, 0, turningMaskStartPosition * (1.0f - flipProgress), maskPaint);

                // Draw the image
                canvas.drawBitmap(progressBitmap, matrix, null);
            } else {
                canvas.drawBitmap(sheetBitmap, matrix, sheetBitmapPaint);

                // The note layer and the live stroke are drawn only when the note has content, and
                // not at all during a flip.
                if (null != note && !note.isEmpty()) {
                    canvas.drawBitmap(note.getBitmap(), matrix, null);

                    if (!drawNotePath.isEmpty()) {
                        if (erase) {
                            canvas.drawPath(drawNotePath, eraseNotePaint);
                            canvas.drawCircle(touchPoint.x, touchPoint.y, eraseNotePaint.getStrokeWidth() / 2.0f, erasePenPaint);
                            // The border circle's radius is reduced by half the border width so
                            // its stroke stays inside the filled circle.
                            canvas.drawCircle(touchPoint.x, touchPoint.y, (eraseNotePaint.getStrokeWidth() - erasePenBorderPaint.getStrokeWidth()) / 2.0f, erasePenBorderPaint);
                        } else {
                            canvas.drawPath(drawNotePath, drawNotePaint);
                        }
                    }
                }
            }

            if (pvPlayerList != null) {
                for (PvPlayer pvPlayer : pvPlayerList) {
                    // Each button is scaled into the touch rect that setTouchRect derived from the
                    // matrix.
                    canvas.drawBitmap(pvPlayer.getButtonBitmap(getContext()), null, pvPlayer.getTouchRect(), null);
                }
            }

            if (!cursor.isEmpty()) {
                canvas.drawRect(cursor, linePaint);
            }

            if (preCountString != null) {
                int xPos = (canvas.getWidth() / 2);
                // Subtracting half of descent plus ascent centres the glyphs vertically: ascent
                // -40 and descent 10 put the baseline 15 px below the middle.
                int yPos = (int) ((canvas.getHeight() / 2) - ((preCountTextPaint.descent() + preCountTextPaint.ascent()) / 2.0f));
                Path pth = new Path();
                // The text is drawn as a path built from its glyph outlines at that position.
                preCountTextPaint.getTextPath(preCountString, 0, preCountString.length(), xPos, yPos, pth);
                pth.close();
                canvas.drawPath(pth, preCountTextPaint);
            }

            // Both marks are drawn on every frame; a cleared mark has been given a zero position
            // and height.
            replayStartMark.draw(canvas);
            replayStopMark.draw(canvas);
        }
    }
}
