/*
 * Shows the user's favorite products in a grid, narrowed by a filter view to either single
 * products or packages. Each resume starts an asynchronous fetch through the model API. The result
 * handler closes the progress indicator and continues on the main thread. There it may move the
 * filter off packages, then stores the full list. The filter step rebuilds the shown rows from
 * that list, the title shows their count, and the adapter draws them. Covers load apart from any
 * view and come back to the adapter as change payloads.
 */
package com.milador.musicplayalong.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteProductFragmentV3 extends ProductFragment implements ProductListFilterView.OnCheckedChangeListener {
    private GridLayoutManager listLayoutManager;
    private ListAdapter adapter;
    /**
     * The filtered rows the adapter reads directly; it stays null until the first load or filter
     * change, and onCreateView and onResume treat null as nothing loaded yet.
     */
    private List<ProductV3> data;
    private ProductListFilterView listFilter;
    /**
     * True only between onResume and onPause; updateViews writes the title only while it is set.
     */
    private boolean resumed;
    
    /**
     * The unfiltered fetched list; filterData copies matching entries from it into data, so a
     * filter change needs no new fetch.
     */
    private List<ProductV3> favoriteList;
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The column count comes from resources, so it can differ between device configurations.
        final int LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);

        View v = inflater.inflate(R.layout.list_layout_v3, container, false);

        RecyclerView listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(inflater.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);

        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        adapter.setProductButtonListener(getProductController());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Image loading is paused while the list drags or settles and resumed once
                        // it is idle, so covers are not decoded during motion.
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                }
            }
        });
        Crashlytics.log(Log.INFO, "Crashlytics", "MyFavoriteProductFragmentV3 RecyclerView");

        listFilter = (ProductListFilterView) v.findViewById(R.id.product_list_filter);
        // On first creation the filter is set to type 1 without firing its callback; a recreated
        // view whose data already exists keeps the filter's current type.
        if (data == null) {
            listFilter.setTypeWithoutCallback(1);
        }
        // Sorting is turned off here, which is why onSortingChanged has nothing to do.
        listFilter.enabledSortingList(false);
        listFilter.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Progress is shown only for the first load; later resumes refresh the list without it.
        final boolean showProgress = data == null;
        loadFavoriteList(showProgress);

        // The listener is attached only while resumed, and onPause detaches it, so filter changes
        // are handled only while this page is in the foreground.
        listFilter.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        resumed = false;
        listFilter.setOnCheckedChangeListener(null);
        super.onPause();
    }

    /**
     * Picks the single or package title string to match the filter and formats it with the row
     * count. For example, three rows with singles selected use store_hot_title_single with 3, and
     * null data counts as 0.
     */
    private void updateViews() {
        View rootView = getView();
        if (rootView != null && resumed) {
            TextView title = (TextView) rootView.findViewById(R.id.title_text);
            if (title != null) {
                if (listFilter.isSingleSelected()) {
                    title.setText(getString(R.string.store_hot_title_single, (data == null) ? 0 : data.size()));
                } else {
                    title.setText(getString(R.string.store_hot_title_package, (data == null) ? 0 : data.size()));
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(int type) {
        // Filtering runs first so the title count and the adapter both see the new rows.
        filterData();
        updateViews();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSortingChanged(int sortingType) {

    }

    /**
     * Builds a model API call whose result goes to FavoriteProductsHandler; the runner either
     * wraps the fetch in the API's progress display or starts it bare, as showProgress says.
     */
    private void loadFavoriteList(final boolean showProgress) {
        ModelApi.ModelApiBuilder apiBuilder = modelApiBuilder();
        apiBuilder.setPostResultListener(new FavoriteProductsHandler());
        apiBuilder.create().start(
                new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        if (showProgress) {
                            api.showProgress(AppModelManager.shared().asyncFeatchFavoriteProducts(resultAdapter));
                        } else {
                            AppModelManager.shared().asyncFeatchFavoriteProducts(resultAdapter);
                        }
                    }
                }
        );
    }

    private void onFavoriteListLoaded(List<ProductV3> favoriteList) {
        // A null or empty result becomes a new empty list, so favoriteList is non-null after any
        // load.
        if (favoriteList == null || favoriteList.isEmpty()) {
            this.favoriteList = new ArrayList<>();
        } else {
            this.favoriteList = favoriteList;
        }
        filterData();
        updateViews();
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears data in place rather than replacing it, then copies across each favorite whose kind
     * matches the selected filter. For example, favorites [single A, package B, single C] with
     * singles selected give [A, C]. A product that reports neither kind is never shown.
     */
    private void filterData() {
        if (data == null) {
            data = new ArrayList<>();
        }else{
            data.clear();
        }

        boolean isSingle = listFilter.isSingleSelected();
        if (favoriteList != null) {
            for (ProductV3 productV3: favoriteList) {
                if (isSingle) {
                    if (productV3.isSingle()) {
                        data.add(productV3);
                    }
                } else {
                    if (productV3.isPackage()) {
                        data.add(productV3);
                    }
                }
            }
        }
    }

    /**
     * Receives the fetch result; the progress is closed on the calling thread, while all view work
     * is posted to the main handler.
     */
    private class FavoriteProductsHandler implements ModelApi.PostResultListener<List<ProductV3>> {
        @Override
        public boolean postResult(ModelApi modelApi, String action, final List<ProductV3> result) {
            modelApi.closeProgress();
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (result != null) {
                        // An empty result also counts as having no packages, because the loop
                        // finds none.
                        boolean singleOnly = true;
                        for (ProductV3 product : result) {
                            if (product.isPackage()) {
                                singleOnly = false;
                                break;
                            }
                        }
                        // If nothing fetched is a package while packages are selected, the filter
                        // moves to type 0 without a callback, and onFavoriteListLoaded then
                        // filters with that type.
                        if (singleOnly && listFilter.isPackageSelected()) {
                            listFilter.setTypeWithoutCallback(0);
                        }
                    }
                    onFavoriteListLoaded(result);
                }
            });

            return true;
        }
    }

    /**
     * Reads the outer fragment's data list directly, so every change to data must be followed by a
     * notify call, as onCheckedChanged and onFavoriteListLoaded do.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
        private ProductButton.OnProductButtonClicksListener btnListener;
        
        /**
         * The listener is handed to each view only when its holder is created, so it must be set
         * before the list first lays out, as onCreateView does.
         */
        void setProductButtonListener(ProductButton.OnProductButtonClicksListener listener) {
            btnListener = listener;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ProductView v = (ProductView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.product_view, parent, false);

            v.setOnProductButtonClicksListener(btnListener);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // The product is captured so the cover callback can find this row again after data may
            // have changed.
            final ProductV3 product = data.get(position);
            ProductView productView = (ProductView) holder.itemView;
            productView.bindProduct(data.get(position));
            // The cover loads without a target view. The bitmap comes back as a notifyItemChanged
            // payload, so only the cover is rebound. The position is looked up again when the
            // bitmap arrives.
            ImageLoader.getInstance().displayImage(product.getCover(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                @Override
                public boolean setImageBitmap(Bitmap bitmap) {
                    // A cached cover answers during the bind itself, when the list may not be
                    // changed, so the change is posted.
                    getMainHandler().post(() -> {
                        // The row is looked up again because filtering or a reload may have moved
                        // or removed the product; indexOf returns -1 then, or when data is null,
                        // and the bitmap is dropped.
                        int current = (data == null) ? -1 : data.indexOf(product);
                        if (current >= 0) {
                            notifyItemChanged(current, bitmap);
                        }
                    });
                    return true;
                }
            });
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // An empty payload list means a full bind, which super routes to the two-argument
            // method and which starts a cover load.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                // A bitmap payload only sets the cover and starts no new load, so the full bind
                // and the cover callback do not loop. Only the first payload is checked, and
                // payloads of other types leave the row unchanged.
                if (payloads.get(0) instanceof Bitmap) {
                    ProductView productView = (ProductView) holder.itemView;
                    productView.bindCoverImage((Bitmap) payloads.get(0));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first load or filter change creates data.
            return data == null ? 0 : data.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }


}
