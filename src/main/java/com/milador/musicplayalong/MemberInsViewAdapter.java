/*
 * Supplies views for an array of MemberIns, each a centered TextView showing the item's name with
 * its image as a top compound drawable. getView records which image URL each view is currently
 * bound to in mViewUrls, then starts a DownloadTask that fetches that image off the UI thread.
 * onPostExecute applies the image only if the view still maps to the same URL, so a recycled view
 * doesn't show an image from an earlier row. Until a download lands, a transparent square
 * placeholder keeps the text in the same place.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.WeakHashMap;

public class MemberInsViewAdapter extends BaseAdapter {
    private Context mContext;
    private MemberIns[] mInsArray;
    private int mPadding;
    private int mDrawableWidth;
    /**
     * Keyed by view, so an entry goes away once its view is garbage collected; each key holds the
     * URL of that view's latest binding.
     */
    private final WeakHashMap<View, String> mViewUrls = new WeakHashMap<View, String>();
    
    public MemberInsViewAdapter(Context context) {
        mContext = context;
        // Both sizes are fixed at construction from the display density; the cast truncates any
        // fraction of a pixel.
        mPadding = (int)convertDpToPixel(8, context); 
        mDrawableWidth = (int) convertDpToPixel(90, context); 
    }
    
    public void setInsArray(MemberIns[] insArray) {
        mInsArray = insArray;
    }
    
    @Override
    public int getCount() {
        return mInsArray == null ? 0 : mInsArray.length;
    }

    @Override
    public Object getItem(int position) {
        // Position must be in range; there is no bounds check beyond the null array case.
        return mInsArray == null ? null : mInsArray[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline, e.g. 90 dp at 320 dpi gives 90 * 2 = 180
        // px.
        return dp * (metrics.densityDpi / 160f);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View view;
        TextView text;

        // A recycled view is assumed to be a TextView built by this branch, since it is cast
        // without a check.
        if (convertView == null) {
            text = new TextView(mContext);
            text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            text.setBackgroundResource(R.drawable.social_login_button_bg);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, mPadding, 0, mPadding);
            // A transparent drawable with explicit bounds reserves the image square before any
            // download finishes.
            ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
            drawable.setBounds(0, 0, mDrawableWidth, mDrawableWidth);
            text.setCompoundDrawables(null, drawable, null, null);
            view = text;

        } else {
            view = convertView;
            text = (TextView)view;                
        }
        
        // Must be written before the task starts: an older task still running for this same
        // recycled view then finds a different URL here and drops its result.
        mViewUrls.put(text, mInsArray[position].getImage());
        // A new download starts on every bind, including rebinding a view to the URL it already
        // shows.
        new DownloadTask(mInsArray[position].getImage(), text).execute();
        text.setText(mInsArray[position].getName());
        // The item ID is stored as the view tag so a click handler can read it from the view.
        text.setTag(mInsArray[position].getID());

        return view;
    }

    
    private class DownloadTask extends AsyncTask<Void, Void, Drawable> {

        private final String mUrl;
        private final View mView;
        
        public DownloadTask(String url, View view) {
            mUrl = url;
            mView = view;
        }
        
        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable drawable = null;

            try {
                // The content of the URL is cast to InputStream and decoded; a malformed URL or
                // failed read leaves drawable null.
                drawable = Drawable.createFromStream(((InputStream) new URL(mUrl).getContent()), "src");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return drawable;
        }
        
        @Override
        protected void onPostExecute(Drawable result) {
            // A null result leaves the earlier drawable in place. setCompoundDrawables needs
            // explicit bounds, so they are set here. A view now bound to another image is left alone.
            if (result != null && mUrl != null && mUrl.equals(mViewUrls.get(mView))) {
                TextView text = (TextView)mView;
                result.setBounds(0, 0, mDrawableWidth, mDrawableWidth);
                text.setCompoundDrawables(null, result, null, null);
            }
        }
    }
}
