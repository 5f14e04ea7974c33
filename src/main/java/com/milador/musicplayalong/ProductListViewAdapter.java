/*
 * Supplies the rows of a product list, handing each visible position a ProductPackageListItemView
 * bound to the product at that index. Rows are built by inflating a layout or by reusing a view
 * the list passes back. Each row carries its product as a view tag. A click on a row reads that
 * tag and reports a view-product action to the listener.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ProductListViewAdapter extends BaseAdapter {
	

    private Context mContext;
    private LayoutInflater mInflater;
    
    private List<Product> mProductList;
    private UserProfile mProfile;

    private ProductFragment.OnActionListener mListener;
    /**
     * Shared by every row; it relies on getView having stored the row's product as the view tag,
     * so it reports whichever product was bound last.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Product product = (Product)v.getTag();
            mListener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT);
        }
        
    };

    public ProductListViewAdapter(Context context, 
            List<Product> productLists,
            UserProfile profile, 
            ProductFragment.OnActionListener listener) {
        
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mProductList = productLists;
        mProfile = profile;
        mListener = listener;
    }
    
    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position in it.
        return mProductList == null ? 0 : mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ProductPackageListItemView view = null;
        
        if (convertView == null) {
            // The layout's root must be a ProductPackageListItemView for this cast to succeed.
            view = (ProductPackageListItemView) mInflater.inflate(R.layout.product_package_list_item, null);
            // The click listener is attached only when a row is first inflated; a reused view
            // keeps the one it already has.
            view.setOnClickListener(OnSingleClickListener.wrap(mClickListener));
        } else {
            view = (ProductPackageListItemView) convertView;
        }
        
        view.setProduct(mProfile, mProductList.get(position), mListener);
        // Setting the tag on every bind, including for reused views, keeps the shared click
        // listener pointed at the current product.
        view.setTag(mProductList.get(position));

        // The final row gets 16dp of bottom padding, converted to pixels for the screen density.
        if (position == mProductList.size() - 1) {           
            view.setPadding(0, 0, 0, (int)Utils.convertDpToPixel(16.0f, view.getContext()));
        }
        
        return view;
    }

    

}
