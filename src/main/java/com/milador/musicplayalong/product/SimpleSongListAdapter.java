/*
 * Lists song products in a RecyclerView, where each row shows a title, a VIP tag and a
 * trial-listen toggle, and row clicks are reported to an OnItemClickListener. Tapping a toggle
 * rewrites playStatusMap and refreshes all rows. The bind of the flagged row then builds a new
 * trialPlayer through ProductCardUtils and starts it once prepared. An error or completion clears
 * every flag and refreshes again, which puts the listen icon back. ClosePlayerIfExist lets the
 * host stop playback and reset the rows.
 */
package com.milador.musicplayalong.product;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.SimpleMediaPlayerListener;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the trial-play button per song. At most one row's flag in playStatusMap is true, and that
 * row owns the shared trialPlayer.
 */
public class SimpleSongListAdapter extends RecyclerView.Adapter<SimpleSongListAdapter.MyViewHolder> {

    private Context mContext;
    private List<ProductV3> packageSongList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;
    /**
     * Keyed by row position; the constructor and addData keep one entry per index, so get in
     * onBindViewHolder can unbox without meeting null.
     */
    private HashMap<Integer, Boolean> playStatusMap;
    /**
     * One player shared by all rows; releasePlayer is the only place that stops it and sets it
     * back to null.
     */
    private MediaPlayer trialPlayer;

    public SimpleSongListAdapter(List<ProductV3> packageSongList, Context context) {
        this.packageSongList = packageSongList;
        this.mContext = context;
        playStatusMap = new HashMap<>();
        for (int i = 0; i < packageSongList.size(); i++) {
            playStatusMap.put(i, false);
        }
    }

    public void addData(List<ProductV3> packageSongList) {
        this.packageSongList = packageSongList;
        // Starts at the current map size, so existing flags, including that of a playing row, are
        // kept and only new indexes get false: with 10 entries and a 25-song list, indexes 10 to
        // 24 are added.
        for (int i = playStatusMap.size(); i < this.packageSongList.size(); i++) {
            playStatusMap.put(i, false);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_simple_product_list_view, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final ProductV3 product = packageSongList.get(position);
        holder.itemVip.setVisibility(product.isVIPProduct() ? View.VISIBLE : View.GONE);
        if(!AppUtils.isTablet(mContext)){
            // On phones the title is capped at 9 ems when the VIP tag is shown and 12 otherwise;
            // tablets skip this cap.
            holder.itemProductName.setMaxEms(product.isVIPProduct() ? 9 : 12);
        }
        holder.itemProductName.setText(product.getTitle());

        holder.itemTrail.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The old flag is read before all flags are cleared, so tapping the playing row
                // turns it off and tapping any other row moves playback there.
                boolean playStatus = playStatusMap.get(position);
                for (int i = 0; i < playStatusMap.size(); i++) {
                    playStatusMap.put(i, false);
                }
                playStatusMap.put(position, !playStatus);
                // The full refresh makes every visible row rebind, and the rebind is where the
                // player is actually started or stopped.
                notifyDataSetChanged();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Called without a null check, so setOnItemClickListener must run before any row
                // can be clicked.
                mOnItemClickListener.onClick(product);
            }
        });

        if (playStatusMap.get(position)) {
            // Any bind of the flagged row, including one caused by scrolling it back into view,
            // releases the current player and builds a new one for the trial URL.
            releasePlayer();
            holder.itemTrail.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_stop), null, null, null);
            trialPlayer = ProductCardUtils.obtainTrialMusicPlayer(product.getTrialMP3Url(), new SimpleMediaPlayerListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    for (int i = 0; i < playStatusMap.size(); i++) {
                        playStatusMap.put(i, false);
                    }
                    SimpleSongListAdapter.this.notifyDataSetChanged();
                    // Returning true reports the error as handled once flags are cleared and the
                    // rows are set to show the listen icon again.
                    return true;
                }

                @Override
                public void onPrepared(MediaPlayer player) {
                    super.onPrepared(player);
                    // Starts the field rather than the callback argument, so it relies on
                    // trialPlayer still holding the player assigned above.
                    trialPlayer.start();
                }

                @Override
                public void onCompletion(MediaPlayer player) {
                    super.onCompletion(player);
                    for (int i = 0; i < playStatusMap.size(); i++) {
                        playStatusMap.put(i, false);
                    }
                    SimpleSongListAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            // When a row without the flag is bound while audio is playing, the current player is
            // released unless another row still holds the flag.
            if (trialPlayer != null && trialPlayer.isPlaying() && !playStatusMap.containsValue(true)) {
                releasePlayer();
            }
            holder.itemTrail.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_listen), null, null, null);
        }


    }

    /**
     * Stop and release may throw in some player states. The exception is only printed, and trialPlayer
     * is then not nulled.
     */
    private void releasePlayer() {
        if (trialPlayer != null) {
            try {
                trialPlayer.stop();
                trialPlayer.release();
                trialPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return packageSongList.size();
    }

    public void ClosePlayerIfExist(){
        // Flags are cleared before releasing so the refresh below rebinds every row with the
        // listen icon and no row restarts playback.
        for (int i = 0; i < playStatusMap.size(); i++) {
            playStatusMap.put(i, false);
        }
        releasePlayer();
        this.notifyDataSetChanged();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView itemProductName;
        TextView itemTrail;
        TextView itemVip;

        public MyViewHolder(View view) {
            super(view);
            itemProductName = (TextView) view.findViewById(R.id.item_product_name);
            itemTrail = (TextView) view.findViewById(R.id.item_product_trail);
            itemVip = (TextView) view.findViewById(R.id.item_product_vip_tag);
        }
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onClick(ProductV3 product);
    }
}
