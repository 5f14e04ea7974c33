/*
 * Supplies rows for a menu built from the bookshelf_items string array. Each row shows one name,
 * drawn in the main_c1 colour at the selected position and in white otherwise. All rows share one
 * click listener and are tagged with their position, so the listener reads the tag to tell which
 * row was tapped. The POSITION constants name the first two array entries.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyDownloadListViewAdapter extends BaseAdapter {
    public static final int POSITION_MY_DOWNLOAD = 0;
    public static final int POSITION_HISTORY = 1;

    private String[] mArray;
    private Context mContext;
    private LayoutInflater mInflater;
    private View.OnClickListener mListener;
    /**
     * The highlighted row, fixed when the adapter is constructed.
     */
    private int mSelectedPosition;

    public MyDownloadListViewAdapter(Context c, int selectedPos, View.OnClickListener listener) {
        mContext  = c;
        mArray = mContext.getResources().getStringArray(R.array.bookshelf_items);
        mInflater = LayoutInflater.from(c);
        mListener = listener;
        mSelectedPosition = selectedPos;
    }

    public String getItemByPosition(int pos) {
        return mArray[pos];
    }

    @Override
    public int getCount() {
        return (mArray == null) ? 0 : mArray.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns no item; callers read names through getItemByPosition instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout itemView = null;

        // New rows get the title bar height and the shared click listener once, and recycled rows
        // keep both.
        if (convertView == null) {
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mContext.getResources().getDimensionPixelSize(R.dimen.title_bar_height));
            itemView = (RelativeLayout) mInflater.inflate(R.layout.music_store_item, null);
            itemView.setLayoutParams(params);
            itemView.setOnClickListener(mListener);
        } else {
            itemView = (RelativeLayout) convertView;
        }

        TextView nameView = (TextView) itemView.findViewById(R.id.store_name);
        nameView.setText(mArray[position]);

        if (position == mSelectedPosition) {
            nameView.setTextColor(mContext.getResources().getColor(R.color.main_c1));
        } else {
            nameView.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }

        // The tag is reset on every bind because a recycled row may now stand for a different
        // position.
        itemView.setTag(position);
        return itemView;
    }
}
