/*
 * Spinner adapter over a fixed MusicStoreItem array. The closed spinner shows the store name from
 * an inflated layout next to a down icon drawn with an icon font loaded from assets. Drop-down
 * rows are plain centered TextViews at least as wide as the screen. getPositionByID and
 * getStoreIDByPosition convert between store IDs and positions.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MusicStoreSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private static final String TAG = "MusicStoreSpinnerAdapt";
    
    private Context mContext;
    private MusicStoreItem[] mMusicStoreArray;
    private int mDisplayWidth;
    private LayoutInflater mInflater;
    private Typeface mAwesomeFont;
    
    public MusicStoreSpinnerAdapter(Context context, MusicStoreItem[] musicStoreArray) {
        mContext = context;
        mMusicStoreArray = musicStoreArray;
        
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Read once in the constructor, so a later change in screen width isn't picked up.
        mDisplayWidth = metrics.widthPixels;
        
        mInflater = LayoutInflater.from(context);

        // Loaded once per adapter and applied to the down icon on every getView.
        mAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    public int getPositionByID(String ID) {
        // An unmatched ID returns 0, the same as a match at the first slot, e.g. IDs A, B, C give
        // 1 for "B" and 0 for "Z". With duplicate IDs the first match wins.
        int position = 0;
        
        for (int i = 0; i < mMusicStoreArray.length; i++) {
            if (mMusicStoreArray[i].getStoreID().equals(ID)) {
                position = i;
                break;
            }
        }
        
        return position;
    }
    
    public String getStoreIDByPosition(int position) {
        return mMusicStoreArray[position].getStoreID();
    }

    @Override
    public int getCount() {
        // Reads the array length directly, so the constructor's array must be non-null.
        return mMusicStoreArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mMusicStoreArray[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        if (convertView == null) {
            view = mInflater.inflate(R.layout.music_store_spinner_item, null);
            
        } else {
            view = convertView;
        }
        
        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(mMusicStoreArray[position].getStoreName());
        
        text = (TextView)view.findViewById(R.id.down_icon);
        // The font is set on every bind, so recycled views get it too.
        text.setTypeface(mAwesomeFont);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView text;

        if (convertView == null) {
            text = new TextView(mContext);
            text.setGravity(Gravity.CENTER);
            // Padding is 20 raw pixels, not scaled for density.
            text.setPadding(0, 20, 0, 20);
            // Uses the screen width captured at construction so each drop-down row spans the full
            // screen.
            text.setMinimumWidth(mDisplayWidth);
            view = text;

        } else {
            view = convertView;
            text = (TextView)view;                
        }

        text.setText(mMusicStoreArray[position].getStoreName());

        return view;
    }

}
