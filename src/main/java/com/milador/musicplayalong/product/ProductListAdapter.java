/*
 * Binds a list of products to ProductView rows, with an optional footer view after the last
 * product. Covers are loaded through the image loader without an ImageView target and handed to
 * the row's view. A request token stored per holder keeps a late image from landing on a recycled
 * row. A Bitmap payload in a partial update rebinds only the cover.
 */
package com.milador.musicplayalong.product;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.MyViewHolder> implements View.OnClickListener {

    public static final int VIEW_TYPE_FOOTER = 3;
    private static final int VIEW_TYPE_NORMAL = 2;
    /**
     * Handed to each ProductView as it is created, so it must be set before rows are created for
     * them to receive it.
     */
    private ProductButton.OnProductButtonClicksListener productButtonListener;
    private List<ProductV3> data = new ArrayList<>();
    private View footerView;
    private boolean isFooterEnabled;

    public void setProductButtonListener(ProductButton.OnProductButtonClicksListener productButtonListener) {
        this.productButtonListener = productButtonListener;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through on the next bind.
     */
    public void setProductList(List<ProductV3> products) {
        this.data = products;

        notifyDataSetChanged();
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // Once set, the footer stays enabled; nothing here turns it off.
        this.isFooterEnabled = true;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case VIEW_TYPE_FOOTER:
                // Every footer holder gets this same view instance.
                view = footerView;
                break;
            case VIEW_TYPE_NORMAL: {
                ProductView productView = (ProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.product_view, parent, false);
                view = productView;
                productView.setOnProductButtonClicksListener(productButtonListener);
                break;
            }
        }

        return new MyViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        switch (holder.type) {
            case VIEW_TYPE_FOOTER:
                break;
            case VIEW_TYPE_NORMAL: {
                ProductV3 product = data.get(position);
                final ProductView productView = (ProductView) holder.itemView;
                productView.bindProduct(data.get(position));

                // Loads the cover without tying it to an ImageView. The bitmap is handed to
                // bindCoverImage of the view captured here, if the holder was not rebound since.
                final Object coverRequest = new Object();
                // Storing a new token makes any earlier cover request for this holder stale.
                holder.coverRequest = coverRequest;
                ImageLoaderManager.getInstance(GartetorApplication.mContext).displayImage(product.getCover(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                    @Override
                    public boolean setImageBitmap(Bitmap bitmap) {
                        // Returning false tells the loader that the bitmap was not displayed.
                        if (holder.coverRequest != coverRequest) {
                            return false;
                        }
                        productView.bindCoverImage(bitmap);
                        return true;
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        // Only the first payload is checked; a payload that is not a Bitmap leads to no rebinding
        // at all.
        if (!payloads.isEmpty()) {
            Object payload = payloads.get(0);
            if (payload instanceof Bitmap) {
                if (holder.itemView instanceof ProductView) {
                    ProductView itemView = (ProductView) holder.itemView;
                    itemView.bindCoverImage((Bitmap) payload);
                }
            }
        } else {
            // With no payloads, the base implementation forwards to the full two-argument bind.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        if (data == null) {
            return 0;
        }
        // The footer row is counted only when there is at least one product, so an empty list
        // shows no footer.
        if (isFooterEnabled && data.size() > 0) {
            return (data.size() + 1);
        }

        return (data.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size - 1 are products, and the position after them is the footer: with 5
        // products, position 5 is the footer.
        if (data.size() == 0 || position <= data.size() - 1) {
            return VIEW_TYPE_NORMAL;
        }

        return VIEW_TYPE_FOOTER;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Only passes the click on to VdsAgent.
        VdsAgent.onClick(this, v);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * The view type is fixed when the holder is created, and onBindViewHolder switches on it
         * instead of on the position.
         */
        public int type;
        private Object coverRequest;

        public MyViewHolder(View view, int viewType) {
            super(view);
            type = viewType;
        }
    }
}
