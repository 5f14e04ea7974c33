/*
 * Displays one page of sheet music as a ViewGroup. An off-screen bitmap is composed from the
 * background, the scaled sheet image and the handwritten note layer, then drawn in onDraw with a
 * playback cursor and tutor error marks on top. Child views show the replay A/B marks, the pv
 * player buttons and a loading image. bindData sets the page and starts an asynchronous sheet
 * bitmap load; its arrival triggers a layout, and onLayout builds the matrices and the composite,
 * so anything that depends on matrix only takes effect after that. Listeners registered in
 * onAttachedToWindow and removed in onDetachedFromWindow feed in state from the player, note,
 * mode, model and tutor objects. Touches are mapped through invertedMatrix into the image space in
 * which beats and players keep their rectangles.
 */
package com.milador.musicplayalong.player;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.player.model.MidiNote;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sheet view that use to display sheet UI for each page.
 */
class SheetViewV2 extends ViewGroup implements PageView {

  /**
   * Shared by every instance and decoded once in init. It stays null if decoding ran out of
   * memory, and then setSlashPage does nothing.
   */
  static Bitmap sSlashMask;
  /**
   * onLayout uses these ids to pick out its own children. Pv player views and popup anchors match
   * no case there, so onLayout never positions them.
   */
  private static final int ID_REPLAY_A = 0x65;
  private static final int ID_REPLAY_B = 0x66;
  private static final int ID_LOADING = 0x67;

  /**
   * Main data object for this view.
   */
  private SheetData data;

  private PlayerController playerController;
  private PlayerModelV2 model;
  private NoteController noteController;
  private ModeController modeController;
  private TutorManager tutorManager;
  private GestureDetectorCompat gestureDetector;
  /**
   * Sheet bitmap contains note lines.
   */
  private Bitmap sheetBitmap;
  /**
   * Sheet background bitmap.
   */
  private Bitmap sheetBackground;
  /**
   * Handwritten annotation layer for this page. updateNoteStatus creates it once data and
   * sheetBitmap exist, and bindData resets it to null.
   */
  private SheetNoteV2 note;
  /**
   * Matrix that map sheet image from image file into the view.
   */
  private Matrix matrix;
  /**
   * View size that matrix was built for; updateMatrix skips rebuilding while the size is
   * unchanged.
   */
  private int matrixWidth, matrixHeight;
  /**
   * Inverted matrix of {@link #matrix}.
   */
  private Matrix invertedMatrix;
  /**
   * Matrix that maps screen coordinates into view coordinates.
   */
  private Matrix screenMapMatrix;
  /**
   * Matrix map and scale sheet bitmap image into view.
   */
  private Matrix bitmapDrawingMatrix;
  /**
   * List that maps all pv player buttons into view.
   */
  private SparseArray<View> pvPlayerViewList = new SparseArray<>();
  /**
   * Drawing bitmap.
   */
  private Bitmap drawingBitmap;
  /**
   * Recreated around drawingBitmap on every updateDrawingBitmap call; setSlashPage draws the mask
   * straight into it.
   */
  private Canvas drawingCanvas;
  /**
   * Cursor width in pixels; it also spaces the replay marks away from the beat edges.
   */
  private int cursorWidth;
  /**
   * Cursor bounds in view coordinates; an empty rect hides the cursor in onDraw.
   */
  private RectF cursorRect;
  private Paint cursorPaint;
  /**
   * At most one cursor animation runs, because updateCursorView cancels the previous one before
   * starting another.
   */
  private ValueAnimator cursorAnimator;
  // Replay mark A
  private Beat replayABeat;
  /**
   * Laid out at the origin and moved into place with translations in updateReplayStartMark.
   */
  private View replayAView;
  // Replay mark B
  private Beat replayBBeat;
  private View replayBView;
  // Current playing beat.
  private Beat playingBeat;
  /**
   * DST_OUT clears drawingBitmap pixels wherever the mask is opaque, which makes the slash wipe.
   */
  private Paint slashPaint;
  // Progress of slash animation, range = [0,1]
  private float slashProgress;
  /**
   * Scratch rect reused by findErrorMark for each beat it maps.
   */
  private RectF tutorMarkDrawingRect;
  private Paint tutorErrorMarkPaint;
  /**
   * Mark positions in view coordinates, replaced as a whole list by updateTutorMark.
   */
  private List<PointF> errorMarkList = new ArrayList<>();
  /**
   * Bounds of the "x" glyph, measured in init; its height offsets marks above or below a beat.
   */
  private Rect errorMarkBound;
  /**
   * Cache data{errorMarkList} for notes.
   */
  private Map<MidiNote, List<PointF>> errorMarkCache = new HashMap<>();
  /**
   * Listener of mode changes.
   */
  private ModeController.UpdateListener modeListener = new ModeController.UpdateListener() {
    @Override
    public void onItemUpdate(int itemId) {
      // Only cursor visibility changes matter here. The update is posted so it runs on the view's
      // queue rather than inside the controller's callback.
      if (itemId == ModeController.ID_ITEM_CURSOR_VISIBILITY) {
        post(new Runnable() {
          public void run() {
            updateCursorVisibility();
          }
        });
      }
    }
  };
  /**
   * Listener for notes status update.
   */
  private NoteController.UpdateListener noteListener = new NoteController.UpdateListener() {
    @Override
    public void onStatusUpdate() {
      // Runs inline; it only creates the note layer once data and the sheet bitmap exist.
      updateNoteStatus();
    }

    // The path arrives in screen coordinates. Each visible page gets the callback and records the
    // stroke only if the stroke falls on it.
    @Override
    public void onDrawPath(Path path, final int pageIndex) {
      // avoid note lost
      final Path drawPath = new Path(path);
      // Check if we have draw a path on the screen.
      if (getVisibility() != VISIBLE || invertedMatrix == null) {
        return;
      }
      // Check if path is drawn into current view.
      int[] location = new int[2];
      // The view's screen rectangle is built from its on-screen position; intersect both tests
      // overlap and shrinks viewRect, and a false result means the stroke lies wholly on another
      // page.
      getLocationOnScreen(location);
      RectF viewRect = new RectF(location[0], location[1], location[0] + SheetViewV2.this.getWidth(), location[1] + SheetViewV2.this.getHeight());
      RectF pathRect = new RectF();
      drawPath.computeBounds(pathRect, true);
      if (!viewRect.intersect(pathRect)) {
        return;
      }
      // Updated from the current on-screen location for every path.
      if (screenMapMatrix == null) {
        screenMapMatrix = new Matrix();
      }
      // Order matters: screen to view by subtracting the view's location first, then view to image
      // space through invertedMatrix.
      screenMapMatrix.setTranslate(-location[0], -location[1]);
      drawPath.transform(screenMapMatrix);
      drawPath.transform(invertedMatrix);

      // Draw path on the note bitmap.
      Paint paint;
      if (noteController.isErase()) {
        paint = noteController.getErasePaint();
      } else {
        paint = noteController.getDrawPaint();
      }

      // Converts the on-screen stroke width into image units. For example, a view showing the
      // image at half scale turns a 10 px stroke into a radius of 20.
      float radius = invertedMatrix.mapRadius(paint.getStrokeWidth());
      PathMeasure pathMeasure = new PathMeasure(drawPath, false);
      float pathLength = pathMeasure.getLength();
      // Calculate first point of the path.
      float[] startPoint = new float[]{0, 0};
      pathMeasure.getPosTan(0, startPoint, null);
      if (pathLength == 0) {
        // A path of zero length has no position to measure; its bounds are its single point.
        RectF dotRect = new RectF();
        drawPath.computeBounds(dotRect, true);
        startPoint = new float[]{dotRect.left, dotRect.top};
      }
      try {
        // The zero-length flag marks a dot, and the start point comes from the path or its bounds.
        // Exceptions are printed and swallowed, and the composite is rebuilt either way.
        note.drawPath(pageIndex, drawPath, noteController.isErase(), paint.getColor(), radius, pathLength == 0, startPoint[0], startPoint[1]);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Rebuilds the composite so the new stroke appears on the next draw.
      updateDrawingBitmap(SheetViewV2.this.getWidth(), SheetViewV2.this.getHeight());
      invalidate();
      // drawCompleted is posted, so it runs after this callback and the redraw request have
      // finished.
      post(new Runnable() {
        @Override
        public void run() {
          noteController.drawCompleted(pageIndex);
        }
      });
    }

    @Override
    public boolean onUndo(int steps) {
      // Returns false for a missing or empty note or a hidden view, so such a page never reports
      // an undo. It returns true only when note.undo reports a change.
      if (note == null || note.isEmpty()) {
        return false;
      }
      if (getVisibility() != VISIBLE) {
        return false;
      }
      boolean undo = note.undo(steps);
      if (undo) {
        updateDrawingBitmap(getWidth(), getHeight());
        invalidate();
      }
      return undo;
    }

    @Override
    public void onSave() {
      if (note == null || note.isEmpty()) {
        return;
      }
      // Saving ignores visibility, unlike undo and clear; an empty note is never saved.
      note.save();
    }

    @Override
    public void onClear() {
      if (note == null || note.isEmpty()) {
        return;
      }
      if (getVisibility() != VISIBLE) {
        return;
      }
      // The note is cleared, then prepare is called before the composite is redrawn without the
      // strokes.
      note.clear();
      note.prepare();
      updateDrawingBitmap(getWidth(), getHeight());
      invalidate();
    }
  };
  /**
   * Listener to data changes in player model.
   */
  private PlayerModelV2.UpdateListener modelListener = new PlayerModelV2.UpdateListener() {
    @Override
    public void onItemUpdate(int itemId) {
      switch (itemId) {
        case PlayerModelV2.ID_ITEM_SHEET_BACKGROUND:
          // The new background is only visible after the composite is rebuilt.
          sheetBackground = model.getSheetBackground();
          updateDrawingBitmap(getWidth(), getHeight());
          invalidate();
          break;
        case PlayerModelV2.ID_ITEM_CURSOR_COLOR:
          // Only the cursor paint colour changes here, with no invalidate, so it shows on the next
          // draw.
          updateCursorVisibility();
          break;
      }
    }
  };
  /**
   * Listener for touches event.
   */
  private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
      // Fires only when no second tap follows, so a double tap never also triggers onTouch; the
      // posted call discards onTouch's result.
      post(new Runnable() {
        public void run() {
          onTouch(e);
        }
      });
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      post(new Runnable() {
        @Override
        public void run() {
          // A double tap anywhere on the page resets the player.
          playerController.reset();
        }
      });
      return true;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
      post(new Runnable() {
        @Override
        public void run() {
          onLongTouch(e);
        }
      });
    }
  };
  /**
   * Listener for player controller.
   */
  private PlayerController.UpdateListener playerUpdateListener = new SimplePlayerControllerListener() {
    @Override
    public void onPlayingBeatUpdate(final int productIndex, final Beat playingBeat) {
      // Both player callbacks are posted so view updates run on the view's queue.
      post(new Runnable() {
        @Override
        public void run() {
          updatePlayingBeat(productIndex, playingBeat);
        }
      });
    }

    @Override
    public void onStatusUpdate() {
      post(new Runnable() {
        @Override
        public void run() {
          updateReplayMarks();
          updatePvPlayer();
        }
      });
    }
  };
  private TutorManager.UpdateListener tutorUpdateListener = new TutorManager.UpdateListener() {
    @Override
    public void onEvaluationUpdate() {
      // Runs inline; updateTutorMark requests the redraw with postInvalidate, which may be called
      // off the UI thread.
      updateTutorMark();
    }
  };
  private ImageView loadingView;

  public SheetViewV2(Context context) {
    // Does not run init, so no controller, model, paint or child view is set up.
    super(context);
  }

  SheetViewV2(Context context, PlayerController controller, PlayerModelV2 model) {
    super(context);
    // ViewGroups skip onDraw by default; this turns it on so the composite is drawn.
    setWillNotDraw(false);
    this.playerController = controller;
    this.model = model;
    init();
  }

  private void init() {
    cursorWidth = getResources().getDimensionPixelSize(R.dimen.player_line_width);
    cursorRect = new RectF();
    cursorPaint = new Paint();
    slashProgress = 0f;
    slashPaint = new Paint();
    slashPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    // Decoded once per process. On OutOfMemoryError an app restart broadcast is sent locally and
    // the mask stays null.
    if (sSlashMask == null) {
      try {
        sSlashMask = BitmapFactory.decodeResource(getResources(), R.drawable.mask_image);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        Intent intent = new Intent("com.milador.musicplayalong.action.RESTART_APP");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
      }
    }
    sheetBackground = model.getSheetBackground();
    replayAView = new SheetReplayAView(getContext());
    replayAView.setId(ID_REPLAY_A);
    // Top-left pivot so any scaling or rotation of the mark keeps its top-left corner fixed.
    replayAView.setPivotX(0);
    replayAView.setPivotY(0);
    // Width comes from the model; the height is replaced with the beat's height when the mark is
    // shown.
    replayAView.setLayoutParams(new LayoutParams(model.getReplayLineWidth(), LayoutParams.WRAP_CONTENT));
    replayAView.setVisibility(GONE);
    addView(replayAView);
    replayBView = new SheetReplayBView(getContext());
    replayBView.setId(ID_REPLAY_B);
    replayBView.setPivotX(0);
    replayBView.setPivotY(0);
    replayBView.setLayoutParams(new LayoutParams(model.getReplayLineWidth(), LayoutParams.WRAP_CONTENT));
    replayBView.setVisibility(GONE);
    addView(replayBView);

    loadingView = new ImageView(getContext());
    loadingView.setId(ID_LOADING);
    loadingView.setImageResource(R.drawable.img_default_loading);
    // Square loading image a third of the smaller screen side; for example, 1080 by 1920 gives
    // 360.
    int size = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / 3;
    loadingView.setLayoutParams(new LayoutParams(size, size));
    addView(loadingView);

    gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
    // Double-tap events need this listener; without it onDoubleTap would not fire and single taps
    // would not wait for confirmation.
    gestureDetector.setOnDoubleTapListener(gestureListener);
    noteController = NoteController.instance(getContext());
    modeController = ModeController.instance();
    tutorManager = TutorManager.instance();
    tutorMarkDrawingRect = new RectF();
    tutorErrorMarkPaint = new Paint();
    tutorErrorMarkPaint.setAntiAlias(true);
    tutorErrorMarkPaint.setTextSize(getResources().getDimension(R.dimen.player_error_mark_size));
    tutorErrorMarkPaint.setColor(ContextCompat.getColor(getContext(), R.color.e1));
    errorMarkBound = new Rect();
    // Measures the "x" glyph once so mark offsets need no per-frame text measuring.
    tutorErrorMarkPaint.getTextBounds("x", 0, 1, errorMarkBound);
    updateCursorVisibility();
  }

  @Override
  public void setTurnPage(float turnPage) {
    // A camera distance of ten widths keeps the 3D rotation's perspective mild; it is reapplied
    // only when the width changes.
    if (getCameraDistance() != 10 * getWidth()) {
      setCameraDistance(10 * getWidth());
    }
    // Positive angles hinge the page on its right edge, negative ones on its left edge.
    if (turnPage > 0 && getPivotX() != getWidth()) {
      setPivotX(getWidth());
    }
    if (turnPage < 0 && getPivotX() != 0) {
      setPivotX(0);
    }
    if (getPivotY() != getHeight() / 2) {
      setPivotY(getHeight() / 2);
    }
    setRotationY(turnPage);
  }

  @Override
  public float getTurnPage() {
    return getRotationY();
  }

  @Override
  public void setSlidePage(float slidePage) {
    // Units where 90 equals one full view width; for example, 45 moves the page right by half its
    // width.
    setTranslationX(getWidth() * slidePage / 90f);
  }

  @Override
  public float getSlidePage() {
    // Inverse of setSlidePage, converting the translation back into the same 90-per-width units.
    return getTranslationX() * 90 / getWidth();
  }

  @Override
  public void setSlashPage(float slashPage) {
    // progress runs from 0 to 1; repeating the current value or having no mask leaves the
    // composite as is.
    if (slashProgress == slashPage || sSlashMask == null) {
      return;
    }
    // Update view path if we need to restore previous view state.
    if (slashPage < slashProgress) {
      // Erasing is cumulative, so moving backward must first rebuild a clean composite. This runs
      // before the assignment below because updateDrawingBitmap resets slashProgress to 0.
      updateDrawingBitmap(getWidth(), getHeight());
    }
    slashProgress = slashPage;
    // Get current progress and y offset of slash animation.
    int top = -(int) ((1 - slashProgress) * drawingBitmap.getHeight());
    drawingCanvas.drawBitmap(sSlashMask, null, new Rect(0, top, drawingBitmap.getWidth(), drawingBitmap.getHeight() * 2 + top), slashPaint);
    invalidate();
  }

  @Override
  public float getSlashPage() {
    return slashProgress;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Each listener is registered and its state then refreshed at once, so the page is current
    // without waiting for the next change event.
    playerController.addUpdateListener(playerUpdateListener);
    updateReplayMarks();
    updatePlayingBeat(playerController.getProductIndex(), playerController.getPlayingBeat());
    updatePvPlayer();
    noteController.addUpdateListener(noteListener);
    updateNoteStatus();
    modeController.addUpdateListener(modeListener);
    updateCursorVisibility();
    model.addUpdateListener(modelListener);
    updateCursorVisibility();
    tutorManager.addUpdateListener(tutorUpdateListener);
    updateTutorMark();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    playerController.removeUpdateListener(playerUpdateListener);
    noteController.removeUpdateListener(noteListener);
    // Save current note if possible.
    if (noteController.isEnabled() && note != null && !note.isEmpty()) {
      note.save();
    }
    modeController.removeUpdateListener(modeListener);
    model.removeUpdateListener(modelListener);
    tutorManager.removeUpdateListener(tutorUpdateListener);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // In drawing mode or under touch lock, events are consumed but never reach the gesture
    // detector. Returning true keeps the rest of each gesture coming to this view.
    if (noteController.isEnabled() || modeController.isTouchLock()) {
      return true;
    }
    gestureDetector.onTouchEvent(event);
    return true;
  }

  /**
   * Handle long touch event.
   *
   * @param event The event a touch long pressed.
   */
  private boolean onLongTouch(MotionEvent event) {
    // Map event to image coordinate.
    float[] touchPoint = new float[2];
    touchPoint[0] = event.getX();
    touchPoint[1] = event.getY();
    // Without a matrix, before the first layout with a bitmap, raw view coordinates are tested
    // against the beat rects.
    if (invertedMatrix != null) {
      invertedMatrix.mapPoints(touchPoint);
    }
    // Find out beats that contains the point.
    final List<Beat> touchedBeatList = new ArrayList<>();
    // Unlike onTouch, every beat whose rect holds the point is collected, not just the first.
    if (data.beatList != null) {
      for (Beat beat : data.beatList) {
        if (beat.getTouchRect().contains(touchPoint[0], touchPoint[1])) {
          touchedBeatList.add(beat);
        }
      }
    }
    if (touchedBeatList.size() > 0) {
      if (touchedBeatList.size() == 1) {
        return onBeatTouched(touchedBeatList.get(0));
      } else {
        // Several matches show a popup anchored to a transparent 1x1 view placed at the touch
        // point; the dismiss listener removes the anchor.
        final View anchorView = new View(getContext());
        anchorView.setLayoutParams(new LayoutParams(1, 1));
        anchorView.setBackgroundColor(Color.TRANSPARENT);
        addView(anchorView);
        anchorView.setX(event.getX());
        anchorView.setY(event.getY());

        PopupMenu menu = new PopupMenu(getContext(), anchorView);
        for (Beat beat : touchedBeatList) {
          int order = touchedBeatList.indexOf(beat);
          // The item id is the beat's sn and the item order its list index; the click handler
          // indexes back by order, so the order must match the list position. Labels count from 1.
          menu.getMenu().add(Menu.NONE, beat.getSn(), order, getContext().getString(R.string.player_replay_option, order + 1));
        }
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
          @Override
          public void onDismiss(PopupMenu menu) {
            removeView(anchorView);
          }
        });
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          @Instrumented
          public boolean onMenuItemClick(MenuItem item) {
            // The agent calls record the click and its result around the real handler.
            VdsAgent.onMenuItemClick(this, item);
            boolean handled = onBeatTouched(touchedBeatList.get(item.getOrder()));
            VdsAgent.handleClickResult(new Boolean(handled));
            return handled;
          }
        });
        if (!(menu instanceof PopupMenu)) {
          menu.show();
        } else {
          VdsAgent.showPopupMenu((PopupMenu) menu);
        }
        return true;
      }
    }
    // False only when no beat lies under the point.
    return false;
  }

  /**
   * Called while the sheet image had touched.
   *
   * @param event Touch event.
   * @return True if the event had consumed. False otherwise.
   */
  private boolean onTouch(MotionEvent event) {
    // Map event into image coordinate.
    float[] touchPoint = {event.getX(), event.getY()};
    // Checks in order: switch to this page's product, then a pv player button, then a beat, and
    // otherwise toggle play and pause.
    if (invertedMatrix != null) {
      invertedMatrix.mapPoints(touchPoint);
    }
    // Handle the touch if we have other sheet data playing.
    if (playerController.getProductIndex() != data.index) {
      // When playing, playback is paused first and the playing state is passed on to the switch.
      boolean auto = playerController.isPlaying();
      if (auto) {
        playerController.pause();
      }
      playerController.setProductIndex(data.index, auto);
      return true;
    }
    if (data.pvPlayerList != null) {
      for (PvPlayer player : data.pvPlayerList) {
        // A tap on a player button pauses any playback, or otherwise starts that player by id.
        if (player.contains(data.pageIndex, touchPoint[0], touchPoint[1])) {
          if (playerController.isPlaying()) {
            playerController.pause();
          } else {
            playerController.play(player.getId());
          }
          return true;
        }
      }
    }
    if (data.beatList != null) {
      for (Beat beat : data.beatList) {
        if (beat.getTouchRect().contains(touchPoint[0], touchPoint[1])) {
          return onBeatTouched(beat);
        }
      }
    }
    if (playerController.isPlaying()) {
      playerController.pause();
    } else {
      playerController.play();
    }
    return true;
  }

  private boolean onBeatTouched(Beat beat) {
    // Tries to set a replay mark first; if the controller does not take it, playback seeks to the
    // beat instead. Either way the touch counts as handled.
    if (playerController.setReplayByBeat(beat)) {
      return true;
    }
    playerController.seekToByBeat(beat);
    return true;
  }

  /**
   * Transform rect in image coordinate into view coordinate.
   *
   * @param rect The rect object before transform.
   * @return Rect object after transform.
   */
  RectF mapRect(RectF rect) {
    // Before layout builds the matrix, an empty rect is returned.
    RectF result = new RectF();
    if (matrix != null) {
      matrix.mapRect(result, rect);
    }
    return result;
  }

  private void updatePvPlayer() {
    // Needs the page data, the sheet bitmap and the matrix; if any is missing, every player view
    // is removed.
    if (data != null && data.pvPlayerList != null && sheetBitmap != null && matrix != null) {
      for (PvPlayer player : data.pvPlayerList) {
        final View view;
        // One view per player id, laid out at the player's mapped rect only when first created.
        if (pvPlayerViewList.get(player.getId()) == null) {
          view = new View(getContext());
          pvPlayerViewList.put(player.getId(), view);
          addView(view);
          RectF bound = new RectF();
          matrix.mapRect(bound, player.getTouchRect());
          view.layout((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);
        } else {
          view = pvPlayerViewList.get(player.getId());
        }
        if (playerController.isPlaying()) {
          // State 3 is passed for the player now playing and 0 for all others, including every
          // player while stopped.
          if (player.getId() == playerController.getPlayingId()) {
            view.setBackground(player.getButtonDrawable(getContext(), 3));
          } else {
            view.setBackground(player.getButtonDrawable(getContext(), 0));
          }
        } else {
          view.setBackground(player.getButtonDrawable(getContext(), 0));
        }
      }
    } else {
      for (int i = 0; i < pvPlayerViewList.size(); i++) {
        removeView(pvPlayerViewList.valueAt(i));
      }
      pvPlayerViewList.clear();
    }
  }

  private void updateNoteStatus() {
    if (data != null && sheetBitmap != null) {
      if (note == null) {
        // The 768 by 1024 size matches the source rect of matrix, so the note bitmap drawn through
        // matrix lines up with the sheet.
        note = new SheetNoteV2(data.filePath, 768, 1024);
        invalidate();
      }
    }
  }

  private void updateReplayStartMark() {
    // Callers set replayABeat only when matrix exists, so the mapping here has a matrix.
    if (replayABeat != null) {
      RectF rect = new RectF();
      matrix.mapRect(rect, replayABeat.getTouchRect());
      // The mark ends half a cursor width left of the beat. For example, left 200, mark width 12
      // and cursorWidth 4 give x = 186.
      float x = rect.left - replayAView.getLayoutParams().width - cursorWidth / 2;
      float y = rect.top;
      float height = rect.height();
      replayAView.setTranslationX(x);
      replayAView.setTranslationY(y);
      ViewGroup.LayoutParams params = replayAView.getLayoutParams();
      // The mark takes the mapped beat's height so it spans the staff line.
      params.height = (int) height;
      replayAView.setLayoutParams(params);
      replayAView.setVisibility(VISIBLE);
    } else {
      replayAView.setVisibility(GONE);
    }
  }

  private void updateReplayStopMark() {
    if (replayBBeat != null) {
      RectF rect = new RectF();
      matrix.mapRect(rect, replayBBeat.getTouchRect());
      // The B mark starts half a cursor width past the beat's right edge.
      float x = rect.right + cursorWidth / 2;
      float y = rect.top;
      float height = rect.height();
      replayBView.setTranslationX(x);
      replayBView.setTranslationY(y);
      ViewGroup.LayoutParams params = replayBView.getLayoutParams();
      params.height = (int) height;
      replayBView.setLayoutParams(params);
      replayBView.setVisibility(VISIBLE);
    } else {
      replayBView.setVisibility(GONE);
    }
  }

  /**
   * Check and update replay marks if needed.
   */
  private void updateReplayMarks() {
    // Marks stay null unless this page belongs to the playing product and the controller's beat is
    // on this page.
    Beat newReplayABeat = null;
    Beat newReplayBBeat = null;
    if (matrix != null && data != null && data.index == playerController.getProductIndex()) {
      newReplayABeat = playerController.getReplayABeat();
      newReplayBBeat = playerController.getReplayBBeat();
      if (newReplayABeat != null && newReplayABeat.getPage() != data.pageIndex) {
        newReplayABeat = null;
      }
      if (newReplayBBeat != null && newReplayBBeat.getPage() != data.pageIndex) {
        newReplayBBeat = null;
      }
    }

    // Compared by reference, so a mark is repositioned only when its beat object changes.
    if (replayABeat != newReplayABeat) {
      replayABeat = newReplayABeat;
      updateReplayStartMark();
    }
    if (replayBBeat != newReplayBBeat) {
      replayBBeat = newReplayBBeat;
      updateReplayStopMark();
    }
  }

  private void updatePlayingBeat(int productIndex, Beat beat) {
    Beat playBeat = null;
    // The beat must fall between this page's first and last beats by Beat.compare. The page's own
    // instance is then found with Beat.equal.
    if (data != null && data.index == productIndex && data.beatList != null && beat != null) {
      Beat firstBeat = data.beatList.get(0);
      Beat lastBeat = data.beatList.get(data.beatList.size() - 1);
      if (Beat.compare(beat, firstBeat) >= 0 && Beat.compare(beat, lastBeat) <= 0) {
        for (Beat curBeat : data.beatList) {
          if (Beat.equal(curBeat, beat)) {
            playBeat = curBeat;
            break;
          }
        }
      }
    }
    // playingBeat ends up null when the beat is not on this page, which hides the cursor.
    if (!Beat.equal(playingBeat, playBeat)) {
      playingBeat = playBeat;
    }
    // Always refreshed, so a repeated beat update restarts the cursor animation.
    updateCursorView();
  }

  private void updateCursorView() {
    if (cursorAnimator != null) {
      cursorAnimator.cancel();
      cursorAnimator = null;
    }
    if (matrix != null && data != null && playingBeat != null) {
      RectF rect = new RectF();
      matrix.mapRect(rect, playingBeat.getTouchRect());
      // While playing, the cursor slides its left edge from the beat's left to its right; when
      // paused, it rests at the beat's left edge.
      if (playerController.isPlaying()) {
        cursorRect.set(rect.left, rect.top, rect.left + cursorWidth, rect.bottom);
        // Beat duration scaled by tempo; for example, 1000 ms at tempo 1.25 gives 800 ms. The
        // audio device delay is added only to a positive duration, and a zero duration jumps at
        // once.
        long duration = (long) (playingBeat.getDuration() / playerController.getTempo());
        cursorAnimator = ValueAnimator.ofFloat(rect.left, rect.right);
        cursorAnimator.setDuration(duration > 0 ? playerController.getAudioDeviceDelay() + duration : 0);
        cursorAnimator.setInterpolator(new LinearInterpolator());
        cursorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            float x = (float) animation.getAnimatedValue();
            // offsetTo keeps the cursor's width and height while moving its left edge.
            cursorRect.offsetTo(x, cursorRect.top);
            invalidate();
          }
        });
        cursorAnimator.start();
      } else {
        cursorRect.set(rect.left, rect.top, rect.left + cursorWidth, rect.bottom);
        invalidate();
      }
    } else {
      cursorRect.setEmpty();
      invalidate();
    }
  }

  private void updateTutorMark() {
    // Marks need beats and the matrix, so nothing is recomputed before the first layout.
    if (tutorManager == null || data == null || data.beatList == null || matrix == null) {
      return;
    }
    List<PointF> newErrorMark = new ArrayList<>();
    for (MidiNote note : tutorManager.getEvaluationList()) {
      // Only notes the player failed to hit get marks.
      if (!note.isHit()) {
        // Add error mark for not hit notes
        List<PointF> added = findErrorMark(note);
        if (added != null) {
          newErrorMark.addAll(added);
        }
      }
    }
    // Replaced as a new list rather than edited, so onDraw never sees a half-built list.
    errorMarkList = newErrorMark;
    postInvalidate();
  }

  private List<PointF> findErrorMark(MidiNote note) {
    // The cache is cleared only by bindData, so positions computed under one matrix are reused
    // after a resize.
    List<PointF> errorMark = errorMarkCache.get(note);
    if (errorMark != null) {
      return errorMark;
    }
    errorMark = new ArrayList<>();
    for (Beat beat : data.beatList) {
      long startTime = Math.max(beat.getTime(), note.getStartTimeMillis());
      long stopTime = Math.min(beat.getEndTime(), note.getStopTimeMillis());
      long duration = stopTime > startTime ? stopTime - startTime : 0;
      // Overlap must reach half the shorter of beat and note. For example, beat 1000–1500 and note
      // 1200–1400 overlap by 200, which is at least 100, so the beat is used.
      if (duration == 0 || duration < Math.min(beat.getDuration(), note.getDurationMillis()) / 2) {
        continue;
      }
      matrix.mapRect(tutorMarkDrawingRect, beat.getTouchRect());
      // A note starting before the beat gets offset 0. For example, with width 100, offset 200 and
      // longest duration 500, the mark sits 40 px in.
      long errorOffset = Math.max(note.getStartTimeMillis() - beat.getTime(), 0);
      long maxDuration = Math.max(beat.getDuration(), note.getDurationMillis());
      float errorOffsetProgress = tutorMarkDrawingRect.width() * errorOffset / maxDuration;
      // The left hand puts the mark two text heights below the beat, the right hand one height
      // above, and both hands both. Any other code adds nothing.
      switch (note.getHand()) {
        case MidiNote.ID_HAND_LEFT:
          errorMark.add(new PointF(
              tutorMarkDrawingRect.left + errorOffsetProgress,
              tutorMarkDrawingRect.bottom + errorMarkBound.height() * 2));
          break;
        case MidiNote.ID_HAND_RIGHT:
          errorMark.add(new PointF(
              tutorMarkDrawingRect.left + errorOffsetProgress,
              tutorMarkDrawingRect.top - errorMarkBound.height()));
          break;
        case MidiNote.ID_HAND_ALL:
          errorMark.add(new PointF(
              tutorMarkDrawingRect.left + errorOffsetProgress,
              tutorMarkDrawingRect.bottom + errorMarkBound.height() * 2));
          errorMark.add(new PointF(
              tutorMarkDrawingRect.left + errorOffsetProgress,
              tutorMarkDrawingRect.top - errorMarkBound.height()));
          break;
      }
      // Only the first qualifying beat receives marks.
      break;
    }

    // Empty results are not cached and return null, so the search repeats on the next update.
    if (errorMark.size() > 0) {
      errorMarkCache.put(note, errorMark);
      return errorMark;
    }
    return null;
  }

  private void updateCursorVisibility() {
    if (modeController.isCursorVisible()) {
      int color = model.getCursorColor();
      // Cursor alpha is half the configured alpha; for example, 255 becomes 128 after rounding
      // 127.5.
      int alpha = (int) Math.round(Color.alpha(color) * 0.5);
      int red = Color.red(color);
      int green = Color.green(color);
      int blue = Color.blue(color);
      cursorPaint.setColor(Color.argb(alpha, red, green, blue));
    } else {
      // A hidden cursor is still tracked and drawn, only in a transparent colour.
      cursorPaint.setColor(Color.TRANSPARENT);
    }
  }

  /**
   * Change bind sheet data to this view.
   */
  void bindData(SheetData data) {
    // Binding different data clears the bitmap, note, marks and slash state. Binding the same data
    // only retries a missing bitmap load.
    if (this.data != data) {
      this.data = data;
      sheetBitmap = null;
      note = null;
      invalidate();
      loadingView.setVisibility(VISIBLE);
      errorMarkList.clear();
      errorMarkCache.clear();
      slashProgress = 0;
    }
    if (sheetBitmap == null) {
      model.getSheetBitmap(this.data.filePath, new DataReadyListener<String, Bitmap>() {
        @Override
        public void onReady(String s, Bitmap bitmap) {
          // The load is asynchronous; the result is kept only if it still belongs to the currently
          // bound file path.
          if (SheetViewV2.this.data.filePath != null && SheetViewV2.this.data.filePath.equals(s)) {
            sheetBitmap = bitmap;
            post(new Runnable() {
              @Override
              public void run() {
                // Layout runs onMeasure and onLayout with the new bitmap, which builds the
                // matrices and the composite.
                requestLayout();
                loadingView.setVisibility(GONE);
              }
            });
          }
        }
      });
    }
    // These refreshes run before the bitmap arrives; the ones needing matrix run again from
    // updateMatrix.
    updateReplayMarks();
    updatePlayingBeat(playerController.getProductIndex(), playerController.getPlayingBeat());
    updatePvPlayer();
  }

  private void updateMatrix(int width, int height) {
    // A zero size or no bitmap clears every matrix, which disables touch mapping, marks and the
    // cursor.
    if (width == 0 || height == 0 || sheetBitmap == null) {
      matrixWidth = 0;
      matrixHeight = 0;
      matrix = null;
      invertedMatrix = null;
      bitmapDrawingMatrix = null;
      return;
    }
    if (matrix != null && width == matrixWidth && height == matrixHeight) {
      return;
    }
    matrix = new Matrix();
    // Fits the 768 by 1024 image space centred. For example, a 1536 by 1024 view gives scale 1
    // with a 384 px left offset.
    matrix.setRectToRect(new RectF(0, 0, 768, 1024), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
    invertedMatrix = new Matrix();
    matrix.invert(invertedMatrix);
    matrixWidth = width;
    matrixHeight = height;

    // The sheet bitmap is mapped from its own pixel size, while beats and notes use the fixed
    // image space.
    bitmapDrawingMatrix = new Matrix();
    bitmapDrawingMatrix.setRectToRect(new RectF(0, 0, sheetBitmap.getWidth(), sheetBitmap.getHeight()),
        new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
    // Update matrix related data structure.
    updateCursorView();
    updateReplayMarks();
    updateNoteStatus();
    updatePvPlayer();
    updateTutorMark();
  }

  private void updateDrawingBitmap(final int width, int height) {
    if (width == 0 || height == 0) {
      drawingBitmap = null;
      return;
    }
    // Reused while the size is unchanged; on OutOfMemoryError a restart broadcast is sent and the
    // method returns early.
    if (drawingBitmap == null || drawingBitmap.getWidth() != width || drawingBitmap.getHeight() != height) {
      try {
        drawingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        Intent intent = new Intent("com.milador.musicplayalong.action.RESTART_APP");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return;
      }
    }
    if (drawingBitmap != null) {
      drawingCanvas = new Canvas(drawingBitmap);
    }
    // Draw sheet background.
    if (drawingCanvas != null && sheetBackground != null) {
      // The background is stretched to the full view, not aspect-fitted like the sheet.
      drawingCanvas.drawBitmap(sheetBackground, null, new Rect(0, 0, width, height), null);
    }

    if (matrix != null && bitmapDrawingMatrix != null) {
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      if (sheetBitmap != null && drawingCanvas != null) {
        drawingCanvas.drawBitmap(sheetBitmap, bitmapDrawingMatrix, paint);
      }

      if (note != null && !note.isEmpty() && drawingCanvas != null) {
        drawingCanvas.drawBitmap(note.getBitmap(), matrix, paint);
      }
      // The freshly drawn composite carries no slash, so the progress starts over.
      slashProgress = 0;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Children are measured first so the loading view's size is known before the bitmap arrives.
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    int width = 0, height = 0;
    if (sheetBitmap != null) {
      int bitmapWidth = sheetBitmap.getWidth();
      int bitmapHeight = sheetBitmap.getHeight();
      int w = MeasureSpec.getSize(widthMeasureSpec);
      int h = MeasureSpec.getSize(heightMeasureSpec);
      float scaleWidth = w / (float) bitmapWidth;
      float scaleHeight = h / (float) bitmapHeight;
      // Fits the bitmap's aspect ratio into the spec sizes, ignoring spec modes. For example, 1536
      // by 2048 in 1000 by 1000 gives scale 0.488 and a 750 by 1000 view.
      float scale = Math.min(scaleWidth, scaleHeight);
      width = (int) (bitmapWidth * scale);
      height = (int) (bitmapHeight * scale);
    } else {
      View loadingView = findViewById(ID_LOADING);
      if (loadingView != null) {
        width = loadingView.getMeasuredWidth();
        height = loadingView.getMeasuredHeight();
      }
    }

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    final int COUNT = getChildCount();
    for (int i = 0; i < COUNT; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      switch (child.getId()) {
        case ID_REPLAY_A:
          // Replay marks sit at the origin and are moved with translations.
          child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
          break;
        case ID_REPLAY_B:
          child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
          break;
        case ID_LOADING:
          int width = child.getMeasuredWidth();
          int height = child.getMeasuredHeight();
          // The loading image is centred in this view's bounds.
          int left = (r - l - width) / 2;
          int top = (b - t - height) / 2;
          child.layout(left, top, width + left, top + height);
          break;
      }
    }
    int width = r - l;
    int height = b - t;
    // The matrix must come first, because the composite uses matrix and bitmapDrawingMatrix.
    updateMatrix(width, height);
    updateDrawingBitmap(width, height);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The composite comes first, then the cursor and marks on top.
    if (drawingBitmap != null) {
      canvas.drawBitmap(drawingBitmap, 0, 0, null);
    }
    // Draw cursor
    if (!cursorRect.isEmpty()) {
      canvas.drawRect(cursorRect, cursorPaint);
    }

    // Draw tutor marks
    if (errorMarkList != null && errorMarkList.size() > 0 && slashProgress == 0) {
      for (PointF point : errorMarkList) {
        canvas.drawText("x", point.x, point.y, tutorErrorMarkPaint);
      }
    }
  }

  private void debugDraw(Canvas canvas) {
    // Outlines every beat's touch rect in view coordinates and labels each with its sn.
    if (data == null || data.beatList == null || matrix == null) {
      return;
    }
    Paint paint = new Paint();
    // 0xff0000 has zero alpha; the setAlpha call that follows makes it half-transparent red.
    paint.setColor(0xff0000);
    paint.setAlpha(128);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.f);
    Paint fill = new Paint(paint);
    fill.setStyle(Paint.Style.FILL);
    RectF map = new RectF();
    for (Beat beat : data.beatList) {
      matrix.mapRect(map, beat.getTouchRect());
      canvas.drawRect(map, paint);
      canvas.drawText(String.valueOf(beat.getSn()), map.left, map.top - 1, fill);
    }
  }
}
