/*
 * Shows the store's special packages in a RecyclerView grid, with a footer that holds a redeem
 * button, a terms link and the region name. loadListData starts an async fetch handled by
 * FeatchPackagesHandler. A null result or any exception falls back to a cached fetch handled by
 * CachedDataHandler, and both paths end in onLoadedListData, which swaps the list into the adapter
 * and refreshes the title count. While the view exists, productDataHandler is registered with
 * ProductManager, so product changes and download progress refresh single rows through the main
 * handler. Most lifecycle callbacks are forwarded to a ProductStoreFragmentHelper obtained in
 * onAttach, so attach must come before every other forward.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appwidget.ListFragment;
import com.milador.musicplayalong.common.appwidget.ProductStoreFragment;
import com.milador.musicplayalong.common.appwidget.ProductStoreFragmentHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.crashlytics.android.Crashlytics;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class SpecialPackageFragmentV3 extends ListFragment<Object, ProductV3> implements ProductStoreFragment,
        View.OnClickListener {

    /**
     * Starts at 1 and is overwritten in onCreateView from the column-count resource; the span
     * lookup reads this field, so the footer width follows the resource.
     */
    private int LIST_COLUMN_NUMBER = 1;
    private RecyclerView listView;
    private GridLayoutManager listLayoutManager;
    /**
     * The list the adapter shows; the row-update methods search and set entries in it, so it must
     * stay the same object that was last passed to adapter.setProductList.
     */
    private List<ProductV3> data = new ArrayList<ProductV3>();
    private TextView title;
    private String titleFormat;
    private ProductListAdapter adapter;
    private ProductStoreFragmentHelper fragmentHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProductManager productManager = ProductManager.shared();
        if (productManager != null) {
            // The same productDataHandler instance is unregistered in onDestroyView, so
            // registrations stay paired with the view's lifetime.
            productManager.registerOnProductChangedListenerV3(productDataHandler);
            productManager.registerOnProductDownloadListenerV3(productDataHandler);
        }
        // fragmentHelper is non-null here because onAttach always runs before onViewCreated.
        fragmentHelper.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later forward except onVisibleToUserChanged dereferences fragmentHelper without a
        // null check, so it must be obtained here, the earliest callback.
        fragmentHelper = ProductStoreFragmentHelper.obtain();
        fragmentHelper.onAttach(activity, this);
    }

    @Override
    protected void onVisibleToUserChanged(boolean isVisibleToUser) {
        if (fragmentHelper != null){
            fragmentHelper.onVisibleToUserChanged(isVisibleToUser);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result before the base class does.
        fragmentHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        fragmentHelper.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down means later product events no longer post row
        // updates for this fragment.
        ProductManager productManager = ProductManager.shared();
        if (productManager != null) {
            productManager.unregisterOnProductChangedListenerV3(productDataHandler);
            productManager.unregisterOnProductDownloadListenerV3(productDataHandler);
        }

        fragmentHelper.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the layout manager is built, because both the manager and the span lookup
        // use it.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        // The lookup asks listView's adapter for view types during layout, so the adapter set
        // below must be in place before the first layout pass.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {// the footer spans the whole row
                // Returning the full column count fills the row; with 2 columns, the footer gets
                // span 2 and every other item gets span 1.
                return listView.getAdapter().getItemViewType(position) == ProductListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter();
        listView.setAdapter(adapter);
        // The adapter receives the same list object as data, so in-place edits in
        // updateProductView show up on notify.
        adapter.setProductList(data);

        // The button listener comes from the helper, so this also depends on onAttach having run.
        adapter.setProductButtonListener(fragmentHelper.getProductButtonListener());
        Crashlytics.log(Log.INFO, "Crashlytics", "SpecialPackageFragmentV3 RecyclerView");
        title = (TextView) v.findViewById(R.id.title_text);
        titleFormat = getString(R.string.store_special_title);

        // Inflated with no parent; the adapter takes it as its footer row below.
        View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
        footer.findViewById(R.id.redeem_button).setOnClickListener(this);
        TextView termsView = (TextView) footer.findViewById(R.id.service_notice);
        // The resource string is formatted with a URL from GartetorUtils.loadUrlForSimpleWeb, then
        // rendered as HTML, and LinkMovementMethod makes its links tappable.
        String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url, GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(),
                R.string.pattern_policies, getString(R.string.global_terms_n_privacy_policy)));
        termsView.setText(Html.fromHtml(termsPolicy));
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView regionText = (TextView) footer.findViewById(R.id.region_text);
        adapter.setFooterView(footer);
        SharedPrefManager prefManager = SharedPrefManager.shared();
        // Shows the position name stored in SharedPrefManager inside the country footer text.
        regionText.setText(getString(R.string.store_hot_footer_country, prefManager.getPositionName()));
        // Needs title and titleFormat, both assigned above.
        updateViews();
        return v;
    }

    @Instrumented
    @Override
    public void onClick(View view) {
        // The GrowingIO agent is notified of every click before the switch.
        VdsAgent.onClick(this,view);
        switch (view.getId()){
            case R.id.redeem_button:
                // Assumes the button's context is an Activity; no extra data is passed.
                ActivityStartupHelper.startRedeemActivity((Activity) view.getContext(), null);
                break;
        }

    }

    @Override
    protected LoadDataParameters createLoadDataParameters(Object entity, String... filter) {
        // The entity and filter arguments are only logged; the built parameters always carry the
        // tab title and the single filter "2".
        Log.i(getClass().getSimpleName(), "LoadDataParameters entity:" + entity + "filter ... " + filter);
        LoadDataParamBuilder<Object> builder = new LoadDataParamBuilder<Object>();
        builder.setTabName(getTabTitle())
                .setFilters(new String[] {"2"});
        return builder.build();
    }


    private void updateViews() {
        // With 5 loaded products the format receives 5; a null list shows 0.
        title.setText(String.format(titleFormat, data == null ? 0 : data.size()));
    }


    @Override
    public void updateProductView(final ProductV3 newProduct) {
        // Linear search by product id; index stays -1 when the product is not in the list, and
        // then nothing is changed.
        int index = -1;
        for (ProductV3 p : data) {
            if (p.getProductId().equals(newProduct.getProductId())) {
                index = data.indexOf(p);
                break;
            }
        }

        if (index != -1) {
            final int updateIndex = index;
            // The list entry is replaced on the calling thread, while the adapter notification is
            // posted to handler so it runs on that handler's looper.
            data.set(index, newProduct);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(updateIndex);
                }
            });
        }
    }

    @Override
    public void onProductDownloading(String productId, long position, long size) {
        for (ProductV3 p : data) {
            if (!p.getProductId().equals(productId)) {
                continue;
            }

            // Refreshes only when the tens digit of the percentage changes, which limits redraws:
            // 37 to 39 gives 3 and 3 and no refresh, while 39 to 41 gives 3 and 4 and one refresh.
            int currentProgress = p.getProgressPercent();
            p.setDownloadingPosition(position);
            p.setDownloadingSize(size);
            int newProgress = p.getProgressPercent();
            if ((newProgress / 10) != (currentProgress / 10)) {
                final int updateIndex = data.indexOf(p);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(updateIndex);
                    }
                });
            }
            // Stops at the first product with a matching id.
            break;
        }
    }

    @Override
    protected void loadListData(ListFragment.LoadDataParameters params) {
        Log.i(getClass().getSimpleName(), "loadProducts params:" + params);
        if (params != null) {
            // Saved so the result handlers can pass it to onLoadedListData later.
            tabName = params.tabName;
        }
        AppModelManager modelManager = AppModelManager.shared();
        MusicPlayAlongTask<StoreProducts> task = modelManager.asyncFeatchStoreSpecialPackage(null,
                new FeatchPackagesHandler());
        ProgressDialog progressDialog = GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
        // Ties the dialog to the task; closeProgress in onLoadedListData or in the error paths
        // dismisses it.
        this.handleProgress(task, progressDialog);
    }

    @Override
    protected void onLoadedListData(String tabName, List data) {
        Log.i(getClass().getSimpleName(), "onLoadedProducts tabName:" + tabName + "products ... " + data);
        super.onLoadedListData(tabName, data);
        // The reference is replaced, and the adapter is given the same list next, keeping the two
        // in step.
        this.data = data;
        adapter.setProductList(data);
        updateViews();
        closeProgress();
    }

    /**
     * The second stage: it delivers cached packages through onLoadedListData, and on errors it
     * lets the base handler react and then closes the progress dialog.
     */
    private class CachedDataHandler extends GartetorAPIResultHandlerV3<List<ProductV3>> {
        CachedDataHandler() {
        }

        @Override
        protected void postResult(String action, List<ProductV3> result) {
            onLoadedListData(tabName, result);
        }

        @Override
        public void postException(int code, String message) {
            super.postException(code, message);
            closeProgress();
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> data) {
            super.postException(code, message, data);
            closeProgress();
        }
    }

    /**
     * The network stage: a null result or either exception kind silently falls back to the cache,
     * while postNeedRetry closes progress and may offer a retry dialog.
     */
    private class FeatchPackagesHandler extends GartetorAPIResultHandlerV3<StoreProducts> {
        FeatchPackagesHandler() {
        }

        @Override
        protected void postResult(String action, StoreProducts result) {
            if (result != null) {
                onLoadedListData(tabName, result.getPackages());
            } else {
                toGetCacheData();
            }
        }

        @Override
        public void postException(int code, String message) {
            toGetCacheData();
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> data) {
            toGetCacheData();
        }

        private void toGetCacheData() {
            AppModelManager modelManager = AppModelManager.shared();
            modelManager.getStoreSpecialPackage(null, new CachedDataHandler());
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            closeProgress();
            // No dialog for a detached or hidden fragment; progress is already closed above.
            if (getActivity() == null || !getUserVisibleHint())
                return;

            AlertDialogUtils.showNetworkNotWorkingDialog(getActivity(), manager, task);
        }
    }

    /**
     * Both methods are synchronized on this handler object, so a change batch and a progress
     * update cannot run at the same time.
     */
    private ProductManager.SimpleProductDataHandlerV3 productDataHandler = new ProductManager.SimpleProductDataHandlerV3() {
        @Override
        synchronized public void onProductChanged(List<ProductV3> products) {
            if (products != null) {
                for (ProductV3 p : products) {
                    updateProductView(p);
                }
            }
        }

        @Override
        synchronized public void onProductDownloadingProgressChanged(String productId, long position, long size) {
            onProductDownloading(productId, position, size);
        }
    };
    private String tabName;

    /**
     * Created without a looper argument, so it binds to the thread that constructs the fragment;
     * all row notifications are posted here.
     */
    private Handler handler = new Handler();
    /**
     * Registered in onResume and removed in onPause, and only when the host is
     * GartetorHomeActivity.
     */
    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            //reload data
            ProgressDialog progressDialog = GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
            // The null task is cast to AsyncTask to pick that handleProgress overload; the dialog
            // is then closed by the reload's own result path.
            handleProgress((AsyncTask) null, progressDialog);
            loadListData(createLoadDataParameters(getEntity()));
        }

        @Override
        public void onInstrumentPrepared() {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentHelper.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        fragmentHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        fragmentHelper.onDetach();
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Mirrors the registration in onResume, so the listener is only active while resumed.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }

        fragmentHelper.onPause();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Instrument-change reloads are only registered when the host is GartetorHomeActivity.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }

        fragmentHelper.onResume();
    }

}
