/*
 * Shows the singles inside a package product as a three-column grid on the product detail screen.
 * While resumed, the fragment listens to the host activity's change listener manager. Each change
 * is posted to a Handler made in onCreateView and applied by onLoadedPackagedProduct, which
 * refills the shared data list that the inner adapter reads.
 */
package com.milador.musicplayalong.product;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.widget.ProductView;

import java.util.ArrayList;
import java.util.List;

public class PackagedSinglesFragmentV3 extends MiladorBaseFragment implements OnProductDetailChangedListener {
    /**
     * The same list instance is cleared and refilled, never reassigned, so the adapter keeps
     * reading the current contents.
     */
    private List<ProductV3> data = new ArrayList<>();
    private SingleListAdapter adapter;

    private Handler handler;

    public PackagedSinglesFragmentV3() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.packaged_singles_layout_v3, container, false);

        RecyclerView rvList = (RecyclerView) view.findViewById(R.id.single_list_view);
        // Three columns filled row by row, so seven singles give rows of three, three and one.
        GridLayoutManager glm = new GridLayoutManager(inflater.getContext(), 3, GridLayoutManager.VERTICAL, false);
        rvList.setLayoutManager(glm);
        adapter = new SingleListAdapter();
        rvList.setAdapter(adapter);

        AppUtils.isDebuggable(getContext());
        handler = new Handler();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            manager.addOnProductDetailChangedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof ProductDetailActivityV3) {
            ProductDetailChangeListenerManager manager = ((ProductDetailActivityV3) getActivity()).getProductDetailChangeListenerManager();
            manager.removeOnProductDetailChangedListener(this);
        }
    }

    @Override
    public void onProductDetailChanged(final ProductV3 product) {
        // Defers the update to the handler's thread. The handler exists only after onCreateView,
        // so changes must not arrive before the view is created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onLoadedPackagedProduct(product);
            }
        });
    }

    @UiThread
    private void onLoadedPackagedProduct(ProductV3 product) {
        // Only package products change the grid. A null or non-package product leaves the previous
        // singles on screen.
        if (product != null && product.isPackage()) {
            data.clear();
            data.addAll(product.getSingles());
            // The null check skips the refresh if the adapter has not been created yet; the
            // refilled list is still shown once an adapter reads it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private class SingleListAdapter extends RecyclerView.Adapter<SingleListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.simple_product_view, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each cell is the inflated simple_product_view layout, cast to ProductView and given
            // the single at its position.
            ProductView itemView = (ProductView) holder.itemView;
            itemView.setProduct(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
