/*
 * Binds a list of store items to square cells, one per position, and reuses holders as the
 * RecyclerView scrolls. Every cell shares the click listener given to the constructor. Each bind
 * stores the current item in the cell's holder, so the item of a clicked view is found through
 * that view's holder.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the publishers or genres of the store page in a horizontal RecyclerView, as square cells
 * of image and name. The one click listener gets the cell; its ViewHolder carries the item.
 */
public class ShowStoreItemListAdapter extends RecyclerView.Adapter<ShowStoreItemListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public WebImageView mImage;
        public TextView mName;
        /**
         * Replaced on every bind, so it always names the item the cell shows now.
         */
        public ShowStoreItem mShowStoreItem;

        public ViewHolder(View v) {
            super(v);
            mImage = (WebImageView) v.findViewById(R.id.cover_image);
            mName = (TextView) v.findViewById(R.id.title);
        }
    }

    private List<ShowStoreItem> mList;
    private Context mContext;
    private View.OnClickListener mClickListener;

    public ShowStoreItemListAdapter(List<ShowStoreItem> list, Context context, View.OnClickListener clickListener) {
        mList = list;
        mContext = context;
        mClickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_store_item, parent, false);
        // The RecyclerView's layout height is used for both sides, so it must be a fixed size in
        // pixels; each cell is as wide as the list is tall.
        int size = parent.getLayoutParams().height;
        v.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // Set once for each created view; recycled views keep it.
        v.setOnClickListener(mClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ShowStoreItem item = mList.get(position);
        holder.mImage.setImageURL(item.getImage());
        holder.mName.setText(item.getName());
        holder.mShowStoreItem = item;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
