/*
 * A GridView that lets the user drag one item at a time. startEditMode records the held position.
 * While it is valid, onTouchEvent asks the adapter to move the item to the cell under the finger
 * and follows it there. On release it clears the drag and calls the drop listener. Edit mode and
 * the wobble last until stopEditMode.
 */
package com.milador.musicplayalong.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be dragged to a new place. startEditMode picks up the item at a
 * position; while the finger moves, the item is moved to the cell under it (the adapter shifts
 * the others), and lifting the finger drops it and tells the drop listener. In edit mode the
 * items may wobble.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop();
    }

    private boolean mEditMode;
    private boolean mWobbleInEditMode = true;
    /**
     * INVALID_POSITION means nothing is held. onTouchEvent then passes every event to the normal
     * grid handling.
     */
    private int mDraggedPosition = INVALID_POSITION;
    private OnDropListener mDropListener;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener listener) {
        mDropListener = listener;
    }

    public void setWobbleInEditMode(boolean wobble) {
        mWobbleInEditMode = wobble;
    }

    private DynamicGridAdapterInterface getDynamicAdapter() {
        ListAdapter adapter = getAdapter();
        // Null when no adapter is set or the adapter cannot reorder, which turns dragging off.
        return adapter instanceof DynamicGridAdapterInterface ? (DynamicGridAdapterInterface) adapter : null;
    }

    /**
     * Enters edit mode and picks up the item at position for dragging.
     */
    public void startEditMode(int position) {
        mEditMode = true;
        DynamicGridAdapterInterface adapter = getDynamicAdapter();
        // If the position cannot move, the view is still in edit mode but holds nothing, so
        // touches reach GridView as usual.
        mDraggedPosition = adapter != null && adapter.canReorder(position) ? position : INVALID_POSITION;
        // Stops parent views, such as a scroll container, from taking the gesture while an item is
        // held.
        requestDisallowInterceptTouchEvent(true);
        if (mWobbleInEditMode) {
            // Only the children laid out right now wobble. Views created later during edit mode
            // stay still.
            startWobble();
        }
    }

    public void stopEditMode() {
        mEditMode = false;
        mDraggedPosition = INVALID_POSITION;
        requestDisallowInterceptTouchEvent(false);
        for (int i = 0; i < getChildCount(); i++) {
            // Clears every child's animation, which stops the wobble whether or not it was on.
            getChildAt(i).clearAnimation();
        }
    }

    private void startWobble() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child swings between -2 and +2 degrees about its centre. It reverses every 120
            // ms and repeats until stopEditMode clears it.
            RotateAnimation wobble = new RotateAnimation(-2f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            wobble.setDuration(120);
            wobble.setRepeatMode(Animation.REVERSE);
            wobble.setRepeatCount(Animation.INFINITE);
            child.startAnimation(wobble);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEditMode || mDraggedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // pointToPosition gives the position of the cell under the finger, or
                // INVALID_POSITION over a gap.
                int target = pointToPosition((int) event.getX(), (int) event.getY());
                DynamicGridAdapterInterface adapter = getDynamicAdapter();
                if (adapter != null && target != INVALID_POSITION && target != mDraggedPosition
                        && adapter.canReorder(target)) {
                    // The item jumps straight to the target cell, for example from 2 to 5 in one
                    // step. mDraggedPosition then follows it, so the next move starts from 5.
                    adapter.reorderItems(mDraggedPosition, target);
                    mDraggedPosition = target;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drop ends the drag but leaves edit mode and the wobble on. stopEditMode has to
                // be called to end them.
                mDraggedPosition = INVALID_POSITION;
                if (mDropListener != null) {
                    mDropListener.onActionDrop();
                }
                return true;
            default:
                // Other actions, such as ACTION_DOWN, are consumed, so the grid neither scrolls
                // nor clicks while an item is held.
                return true;
        }
    }
}
