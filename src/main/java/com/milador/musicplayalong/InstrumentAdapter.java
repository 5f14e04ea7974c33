/*
 * Supplies a RecyclerView with one tile per MemberIns entry, each showing a web-loaded image and a
 * name. Every tile shares the single click listener passed to the constructor. The holder keeps
 * the bound instrument's ID and name so that listener can read them back from the RecyclerView's
 * view holder for the clicked view.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

public class InstrumentAdapter extends RecyclerView.Adapter<InstrumentAdapter.ViewHolder> {
    private MemberIns[] mInsArray;
    private int mDrawableWidth;
    private int mPadding;
    private Context mContext;
    private View.OnClickListener mClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Filled in onBindViewHolder; click handlers read these to know which instrument the
         * tapped tile shows.
         */
        public String instrumentId;
        public String instrumentName;
        public WebImageView mImage;
        public TextView mName;

        public ViewHolder(View v) {
            super(v);
            mImage = (WebImageView) v.findViewById(R.id.image);
            mName = (TextView)v.findViewById(R.id.name);
        }
    }

    public InstrumentAdapter(MemberIns[] list, Context context, View.OnClickListener clickListener) {
        mInsArray = list;
        mContext = context;
        mClickListener = clickListener;
    }

    @Override
    public InstrumentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.instrument_select_item, parent, false);
        // Replaces the inflated layout params with WRAP_CONTENT on both axes.
        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same listener goes on every created item view; it receives the item view, not a
        // position.
        v.setOnClickListener(mClickListener);
        return new InstrumentAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mImage.setImageURL(mInsArray[position].getImage());
        holder.mName.setText(mInsArray[position].getName());
        // The ID is also stored as the name view's tag.
        holder.mName.setTag(mInsArray[position].getID());
        holder.instrumentId = mInsArray[position].getID();
        holder.instrumentName = mInsArray[position].getName();
    }

    @Override
    public int getItemCount() {
        // The adapter keeps the caller's array reference, so the count is that array's current
        // length.
        return mInsArray.length;
    }
}
