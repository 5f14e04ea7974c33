/*
 * Binds ProductData items from a ProductListDataProvider into rows built on the ListChooserAdapter
 * base, showing the cover, highlighted title, type label and a highlighted composer or publisher
 * line. The caller's click listener is attached to each row's item view, and each bind stores the
 * row's ProductData as that view's tag so the listener can read which item was clicked. The right
 * arrow icon is shown only for package products.
 */
package com.milador.musicplayalong;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProductListChooserAdapter extends ListChooserAdapter {
    private static final String TAG = "ProductListChooserAdapter";
    private ProductListDataProvider mProvider;
    private View.OnClickListener mClickListener;

    public ProductListChooserAdapter(ProductListDataProvider dataProvider, View.OnClickListener clickListener){
        mProvider = dataProvider;
        mClickListener = clickListener;
    }

    @Override
    protected View getContentView(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_edit_item_view, parent, false);

        // The icon font is inherited from the base class and loaded once, on the first row
        // created, then shared by all rows.
        if (mFontAwesome == null) {
            mFontAwesome = Typeface.createFromAsset(parent.getContext().getAssets(), "fontawesome-webfont.ttf");
        }

        ((TextView)v.findViewById(R.id.nav_right_icon)).setTypeface(mFontAwesome);

        return v;
    }

    @Override
    protected MyViewHolder getNewViewHolder(ViewGroup parent, int viewType) {
        // The listener is attached once per holder; which item it refers to comes from the tag set
        // in onBindViewHolder.
        ProductListChooserAdapterVH vh =  new ProductListChooserAdapterVH(parent);
        vh.mItem.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    protected AbstractDataProvider getProvider() {
        return mProvider;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The base binding runs first; the product fields are then set on top of it.
        super.onBindViewHolder(holder,position);

        ProductData item = (ProductData) mProvider.getItem(position);
        Product product= item.getProduct();
        ProductListChooserAdapterVH myHolder = (ProductListChooserAdapterVH) holder;
        myHolder.mCoverImage.setImageURL(product.getCover());
        myHolder.mTitle.setText(mProvider.highlight(product.getTitle()));
        myHolder.mProductType.setText(product.getProductTypeLabel(myHolder.mProductType.getContext()));
        // Single products show the composer's name, every other type shows the publishers; both
        // pass through the provider's highlight.
        if(Product.TYPE_SINGLE.equals(product.getProductType()))
        {
            myHolder.mPublisher.setText(mProvider.highlight(product.getComposerName()));
        }
        else
        {
            myHolder.mPublisher.setText(mProvider.highlight(product.getPublishers()));
        }
        if (Product.TYPE_PACKAGE.equals(product.getProductType()))
            myHolder.mNavRightIcon.setVisibility(View.VISIBLE);
        else
            myHolder.mNavRightIcon.setVisibility(View.GONE);

        // Reset on every bind because holders are recycled across positions, so a stale tag would
        // point the click at the wrong item.
        myHolder.mItem.setTag(item);
    }

    public static class ProductListChooserAdapterVH extends MyViewHolder{
        public ProductCoverView mCoverImage;
        public TextView mTitle;
        public TextView mProductType;
        public TextView mPublisher;
        public TextView mNavRightIcon;
        public View mItem;

        /**
         * Child views are looked up once here so binding does no further lookups.
         */
        public ProductListChooserAdapterVH(View v) {
            super(v);
            mCoverImage = (ProductCoverView) v.findViewById(R.id.cover_image);
            mTitle = (TextView) v.findViewById(R.id.product_title);
            mProductType = (TextView) v.findViewById(R.id.product_type);
            mPublisher = (TextView) v.findViewById(R.id.publisher_or_composer);
            mNavRightIcon = (TextView) v.findViewById(R.id.nav_right_icon);
            mItem = v.findViewById(R.id.product_list_edit_item);
        }
    }
}
