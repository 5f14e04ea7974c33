/*
 * Supplies an AbsListView with one cover image per product, taken from a map. setProducts takes a
 * snapshot of the map's keys into an array that fixes the position order; getView and
 * getProductByPosition both index that array and then look up the map, so setProducts must be
 * called before positions are used.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;

public class ProductViewAdapter extends BaseAdapter {
	private Context mContext;
	private HashMap<String, Product> mProducts;
	/**
	 * Key snapshot from setProducts; position order follows the map's iteration order, which
	 * HashMap does not fix.
	 */
	private Object[] mIds;
	
	public ProductViewAdapter(Context c) {
		mContext = c;
	}

	public void setProducts(HashMap<String, Product> products){
		mProducts = products;
		mIds = products.keySet().toArray();
	}

	public Product getProductByPosition(int position){
		return mProducts.get(mIds[position]);
	}
	
	public int getCount() {
        // Counts from the map, not from mIds, so the two agree only while the map is unchanged
        // after setProducts.
        return mProducts == null ? 0 : mProducts.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
        return 0;
	}

	// return a WebImageView showing the cover of the product at this position
	public View getView(int position, View convertView, ViewGroup parent) {
		WebImageView webImageView;
        // A new view is built only when no recycled view is passed; a recycled one is reused and
        // just gets the new image URL.
        if (convertView == null) {
        	webImageView = new WebImageView(mContext);
        	webImageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        	webImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        	webImageView.setPadding(8, 8, 8, 8);
        } 
        else {
        	webImageView = (WebImageView) convertView;
        }
        
        Product product = mProducts.get(mIds[position]);
        webImageView.setImageURL(product.getCover());
        return webImageView;
	}

}
