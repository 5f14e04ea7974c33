/*
 * Binds a list of Media items to MediaView cells in a RecyclerView. Cells are built in code rather
 * than inflated, and each gets the same height from a dimension resource. setDataList swaps in a
 * new list and redraws every row. The click handler only reports clicks to the GrowingIO agent.
 */
package com.milador.musicplayalong.product;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Media;
import com.milador.musicplayalong.common.widget.MediaView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.MyViewHolder> implements View.OnClickListener {

    private List<Media> data = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy. It must not be null, since getItemCount calls
     * size on it.
     */
    public void setDataList(List<Media> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public MediaListAdapter() {
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MediaView v = new MediaView(parent.getContext());
        v.getLayoutParams().height = parent.getResources().getDimensionPixelSize(R.dimen.list_layout_channel_media_height);
        return new MyViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        MediaView itemView = (MediaView) holder.itemView;
        itemView.setMedia(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * The type argument is accepted but not kept.
         */
        public MyViewHolder(View itemView, int type) {
            super(itemView);
        }

    }
}
