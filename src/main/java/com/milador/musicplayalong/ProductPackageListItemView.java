/*
 * Fills one product row: the cover, the type label, the marketing label, the title, the solo, the
 * composer or publisher, and the purchase button. Child views are looked up again on every bind
 * through findViewById. A fresh cover click listener replaces the previous one each time. The
 * cover's click turns the product's download status into a pause, resume or view action on the
 * listener, while the adapter's row click always asks to view the product.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProductPackageListItemView extends RelativeLayout {

    private static final String TAG = "ProductPackageListItemView";

    public ProductPackageListItemView(Context context) {
        super(context);
    }

    public ProductPackageListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductPackageListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProduct(final UserProfile profile, final Product product, final ProductFragment.OnActionListener listener) {
        
        ProductCoverView image = (ProductCoverView) findViewById(R.id.image);     
        image.setImageURL(product.getCover());
        image.setProduct(profile, product);
        
        // A new listener is created on each bind, replacing the one from the view's previous
        // product, so a reused row never acts on a stale product.
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The status is read when the cover is clicked, not when the row is bound, so it
                // reflects any change since binding. Downloading and paused get their own action codes,
                // and any other status falls back to the adapter's row action.
                int status = profile.getProductStatus(product);
                
                if (status == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                    listener.onProductAction(product, ProductFragment.ACTION_PAUSE_DOWNLOAD);
                } else if (status == UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE) {
                    listener.onProductAction(product, ProductFragment.ACTION_RESUME_DOWNLOAD);
                } else {
                    listener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT);
                }

            }
            
        });
        
        TextView text = (TextView) findViewById(R.id.product_type);
        text.setText(product.getProductTypeLabel(getContext()));

        TextView marketingLabel = (TextView) findViewById(R.id.marketing_label);
        marketingLabel.setText(product.getMarketingLabel());

        // Marketing label IDs "1", "2" and "3" select the on-sale, recommend and new colours. Any
        // other ID leaves the text colour as it was.
        if ("1".equals(product.getMarketingLabelID()))
            marketingLabel.setTextColor(getResources().getColor(R.color.store_marketing_label_onsale));
        if ("2".equals(product.getMarketingLabelID()))
            marketingLabel.setTextColor(getResources().getColor(R.color.store_marketing_label_recommend));
        if ("3".equals(product.getMarketingLabelID()))
            marketingLabel.setTextColor(getResources().getColor(R.color.store_marketing_label_new));
        
        // Any other status clears the label that was just set, so the label shows only for
        // products in the store.
        if (profile.getProductStatus(product) != UserProfile.PRODUCT_STATUS_IN_STORE)
            marketingLabel.setText("");
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(product.getTitle());

        TextView solo = (TextView) findViewById(R.id.solo);
        solo.setText(product.getSolo());

        TextView publisherOrComposer = (TextView) findViewById(R.id.publisher_or_composer);
        // Single products show the composer name and package products show the publishers. A
        // product that is neither leaves this text unchanged.
        if (product.isSingleProduct())
            publisherOrComposer.setText(product.getComposerName());
        else if (product.isPackageProduct())
            publisherOrComposer.setText(product.getPublishers());

        ProductPurchaseButtonView button = (ProductPurchaseButtonView) findViewById(R.id.purchase_button);
        // The purchase button gets the same profile, product and listener as the row, with null as
        // its last argument.
        button.setup(profile, product, listener, null);
    }
}
