/*
 * Binds product rows for the play list edit screen from a ProductListDataProvider. Each bound
 * row's clickable view gets that row's ProductData as its tag and the click listener passed in, so
 * the owning fragment decides what a tap does. Titles and secondary text pass through the
 * provider's highlight, so they follow its current query. setData swaps in another provider and
 * redraws.
 */
package com.milador.musicplayalong;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProductListEditAdapter extends ListEditAdapter {

    private final static String TAG = "ProductListEditAdapter";
    private ProductListDataProvider mProvider;
    private View.OnClickListener mClickListener;
    private UserProfile mProfile;

    public ProductListEditAdapter(ProductListDataProvider dataProvider,
                                  View.OnClickListener clickListener,
                                  UserProfile profile) {
        // This is the same provider object the fragment filters and swaps lists on, so rows always
        // follow its current list.
        mProvider = dataProvider;
        mClickListener = clickListener;
        mProfile = profile;
    }

    public void setData(AbstractDataProvider dataProvider) {
        mProvider = (ProductListDataProvider) dataProvider;
        notifyDataSetChanged();
    }

    @Override
    protected View getContentView(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_list_edit_item_view, parent, false);

        // The icon font is loaded from assets on the first row and reused for every later one.
        if (mFontAwesome == null) {
            mFontAwesome = Typeface.createFromAsset(parent.getContext().getAssets(), "fontawesome-webfont.ttf");
        }

        TextView t = (TextView) v.findViewById(R.id.nav_right_icon);
        t.setTypeface(mFontAwesome);

        return v;
    }

    @Override
    protected MyViewHolder getNewViewHolder(ViewGroup parent, int viewType) {
        ProductListEditAdapterVH vh = new ProductListEditAdapterVH(parent);
        // All rows share one listener, which tells them apart by the tag set in onBindViewHolder.
        vh.mItem.setOnClickListener(mClickListener);
        return vh;
    }

    @Override
    protected AbstractDataProvider getProvider() {
        return mProvider;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ProductData item = (ProductData) mProvider.getItem(position);
        Product product = item.getProduct();
        ProductListEditAdapterVH myHolder = (ProductListEditAdapterVH) holder;

        myHolder.mCoverImage.setImageURL(product.getCover());
        myHolder.mCoverImage.setProduct(mProfile, product);
        // Highlighted against the provider's last query, so matches stay marked while a filter is
        // active.
        myHolder.mTitle.setText(mProvider.highlight(product.getTitle()));

        myHolder.mProductType.setText(product.getProductTypeLabel(myHolder.mProductType.getContext()));
        // Singles show their composer; every other product type shows its publishers.
        if (Product.TYPE_SINGLE.equals(product.getProductType())) {
            myHolder.mPublisher.setText(mProvider.highlight(product.getComposerName()));
        }
        else {
            myHolder.mPublisher.setText(mProvider.highlight(product.getPublishers()));
        }
        // Books show a navigation arrow outside edit mode
        if (Product.TYPE_PACKAGE.equals(product.getProductType()) && !isEditMode()) {
            myHolder.mNavRightIcon.setVisibility(View.VISIBLE);
        }
        else {
            myHolder.mNavRightIcon.setVisibility(View.GONE);
        }

        // Set on every bind because holders are recycled, so the tag always matches the row now
        // shown.
        myHolder.mItem.setTag(item);
    }

    /**
     * Caches the row's child views, looked up by id once when the holder is made.
     */
    public static class ProductListEditAdapterVH extends MyViewHolder {

        public TextView mTitle;
        public TextView mProductType;
        public TextView mPublisher;
        public ProductCoverView mCoverImage;
        public TextView mNavRightIcon;
        public View mItem;

        public ProductListEditAdapterVH(View v) {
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
