/*
 * Shows a grid of free store products, either singles or packages as picked in a filter view, and
 * keeps that grid in step with product changes and download progress. onResume, filter changes and
 * instrument-menu changes all build criteria from the filter's selected type string and call
 * loadProductList. That method starts a network fetch whose FetchDataHandler hands the products to
 * onLoadedProductList; an empty, null or failed fetch falls back to a cache request handled by
 * CachedDataHandler. The data list is shared by the adapter, the change and progress callbacks and
 * the title text. The api field holds the most recently started request so that a filter change
 * can cancel it.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Listens to the filter view for type changes and to the footer's redeem button for clicks.
 */
public class StoreFreeFragmentV3 extends ProductFragment implements ProductListFilterView.OnCheckedChangeListener,
        View.OnClickListener {
    private ProductListAdapter adapter;
    private RecyclerView listView;
    private GridLayoutManager listLayoutManager;
    /**
     * Stays 1 until onCreateView reads the column count from resources; the span lookup also uses
     * it as the footer's span so the footer fills a whole row.
     */
    private int LIST_COLUMN_NUMBER = 1;
    /**
     * Null until onLoadedProductList first assigns it; updateViews counts null as zero products.
     */
    private List<ProductV3> data;
    private ProductListFilterView listFilter;
    /**
     * Replaced by every loadProductList call and by the cache fallback, so cancelling it stops
     * whichever request started last.
     */
    private ModelApi api;
    private TextView title;

    /**
     * Reloads only while resumed, because onResume reloads with the current filter anyway when the
     * fragment comes back.
     */
    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            if (isResumed()) {
                ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
                criteria.setFilter(listFilter.getSelectedTypeString());
                loadProductList(criteria);
            }
        }

        @Override
        public void onInstrumentPrepared() {
        }
    };

    /**
     * Registered here and removed in onDestroy, so both calls must see the same
     * GartetorHomeActivity.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Other host activities skip registration; onDestroy runs the same check so that add and
        // remove stay paired.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the layout manager is built so that the grid and the span lookup use the
        // same column count.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        // With 3 columns, for example, each product takes span 1 and the footer takes span 3.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer spans the whole row
                return listView.getAdapter().getItemViewType(position) == ProductListAdapter.VIEW_TYPE_FOOTER
                        ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter();
        listView.setAdapter(adapter);
        // On first creation data is still null here; the adapter gets the real list later in
        // onLoadedProductList.
        adapter.setProductList(data);
        adapter.setProductButtonListener(getProductController());
        title = (TextView) v.findViewById(R.id.title_text);
        listFilter = (ProductListFilterView) v.findViewById(R.id.product_list_filter);
        listFilter.setVisibility(View.VISIBLE);
        // Sorting is turned off, which matches the empty onSortingChanged.
        listFilter.enabledSortingList(false);

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading is paused while the list is dragged or settling and resumed when
                // it stops, so images load only for the rows left on screen.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                }
            }
        });

        // Inflated without a parent and handed to the adapter as its footer; it holds the redeem
        // button, the terms notice and the region text.
        View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
        footer.findViewById(R.id.redeem_button).setOnClickListener(this);
        TextView termsView = (TextView) footer.findViewById(R.id.service_notice);
        // The terms string is a format string whose argument is a URL built by GartetorUtils;
        // Html.fromHtml renders it and LinkMovementMethod makes its links clickable.
        String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url,
                GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(), R.string.pattern_policies,
                        getString(R.string.global_terms_n_privacy_policy)));
        termsView.setText(Html.fromHtml(termsPolicy));
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView regionText = (TextView) footer.findViewById(R.id.region_text);

        adapter.setFooterView(footer);

        SharedPrefManager prefManager = SharedPrefManager.shared();
        // The region name comes from the shared preferences singleton.
        regionText.setText(getString(R.string.store_hot_footer_country, prefManager.getPositionName()));

        // Fills the title only if the fragment is already resumed; otherwise the title is set when
        // a list loads.
        updateViews();
        return v;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Only the redeem button is handled; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.redeem_button:
                ActivityStartupHelper.startRedeemActivity((Activity) view.getContext(), "商店-免費");
                break;
        }
    }

    @Override
    public void onCheckedChanged(int position) {
        // The pending request is cancelled first, so that a slower response for the previous type
        // cannot replace the list after the new one loads.
        if (api != null) {
            api.cancelTask();
        }

        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);
    }

    @Override
    public void onSortingChanged(int position) {

    }

    @Override
    protected void onProductDownloadFinishing(String productId) {
        super.onProductDownloadFinishing(productId);
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        if (data != null && products != null) {
            // Changes are collected by index in data first and applied afterwards. If
            // products holds the same product id twice, the later entry wins, because put
            // overwrites the key.
            SparseArray<ProductV3> changeList = new SparseArray<>();
            // Each incoming product is compared against every stored product by id, so the cost
            // grows with the product of both list sizes. Example: data ids [a, b, c] and products
            // [c'] give changeList {2: c'}, so data[2] becomes c' and item 2 is redrawn.
            for (ProductV3 newProduct : products) {
                for (ProductV3 p : data) {
                    if (p.getProductId().equals(newProduct.getProductId())) {
                        changeList.put(data.indexOf(p), newProduct);
                    }
                }
            }

            if (changeList.size() > 0) {
                for (int i = 0; i < changeList.size(); i++) {
                    int index = changeList.keyAt(i);
                    data.set(index, changeList.get(index));
                    // While not resumed, data is still updated but the adapter is not notified;
                    // the new values show when rows are bound again.
                    if (isResumed()) {
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        // Only the first product with a matching id is updated, because the loop breaks after it.
        if (data != null) {
            for (ProductV3 p : data) {
                if (p != null && p.getProductId().equals(productId)) {
                    p.setDownloadingPosition(position);
                    p.setDownloadingSize(size);

                    // The progress level is recomputed from the new position and size; the row
                    // view is looked up by the product's index in data, used as the list position.
                    int newProgress = p.getProgressPercent();
                    View view = listLayoutManager.findViewByPosition(data.indexOf(p));
                    // Rows that are off screen return null and get their progress from the updated
                    // product when they are bound; a row is redrawn only when its level actually
                    // changes.
                    if (view != null && view instanceof ProductView) {
                        ProductView productView = (ProductView) view;
                        if (productView.getProgressLevel() != newProgress) {
                            productView.setProgressLevel(newProgress);
                        }
                    }

                    break;
                }
            }
        }
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> list) {
        if (list == null || list.isEmpty()) {
            // An empty result while packages are selected and nothing has loaded yet switches the
            // filter to singles and returns early. Adapter, title and scroll position are left
            // untouched, and data stays null. Once data is non-null, an empty result clears the
            // list instead.
            if (data == null && listFilter.isPackageSelected()) {
                listFilter.setType(ProductListFilterView.INDEX_TYPE_SINGLE);
                return;
            } else
                data = new ArrayList<>();
        } else {
            data = list;
        }

        adapter.setProductList(data);
        updateViews();

        // Every successful load scrolls back to the first row.
        listLayoutManager.scrollToPosition(0);
    }

    @Override
    protected void loadProductList(ProductController.ProductListCriteria criteria) {

        // A fresh request is built on every call, with separate FetchDataHandler instances for
        // results and exceptions and a progress indicator shown over this fragment's root view.
        api = modelApiBuilder()
                .setPostResultListener(new FetchDataHandler())
                .setPostExceptionListener(new FetchDataHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                .create();

        // The filter string "2" selects the packages fetch; any other value, null included,
        // selects the singles fetch.
        if (TextUtils.equals(criteria.getFilter(), "2")) {
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    api.showProgress(AppModelManager.shared().asyncFeatchStoreFreePackages(null, resultAdapter));
                }
            });
        } else {
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    api.showProgress(AppModelManager.shared().asyncFeatchStoreFreeSingles(null, resultAdapter));
                }
            });
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
        // Both exception overloads only close the progress indicator and do not fall back to the
        // cache the way FetchDataHandler.postException does.
        modelApi.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> pairs) {
        modelApi.closeProgress();
    }

    private void updateViews() {
        // Guards the title and filter access so that updateViews does nothing unless the fragment
        // is resumed.
        if (!isDetached() && isResumed()) {
            // The title wording follows the selected filter, and its count is the size of data.
            if (listFilter.isSingleSelected()) {
                title.setText(getString(R.string.store_recent_title_single, data == null ? 0 : data.size()));
            } else {
                title.setText(getString(R.string.store_recent_title_package, data == null ? 0 : data.size()));
            }
        }
    }

    @Override
    public void onPause() {
        // The listener is detached while paused, so filter changes made then start no loads;
        // onResume attaches it again only after starting its own reload.
        listFilter.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the list for the currently selected type.
        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);
        listFilter.setOnCheckedChangeListener(this);
    }

    /**
     * Passes the cached list straight to onLoadedProductList, which also covers a null or empty
     * cache, and then closes the progress indicator; it has no exception listener.
     */
    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>> {

        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
            onLoadedProductList(result);
            modelApi.closeProgress();
            return true;
        }
    }

    private class FetchDataHandler implements ModelApi.PostResultListener<StoreProducts>,
            ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi modelApi, String action, StoreProducts result) {
            // Singles win over packages: packages are used only when getSingles returns null, and
            // when both are null the cache is queried instead.
            if (result != null) {
                List<ProductV3> products = result.getSingles();
                if (products == null) {
                    products = result.getPackages();
                }

                if (products == null) {
                    // Progress is closed before the cache request starts, and that request shows
                    // its own progress indicator.
                    modelApi.closeProgress();
                    toGetCacheData();
                } else {
                    onLoadedProductList(products);
                    modelApi.closeProgress();
                }
            } else {
                modelApi.closeProgress();
                toGetCacheData();
            }

            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            // Any failure of the network fetch leads to the same cache fallback as a null result.
            modelApi.closeProgress();
            toGetCacheData();
            return true;
        }

        private void toGetCacheData() {
            // The type is read from the filter at fallback time, not taken from the criteria of
            // the failed request.
            String pType = listFilter.getSelectedTypeString();
            // Replaces api so that a later filter change cancels this cache request rather than
            // the finished fetch.
            api = modelApiBuilder()
                    .setPostResultListener(new CachedDataHandler())
                    .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                    .create();

            if (TextUtils.equals(pType, "2")) {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        api.showProgress(AppModelManager.shared().getStoreFreePackages(null, resultAdapter));
                    }
                });
            } else {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        api.showProgress(AppModelManager.shared().getStoreFreeSingles(null, resultAdapter));
                    }
                });
            }
        }
    }
}
