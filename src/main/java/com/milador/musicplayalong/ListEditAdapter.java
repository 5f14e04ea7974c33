/*
 * A RecyclerView adapter for lists whose rows can be dragged to reorder and, in edit mode,
 * selected with a checkbox. Subclasses supply the data provider, each row's inner content view and
 * the view holder. Each row wraps the subclass's content view in a shared frame that holds a
 * reorder icon and a checkbox. The provider is the single source of items, ids, view types and
 * ordering, and drag moves are written to it as they happen.
 */
package com.milador.musicplayalong;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public abstract class ListEditAdapter
        extends RecyclerView.Adapter<ListEditAdapter.MyViewHolder>
        implements DraggableItemAdapter<ListEditAdapter.MyViewHolder> {

    private static final String TAG = "ListEditAdapter";

    protected Typeface mFontAwesome;
    private boolean mEditMode;
    private View.OnClickListener mClickListener;

    protected abstract View getContentView(ViewGroup parent, int viewType);
    protected abstract MyViewHolder getNewViewHolder(ViewGroup v, int viewType);
    protected abstract AbstractDataProvider getProvider();

    /**
     * Expects the row frame inflated in onCreateViewHolder, which contains both the reorder icon
     * and the checkbox it looks up.
     */
    public static class MyViewHolder extends AbstractDraggableItemViewHolder {
        public View mReorderIcon;
        public CheckBox mCheckBox;

        public MyViewHolder(View v) {
            super(v);
            mReorderIcon = v.findViewById(R.id.reorder_icon);
            mCheckBox = (CheckBox)v.findViewById(R.id.edit_item_checkbox);
        }
    }

    // Constructor
    public ListEditAdapter() {
        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * notifyDataSetChanged rebinds every row, so each checkbox's visibility follows the new mode.
     */
    public void setEditMode(boolean enable) {
        mEditMode = enable;
        if(mEditMode) {
            // Clear selections upon entering edit mode
            AbstractDataProvider provider = getProvider();
            for(int i = 0; i < provider.getCount(); i++) {
                AbstractDataProvider.Data data = provider.getItem(i);
                data.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The icon font is loaded from assets once, on the first row created, and then reused for
        // later rows.
        if(mFontAwesome == null) {
            mFontAwesome = Typeface.createFromAsset(parent.getContext().getAssets(), "fontawesome-webfont.ttf");
        }

        final ViewGroup vMain = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_edit_item_view, parent, false);
        TextView reorderIcon = (TextView)vMain.findViewById(R.id.reorder_icon);
        reorderIcon.setTypeface(mFontAwesome);

        ViewGroup contentArea = (ViewGroup)vMain.findViewById(R.id.content_area);
        // The view type from getItemViewType lets a subclass inflate different content for
        // different items inside the same frame.
        View contentView = getContentView(contentArea, viewType);
        contentArea.addView(contentView);
        MyViewHolder vh = getNewViewHolder(vMain, viewType);
        // Only the checkbox gets the click listener, so the listener must already be set before
        // the first rows are created.
        vh.mCheckBox.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AbstractDataProvider.Data item = getProvider().getItem(position);
        holder.mCheckBox.setChecked(item.isSelected());
        // Tagging the checkbox with its item lets the click listener find which item was toggled
        // without knowing the row position.
        holder.mCheckBox.setTag(item);
        holder.mCheckBox.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
        // Any row may be dragged, from any touch point.
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // A move onto the same position changes nothing, so neither the provider nor the view is
        // touched.
        if (fromPosition == toPosition) {
            return;
        }

        // The provider is reordered before the view is notified, so the rebound rows read the new
        // order.
        getProvider().moveItem(fromPosition, toPosition);

        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // The provider already moved the item in onMoveItem.
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the provider, so every item's id must be unique and stay the same
        // while it moves.
        return getProvider().getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return getProvider().getItem(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return getProvider().getCount();
    }
}
