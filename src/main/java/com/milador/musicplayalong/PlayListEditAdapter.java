/*
 * Binds playlists from a PlayListDataProvider into the rows of the playlist editing list. Rows use
 * the chooser's layout, but the right-hand icon is drawn in an icon font. Title, description and
 * icon each carry the PlayList as their tag and share one click listener, so a tap on any of them
 * reaches the fragment together with its playlist. In edit mode the icon is hidden but keeps its
 * space.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlayListEditAdapter extends ListEditAdapter {
    private static final String TAG = "PlayListEditAdapter";

    public static class PlayListEditAdapterVH extends MyViewHolder {
        public TextView mTitle;
        public TextView mDescription;
        public TextView mNavRight;

        public PlayListEditAdapterVH(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.title);
            mDescription = (TextView) v.findViewById(R.id.description);
            mNavRight = (TextView) v.findViewById(R.id.nav_right_icon);
        }
    }

    private PlayListDataProvider mProvider;
    private View.OnClickListener mClickListener;

    private String mDescriptionFormat;
    private String mDescriptionNoSong;

    public PlayListEditAdapter(Context context, PlayListDataProvider dataProvider, View.OnClickListener clickListener) {
        mProvider = dataProvider;
        mClickListener = clickListener;
        mDescriptionFormat = context.getString(R.string.play_list_item_description);
        mDescriptionNoSong = context.getString(R.string.play_list_no_item_description);
    }

    /**
     * Switches to another provider and rebinds every row.
     */
    public void setData(AbstractDataProvider data) {
        mProvider = (PlayListDataProvider) data;
        notifyDataSetChanged();
    }

    @Override
    protected View getContentView(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_list_edit_item_view, parent, false);
        // The typeface is loaded from assets only once and then reused for every later row.
        if (mFontAwesome == null) {
            mFontAwesome = Typeface.createFromAsset(parent.getContext().getAssets(), "fontawesome-webfont.ttf");
        }
        TextView nav = (TextView) v.findViewById(R.id.nav_right_icon);
        nav.setTypeface(mFontAwesome);
        return v;
    }

    @Override
    protected MyViewHolder getNewViewHolder(ViewGroup parent, int viewType) {
        PlayListEditAdapterVH vh = new PlayListEditAdapterVH(parent);
        // All three views share one listener, which tells rows apart by the tag set during
        // binding.
        vh.mTitle.setOnClickListener(mClickListener);
        vh.mDescription.setOnClickListener(mClickListener);
        vh.mNavRight.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    protected AbstractDataProvider getProvider() {
        return mProvider;
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final PlayList item = (PlayList) mProvider.getItem(position);
        final PlayListEditAdapterVH myHolder = (PlayListEditAdapterVH) holder;

        myHolder.mTitle.setText(mProvider.highlight(item.getTitle()));
        myHolder.mTitle.setTag(item);
        if (item.getDataCount() == 0) {
            myHolder.mDescription.setText(mDescriptionNoSong);
        }
        else {
            // Example: 3 songs fills the format string with 3; 0 songs shows the no-song text.
            myHolder.mDescription.setText(String.format(mDescriptionFormat, item.getDataCount()));
        }
        myHolder.mDescription.setTag(item);
        // INVISIBLE rather than GONE keeps the row's layout unchanged when edit mode is switched.
        myHolder.mNavRight.setVisibility(isEditMode() ? View.INVISIBLE : View.VISIBLE);
        // Each of the three clickable views gets the same PlayList, so the listener finds it
        // whichever part was tapped.
        myHolder.mNavRight.setTag(item);
    }
}
