/*
 * Keeps one shared registry of parent and child fragment listeners and broadcasts title events to
 * them. init() creates the singleton, fragments register through getManager(), and doNotify()
 * passes a title and Bundle first to every parent listener and then to child listeners until one
 * returns true. An event that no child consumes is stored and replayed to each listener added
 * later, so a fragment created after the event still receives it. destroy() empties both lists and
 * drops the instance, and getManager() returns null until init() runs again.
 */
package com.milador.musicplayalong.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

public class FragmentEventsManager {

    public static class EventData
    {
        public String parentTag;
        public String childTag;
        public Bundle extraData;
    }
    public interface ParentFragmentListener {

        public boolean onTabChange(String tabTitle); //return true, dont need call extra fragment listeners.
    }

    public interface ChildFragmentListener {

        public boolean onFragmentEvent(String fragmentTitle, Bundle extraData); //return true, dont need call more fragment listeners.
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from building two managers.
     */
    public static final void init() {
        if (_instance == null) {
            synchronized (FragmentEventsManager.class) {
                if (_instance == null)
                    _instance = new FragmentEventsManager();
            }
        }
    }

    /**
     * Returns null before init() and after destroy(), so callers must handle a missing manager.
     */
    public static final FragmentEventsManager getManager(){
        return _instance;
    }

    /**
     * Each list is cleared under its own lock, so a doNotify() already looping on another thread
     * finishes before the list empties. The static synchronized method also shares the class lock
     * with init()'s inner block.
     */
    public static final synchronized  void destroy() {
        if (_instance != null) {
            synchronized (_instance.parentListeners) {
                _instance.parentListeners.clear();
            }

            synchronized (_instance.childListeners) {
                _instance.childListeners.clear();
            }

            _instance = null;
        }
    }



    public void addParentFragmentListener(ParentFragmentListener listener) {

        if (listener == null) return;

        synchronized (parentListeners) {

            // A listener already present is skipped, so adding it twice never makes it fire twice.
            // New keys grow from the last key, which keeps notify order equal to insertion order.
            // Example: with keys 0,1,2 the next key is 3; after removing 1, size is 2 and keyAt(1)
            // is 2, so the next key is still 3.
            if (parentListeners.indexOfValue(listener) < 0) {
                int size = parentListeners.size();
                parentListeners.put(size == 0 ? 0 : parentListeners.keyAt(size - 1) + 1, listener);
            }
        }
        // Replays the last unconsumed title to the new parent outside the lock. The return value
        // is ignored here, so the stored event stays.
        if (!TextUtils.isEmpty(lastNotifiedChildTitle)) {
            listener.onTabChange(lastNotifiedChildTitle);
        }
    }

    public void removeParentFragmentListener(ParentFragmentListener listener) {

        if (listener == null) return;

        synchronized (parentListeners) {

            // indexOfValue matches by reference, so only the same object that was added is
            // removed; an unknown listener is ignored.
            int index = parentListeners.indexOfValue(listener);
             if (index >= 0) {
                 parentListeners.removeAt(index);
             }
        }
    }


    public void addChildFragmentListener(ChildFragmentListener listener) {

        if (listener == null) return;

        synchronized (childListeners) {

            if (childListeners.indexOfValue(listener) < 0) {
                int size = childListeners.size();
                childListeners.put(size == 0 ? 0 : childListeners.keyAt(size - 1) + 1, listener);
            }
        }

        // A new child gets the stored event at once, and a true return clears the title so later
        // listeners don't get it again. lastNotifiedData stays set until the next doNotify().
        if (!TextUtils.isEmpty(lastNotifiedChildTitle)){
            if (listener.onFragmentEvent(lastNotifiedChildTitle, lastNotifiedData)) {
                lastNotifiedChildTitle = null;
            }
        }
    }

    public void removeChildFragmentListener(ChildFragmentListener listener) {

        if (listener == null) return;

        synchronized (childListeners) {

            int index = childListeners.indexOfValue(listener);
            if (index >= 0) {
                childListeners.removeAt(index);
            }

        }
    }

    /**
     * Parents are told first, each under the parent lock. A true from a parent ends only the
     * parent loop and never skips the child pass.
     */
    public void doNotify(String childTitle, Bundle extraData) {

        boolean childConsumed = false;
        synchronized (parentListeners) {

            int len = parentListeners.size();

            ParentFragmentListener l = null;
            for (int i = 0; i < len; i++) {
                l = parentListeners.valueAt(i);
                if (l == null) continue;

                if (l.onTabChange(childTitle))
                    break;
            }
        }

        synchronized (childListeners) {
            int len = childListeners.size();

            ChildFragmentListener l = null;
            for (int i = 0; i < len; i++) {
                l = childListeners.valueAt(i);
                if (l == null) continue;

                // The first child to return true ends the loop, so listeners added earlier get the
                // first chance.
                if (l.onFragmentEvent(childTitle, extraData)) {
                    childConsumed = true;
                    break;
                }
            }

            // keep the event for listeners added later when none consumed it
            if (!childConsumed) {
                lastNotifiedChildTitle = childTitle;
                lastNotifiedData = extraData;
            } else {
                // A consumed event clears both fields so no later listener receives it.
                lastNotifiedChildTitle = null;
                lastNotifiedData = null;
            }
        }
    }

    private FragmentEventsManager() {
        parentListeners = new SparseArray<ParentFragmentListener>();
        childListeners = new SparseArray<ChildFragmentListener>();
    }

    private SparseArray<ParentFragmentListener> parentListeners = null;

    private SparseArray<ChildFragmentListener> childListeners = null;

    private static FragmentEventsManager _instance = null;

    /**
     * An empty or null title means there is nothing to replay, as tested with TextUtils.isEmpty.
     */
    private String lastNotifiedChildTitle = null;
    private Bundle lastNotifiedData = null;
}
