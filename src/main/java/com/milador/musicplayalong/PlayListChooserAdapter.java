/*
 * Binds playlists from a PlayListDataProvider into the rows of a chooser list. getContentView
 * inflates each row with its right-hand navigation icon removed. getNewViewHolder attaches the
 * fragment's click listener to the row item. onBindViewHolder fills in the title and song-count
 * text and stores the PlayList as the item's tag. The fragment's listener reads that tag to learn
 * which playlist was tapped, so binding must set it before any click can be handled.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlayListChooserAdapter extends ListChooserAdapter {
    private static final String TAG = "ProductListChooserAdapter";

    public static class PlayListChooserAdapterVH extends MyViewHolder {
        public TextView mTitle;
        public TextView mDescription;
        public TextView mNavRightIcon;
        public View mItem;

        public PlayListChooserAdapterVH(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.title);
            mDescription = (TextView) v.findViewById(R.id.description);
            mNavRightIcon = (TextView) v.findViewById(R.id.nav_right_icon);
            mItem = v.findViewById(R.id.play_list_edit_item);
        }
    }

    /**
     * Source of the rows; its highlight() marks the current search query inside titles.
     */
    private PlayListDataProvider mProvider;
    private View.OnClickListener mClickListener;

    /**
     * Format string that receives the song count; mDescriptionNoSong replaces it when a playlist
     * holds no songs.
     */
    private String mDescriptionFormat;
    private String mDescriptionNoSong;

    public PlayListChooserAdapter(Context context, PlayListDataProvider dataProvider, View.OnClickListener clickListener) {
        mProvider = dataProvider;
        mClickListener = clickListener;
        mDescriptionFormat = context.getString(R.string.play_list_item_description);
        mDescriptionNoSong = context.getString(R.string.play_list_no_item_description);
    }

    @Override
    protected View getContentView(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_list_edit_item_view, parent, false);
        View nav = v.findViewById(R.id.nav_right_icon);
        // GONE rather than INVISIBLE, so the hidden icon takes up no room in the row.
        nav.setVisibility(View.GONE);
        return v;
    }

    @Override
    protected MyViewHolder getNewViewHolder(ViewGroup parent, int viewType) {
        final PlayListChooserAdapterVH vh = new PlayListChooserAdapterVH(parent);
        vh.mItem.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    protected AbstractDataProvider getProvider() {
        return mProvider;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // The position indexes the provider's current list, which may be filtered, so the item
        // matches what the row displays.
        final PlayList item = (PlayList) mProvider.getItem(position);
        final PlayListChooserAdapterVH myHolder = (PlayListChooserAdapterVH) holder;

        myHolder.mTitle.setText(mProvider.highlight(item.getTitle()));
        // Example: a playlist with 3 songs gets the format string filled with 3, while one with 0
        // songs shows the no-song text instead.
        if (item.getDataCount() == 0) {
            myHolder.mDescription.setText(mDescriptionNoSong);
        }
        else {
            myHolder.mDescription.setText(String.format(mDescriptionFormat, item.getDataCount()));
        }

        // The tag lets the shared click listener find this row's PlayList; binding a recycled view
        // overwrites the previous tag.
        myHolder.mItem.setTag(item);
    }
}
