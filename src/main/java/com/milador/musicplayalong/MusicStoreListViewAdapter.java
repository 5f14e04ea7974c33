/*
 * Lists one row per MusicStoreItem showing the store name. The row whose store ID equals the
 * current StoreIndex's ID is drawn in the accent colour and all others in white. Every row shares
 * the caller's click listener and carries its MusicStoreItem as the view tag, so the listener can
 * get the chosen store from the clicked view.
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

import com.milador.musicplayalong.api.StoreIndex;

public class MusicStoreListViewAdapter extends BaseAdapter {

    private MusicStoreItem[] mArray;
    private LayoutInflater mInflater;
    private Context mContext;
    private StoreIndex mStoreIndex;
    private View.OnClickListener mListener;
    
    public MusicStoreListViewAdapter(Context context, StoreIndex storeIndex, 
            MusicStoreItem[] array, View.OnClickListener listener) {
        mContext = context;
        mStoreIndex = storeIndex;
        mArray = array;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }
    
    @Override
    public int getCount() {
        return (mArray == null ? 0 : mArray.length);
    }

    @Override
    public Object getItem(int position) {
        // No item is exposed here; callers get each store from the row's tag.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout layout;
        
        if (convertView == null) {
            // Inflated without a parent, so the list row params are set next by hand, with height
            // title_bar_height.
            layout = (RelativeLayout)mInflater.inflate(R.layout.music_store_item, null);
            
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mContext.getResources().getDimensionPixelSize(R.dimen.title_bar_height));
            layout.setLayoutParams(params);
            
            // Set only when a row is created; recycled rows keep the listener they already have.
            layout.setOnClickListener(mListener);

        } else {
            layout = (RelativeLayout)convertView;
        }

        TextView text = (TextView)layout.findViewById(R.id.store_name);
        text.setText(mArray[position].getStoreName());
        
        // Both branches set a colour because a recycled row still carries the colour of the row it
        // last showed.
        if (mStoreIndex.getStoreID().equals(mArray[position].getStoreID())) {
            text.setTextColor(mContext.getResources().getColor(R.color.main_c1));
            
        } else {
            text.setTextColor(mContext.getResources().getColor(android.R.color.white));
        }

        layout.setTag(mArray[position]);
        
        return layout;
    }
}
