/*
 * Holds three player mode flags in one lazily created shared instance and tells registered
 * listeners which flag changed, by item id. Listeners run synchronously on the setter's thread,
 * inside the lock on the listener list.
 */
package com.milador.musicplayalong.player;

import java.util.ArrayList;
import java.util.List;

class ModeController {

    /**
     * The item ids are consecutive: 0, 1 and 2.
     */
    static final int ID_ITEM_CURSOR_VISIBILITY = 0;
    static final int ID_ITEM_TOUCH_LOCK = ID_ITEM_CURSOR_VISIBILITY + 1;
    static final int ID_ITEM_EXAM_MODE = ID_ITEM_TOUCH_LOCK + 1;

    private static ModeController INSTANCE;
    private final List<UpdateListener> updateListenerList;
    private boolean cursorVisible;
    private boolean touchLock;
    private boolean examMode;

    private ModeController() {
        updateListenerList = new ArrayList<>();
        cursorVisible = true;
        touchLock = false;
        examMode = false;
    }

    public static ModeController instance() {
        if (INSTANCE == null) {
            INSTANCE = new ModeController();
        }
        return (INSTANCE);
    }

    boolean isCursorVisible() {
        return cursorVisible;
    }

    boolean isTouchLock() {
        return touchLock;
    }

    boolean isExamMode() {
        return examMode;
    }

    /**
     * The cursor and touch-lock setters notify even when the value is unchanged; only setExamMode
     * skips no-op updates.
     */
    void setCursorVisible(boolean visible) {
        cursorVisible = visible;
        notifyItemUpdate(ID_ITEM_CURSOR_VISIBILITY);
    }

    void setTouchLock(boolean lock) {
        touchLock = lock;
        notifyItemUpdate(ID_ITEM_TOUCH_LOCK);
    }

    void setExamMode(boolean exam) {
        if (examMode == exam) {
            return;
        }
        examMode = exam;
        notifyItemUpdate(ID_ITEM_EXAM_MODE);
    }

    void addUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            // indexOf uses equals, so a listener equal to one already registered is not added
            // twice.
            if (updateListenerList.indexOf(listener) == -1) {
                updateListenerList.add(listener);
            }
        }
    }

    void removeUpdateListener(UpdateListener listener) {
        synchronized (updateListenerList) {
            updateListenerList.remove(listener);
        }
    }

    private void notifyItemUpdate(int itemId) {
        synchronized (updateListenerList) {
            // A listener that adds or removes listeners inside onItemUpdate changes the list
            // mid-iteration, which the ArrayList iterator rejects with
            // ConcurrentModificationException.
            for (UpdateListener l : updateListenerList) {
                l.onItemUpdate(itemId);
            }
        }
    }

    /**
     * This is not an interface: subclasses override onItemUpdate, whose default does nothing.
     */
    static class UpdateListener {
        void onItemUpdate(int itemId) {
        }
    }
}
