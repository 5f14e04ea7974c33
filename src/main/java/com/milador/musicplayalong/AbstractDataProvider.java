/*
 * Defines the contract for an indexed list of items that callers can read by position, reorder,
 * remove from, undo the last removal of, and select all at once. Each item keeps its own pinned
 * and selected flags. Subclasses supply the id and may override the text, view type and
 * section-header defaults.
 */
package com.milador.musicplayalong;

public abstract class AbstractDataProvider {

    public static abstract class Data {

        private boolean mPinned;
        private boolean mSelected;
        // unique id
        public abstract long getId();

        public String getText() {
            return null;
        }

        public int getViewType() {
            return 0;
        }

        public boolean isSectionHeader() { return false; }

        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        public boolean isPinned() {
            return mPinned;
        }

        public void setSelected(boolean selected) { mSelected = selected; }

        public boolean isSelected() { return mSelected; }
    }

    public abstract int getCount();

    public abstract Data getItem(int index);

    public abstract int undoLastRemoval();

    public abstract int getSelectedCount();

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void removeItem(int position);

    public abstract void selectAll(boolean selected);

    /**
     * Returns false unless a subclass overrides it, so by default no filtering is reported.
     */
    public boolean filter(String text) { return false; }

}
