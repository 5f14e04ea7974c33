/*
 * RecyclerView adapter over PlayerModelV2's product list. Each item is a PlayerProductView bound
 * with the controller, model and position, marked selected when its position equals the index
 * given at construction, and given its cover once model.getProductCover delivers it. Item ids come
 * from getProductListId. A partial rebind whose first payload is a Bitmap updates only the cover.
 */
package com.milador.musicplayalong.player;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.R;

import java.util.List;

class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.MyViewHolder> {
    private PlayerModelV2 model;
    private ProductController productController;
    private int selectedProduct;

    ProductListAdapter(ProductController productController, PlayerModelV2 model, int selectedProduct) {
        this.productController = productController;
        this.model = model;
        this.selectedProduct = selectedProduct;

        // Stable ids must be set before the adapter is attached to a RecyclerView; doing it in the
        // constructor meets that.
        setHasStableIds(true);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlayerProductView view = (PlayerProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.player_product_view, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final PlayerProductView productView = (PlayerProductView) holder.itemView;
        productView.bindProduct(productController, model, position);
        productView.setSelected(position == selectedProduct);
        // The cover arrives through the image loader and is written to the view captured for this
        // bind.
        model.getProductCover(position, new OnDataReadyListener<Bitmap>() {
            @Override
            public void onReady(Bitmap bitmap) {
                productView.bindCoverImage(bitmap);
            }
        });
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
        // With a payload only the first entry is read, and anything but a Bitmap leaves the view
        // as it is; with no payload super runs the full bind above.
        if (!payloads.isEmpty()) {
            if (payloads.get(0) instanceof Bitmap) {
                PlayerProductView productView = (PlayerProductView) holder.itemView;
                productView.bindCoverImage((Bitmap) payloads.get(0));
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return model.getProductListSize();
    }

    @Override
    public long getItemId(int position) {
        // Combines id and position, so the same product appearing twice still gets two distinct
        // ids.
        return model.getProductListId(position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
