/*
 * Base adapter for a checkable RecyclerView list whose data comes from an AbstractDataProvider
 * that the subclass supplies. Each row is a shared list_edit_item_view frame. The subclass
 * inflates its own content into content_area and builds the holder. This class shows the row's
 * checkbox, attaches the common click listener, and binds the checked state and tag from the
 * provider item at that position. Item IDs, view types and the count all come from the provider.
 */
package com.milador.musicplayalong;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public abstract class ListChooserAdapter extends RecyclerView.Adapter<ListChooserAdapter.MyViewHolder> {
    private static final String TAG = "ListChooserAdapter";

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CheckBox mCheckBox;

        public MyViewHolder(View v) {
            super(v);
            mCheckBox = (CheckBox) v.findViewById(R.id.edit_item_checkbox);
        }
    }

    /**
     * Read when rows are created, so holders created before a later setClickListener keep the
     * earlier listener.
     */
    private View.OnClickListener mClickListener;

    public void setClickListener(View.OnClickListener clickListener) {
        mClickListener = clickListener;
    }

    protected abstract AbstractDataProvider getProvider();

    protected abstract View getContentView(ViewGroup parent, int viewType);

    /**
     * Receives the whole row frame, not the content view, so a holder built on it through
     * MyViewHolder finds the row's checkbox.
     */
    protected abstract MyViewHolder getNewViewHolder(ViewGroup v, int viewType);

    protected Typeface mFontAwesome;

    @Override
    public ListChooserAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.list_edit_item_view, parent, false);

        ViewGroup contentArea = (ViewGroup) v.findViewById(R.id.content_area);
        // getContentView gets content_area as its parent for layout params, and its result is
        // added here, so it must not already have a parent or addView throws
        // IllegalStateException.
        View contentView = getContentView(contentArea, viewType);
        contentArea.addView(contentView);

        MyViewHolder vh = getNewViewHolder(v, viewType);

        vh.mCheckBox.setVisibility(View.VISIBLE);
        vh.mCheckBox.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        AbstractDataProvider.Data item = getProvider().getItem(position);

        holder.mCheckBox.setChecked(item.isSelected());
        // The checkbox tag holds the provider item, so the click listener can get the toggled item
        // from the clicked view.
        holder.mCheckBox.setTag(item);
    }

    @Override
    public long getItemId(int position) {
        // Returns the provider item's ID; RecyclerView treats it as a stable ID only if
        // hasStableIds is enabled.
        return getProvider().getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The provider item's own view type is what is passed to getContentView and
        // getNewViewHolder when a row is created.
        return getProvider().getItem(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return getProvider().getCount();
    }
}
