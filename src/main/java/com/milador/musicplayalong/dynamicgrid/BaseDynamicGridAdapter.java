/*
 * A BaseAdapter that a DynamicGridView can reorder. It copies the given items into its own list,
 * gives each item an id tied to the object rather than its position, and moves items in place with
 * sublist rotations before notifying the grid. Subclasses supply the item views.
 */
package com.milador.musicplayalong.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An adapter whose items a DynamicGridView can reorder: it keeps its own copy of the list, and
 * moving an item shifts the items between its old and new place.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
    private final Context mContext;
    /**
     * A private copy of the caller's list, so reordering never touches the list passed in.
     * getItems returns this live copy, not a snapshot.
     */
    private final List<Object> mItems = new ArrayList<Object>();
    private final int mColumnCount;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        if (items != null) {
            // A null list gives an empty adapter.
            mItems.addAll(items);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public List<Object> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * An item keeps its id while it moves, so the grid can follow it.
     */
    @Override
    public long getItemId(int position) {
        // The id comes from the object's identity hash, not its position, so it stays the same
        // after a move.
        return System.identityHashCode(mItems.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    @Override
    public boolean canReorder(int position) {
        // Any position inside the list may move. Subclasses can override this to pin cells.
        return position >= 0 && position < mItems.size();
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Out-of-range or equal positions return without a change or a notification.
        if (originalPosition < 0 || newPosition < 0 || originalPosition >= mItems.size()
                || newPosition >= mItems.size() || originalPosition == newPosition) {
            return;
        }
        if (originalPosition < newPosition) {
            // Moving forward rotates the span left by one. Moving 1 to 3 in [A,B,C,D,E] turns
            // [B,C,D] into [C,D,B], giving [A,C,D,B,E].
            Collections.rotate(mItems.subList(originalPosition, newPosition + 1), -1);
        } else {
            // Moving back rotates the span right by one. Moving 3 to 1 in [A,B,C,D,E] turns
            // [B,C,D] into [D,B,C], giving [A,D,B,C,E].
            Collections.rotate(mItems.subList(newPosition, originalPosition + 1), 1);
        }
        // Redraws the grid after the move. The stable ids keep the moved item's id unchanged.
        notifyDataSetChanged();
    }
}
