/*
 * Feeds a GridView of store categories. A cell is inflated only when no recycled view is offered,
 * and its image, name and tag are rebound on every call. The click handler is set once per cell
 * and sits behind the double-tap guard; at tap time it reads the tagged item and hands the store
 * listener a search for it, together with the store index's instrument mapping.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.milador.musicplayalong.api.StoreIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The category grid of the store page: square cells of image and name. A tap searches the store
 * for that category with the store's instrument mapping.
 */
public class ShowStoreViewAdapter extends BaseAdapter {
    private Context mContext;
    private List<ShowStoreItem> mList;
    private StoreIndex mStoreIndex;
    private StoreFragment.OnActionListener mListener;

    public ShowStoreViewAdapter(Context context, List<ShowStoreItem> list, StoreIndex storeIndex,
            StoreFragment.OnActionListener listener) {
        mContext = context;
        mList = list;
        mStoreIndex = storeIndex;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.show_store_item, parent, false);
            // The parent is cast to GridView, so the adapter works only there; each cell takes the
            // column width for both sides.
            int size = ((GridView) parent).getColumnWidth();
            v.setLayoutParams(new AbsListView.LayoutParams(size, size));
            v.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read from the tag at tap time rather than captured, because a
                    // recycled cell shows a different position than the one it was created for.
                    ShowStoreItem item = (ShowStoreItem) view.getTag();
                    if (mListener != null && item != null) {
                        Map<String, String> map = new HashMap<String, String>();
                        // The search map carries the category ID under "Category" and the store's
                        // instrument mapping under "Solo".
                        map.put("Category", item.getID());
                        map.put("Solo", mStoreIndex.getInsMapping());
                        mListener.onSearch(map);
                    }
                }
            }));
        }
        ShowStoreItem item = mList.get(position);
        ((WebImageView) v.findViewById(R.id.cover_image)).setImageURL(item.getImage());
        ((TextView) v.findViewById(R.id.title)).setText(item.getName());
        // The tag must be set on every bind so the click handler finds the item shown now.
        v.setTag(item);
        return v;
    }
}
