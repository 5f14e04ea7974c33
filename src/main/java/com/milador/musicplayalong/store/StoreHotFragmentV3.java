/*
 * Shows the store's hot products in a RecyclerView grid that switches between single products and
 * packages through a filter view, with a footer holding a redeem button, terms links and the
 * user's region. Each load builds a ModelApi that fetches the selected type from the network.
 * FetchDataHandler hands the result to onLoadedProductList, and on a missing result or an
 * exception it falls back to a cached fetch handled by CachedDataHandler. The data list is shared
 * by the adapter and by the product-change and download-progress callbacks. Setting it to null
 * while paused makes the next onResume reload, and filter listening and fragment events are active
 * only between onResume and onPause.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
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
import com.milador.musicplayalong.common.appwidget.StartupDataReceiver;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StoreHotFragmentV3 extends ProductFragment implements View.OnClickListener, ProductListFilterView.OnCheckedChangeListener
        , FragmentEventsManager.ChildFragmentListener
{

    /**
     * Heading that shows the product count, rewritten by updateViews after every load.
     */
    private TextView title;
    private ProductListFilterView listFilter;
    private TextView regionText;
    private ProductListAdapter adapter;
    /**
     * Most recent request: replaced by each network load and by the cache fallback, and cancelled
     * in onCheckedChanged before a new load starts.
     */
    private ModelApi api;
    /**
     * Null means nothing has been loaded yet or the list was invalidated while paused, and
     * onResume reloads in that case; otherwise it is the same list the adapter shows.
     */
    private List<ProductV3> data;
    private RecyclerView listView;
    private GridLayoutManager listLayoutManager;
    /**
     * True between onResume and onPause; product and instrument changes are applied at once only
     * while true and are otherwise deferred by clearing data.
     */
    private boolean resumed;
    /**
     * Default of one column, replaced from the resource in onCreateView before the layout manager
     * and span lookup use it.
     */
    private int LIST_COLUMN_NUMBER = 1;
    /**
     * Filter type requested by onFragmentEvent before the view existed; -1 means none, and
     * onResume applies and clears it.
     */
    private int setTypeOnCreatingView = -1;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The instrument menu listener is added only when the host is GartetorHomeActivity, and
        // onDestroy removes it under the same check.
        if(getActivity() instanceof GartetorHomeActivity){
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }
    }

    @Override
    public void onDestroy(){
        if(getActivity() instanceof GartetorHomeActivity){
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }

        // The receiver may be registered either globally or locally, so one unregisterFrom call
        // covers both cases.
        if (cNameReceiver.isRegistered() || cNameReceiver.isRegisteredInLocal())
            cNameReceiver.unregisterFrom();

        super.onDestroy();
    }

    /**
     * Product type "1" selects the single filter type and "2" the package type. Any other value is
     * not handled and returns false. The event is only for this page when targetTitle equals the
     * "extra_title" argument that StoreFragmentPagerAdapter sets.
     */
    @Override
    public boolean onFragmentEvent(String targetTitle, Bundle data)
    {
        Bundle args = getArguments();
        // With arguments present but no "extra_title", myTag becomes null and only a null
        // targetTitle would match.
        String myTag = "";
        if (args != null)
            myTag = args.getString("extra_title", null);

        if (!TextUtils.equals(myTag, targetTitle) || data == null)
            return false;

        String productType = data.getString("extra_product_type", "");
        int listFilterType = -1;
        {
            if (TextUtils.equals(productType, "1"))
                listFilterType = ProductListFilterView.INDEX_TYPE_SINGLE;

            if (TextUtils.equals(productType, "2"))
                listFilterType = ProductListFilterView.INDEX_TYPE_PACKAGE;
        }

        if (listFilterType != -1)
        {
            // Before onCreateView has run there is no filter view, so the type is kept and applied
            // in onResume.
            if (listFilter != null)
                listFilter.setType(listFilterType);
            else
                setTypeOnCreatingView = listFilterType;
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The column count is read before the layout manager is built so the grid and the span
        // lookup agree; with a count of 2, each product takes one span (two per row) and the
        // footer takes both.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);

        listView = (RecyclerView)v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(),LIST_COLUMN_NUMBER,LinearLayoutManager.VERTICAL,false);
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int itemViewType = listView.getAdapter().getItemViewType(position);
                // the footer spans the whole row
                return itemViewType == ProductListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter();
        listView.setAdapter(adapter);
        // data survives view recreation, so a rebuilt view shows the earlier list at once; it is
        // null when nothing has loaded yet.
        adapter.setProductList(data);
        adapter.setProductButtonListener(getProductController());
        // Image loading is paused while the list is dragged or settling and resumed when it comes
        // to rest.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                switch (newState){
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

        title = (TextView)v.findViewById(R.id.title_text);
        listFilter = (ProductListFilterView)v.findViewById(R.id.product_list_filter);
        // Packages are preselected only when no list has loaded yet; onLoadedProductList switches
        // to singles if that first package list comes back empty.
        if (data == null)
            listFilter.setType(ProductListFilterView.INDEX_TYPE_PACKAGE);
        listFilter.setVisibility(View.VISIBLE);
        // Sorting is turned off, which is why onSortingChanged does nothing.
        listFilter.enabledSortingList(false);

        View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
        footer.findViewById(R.id.redeem_button).setOnClickListener(this);
        TextView termsView = (TextView)footer.findViewById(R.id.service_notice);
        // The policies URL is formatted into the terms string resource, and the result is rendered
        // as HTML with LinkMovementMethod so its links can be tapped.
        String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url,
                GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(), R.string.pattern_policies,
                getString(R.string.global_terms_n_privacy_policy))
        );
        termsView.setText(Html.fromHtml(termsPolicy));
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        regionText = (TextView)footer.findViewById(R.id.region_text);
        // The footer is handed to the adapter as an item of its own, and the span lookup gives it
        // the full row.
        adapter.setFooterView(footer);

        updateViews();

        return v;
    }

    @Override
    public void onCheckedChanged(int position) {
        // The running request is cancelled before a new one is started for the newly selected
        // type.
        if(api!=null)
            api.cancelTask();

        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        // The filter string is the only part of the criteria that loadProductList reads; "2"
        // selects packages.
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);
    }

    @Override
    public void onSortingChanged(int position) {
        //nothing to do
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        SharedPrefManager prefManager = SharedPrefManager.shared();
        // The region text is filled at once from the stored position name; CountryNameReceiver
        // refreshes it if the name arrives later.
        onGotCountryName(prefManager.getPositionName());
    }

    private void updateViews(){
        if(listFilter.isSingleSelected()){
            // The count is 0 when data is null; for example, 12 loaded singles format the single
            // title with 12.
            title.setText(getString(R.string.store_hot_title_single, data == null ? 0 : data.size()));
        }else{
            title.setText(getString(R.string.store_hot_title_package, data == null ? 0 : data.size()));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v){
        // The VdsAgent call is made before the click is dispatched; only the redeem button is
        // handled.
        VdsAgent.onClick(this, v);
        switch(v.getId()){
            case R.id.redeem_button:
                ActivityStartupHelper.startRedeemActivity((Activity)v.getContext(), "商店-熱門");
                break;
        }
    }

    @Override
    protected void loadProductList(ProductController.ProductListCriteria criteria){
        // A new ModelApi is built for every load and replaces api; separate FetchDataHandler
        // instances serve as result and exception listeners, and progress is shown over the
        // fragment's root view.
        api = modelApiBuilder()
                .setPostResultListener(new FetchDataHandler())
                .setPostExceptionListener(new FetchDataHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                .create();

        // Any filter other than "2", including null, fetches singles.
        if(TextUtils.equals(criteria.getFilter(), "2")){
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    api.showProgress(AppModelManager.shared().asyncFeatchStoreHotPackages(null, resultAdapter));
                }
            });
        }else{
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    api.showProgress(AppModelManager.shared().asyncFeatchStoreHotSingles(null, resultAdapter));
                }
            });
        }
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> list){
        // Empty or null input is treated alike. With no list ever loaded and packages selected,
        // the filter is switched to singles and data stays null, so the next onResume loads again.
        // Otherwise an empty list is shown.
        if(list == null || list.isEmpty()){
            if(data == null && listFilter.isPackageSelected()){
                //沒有收過資料
                listFilter.setType(ProductListFilterView.INDEX_TYPE_SINGLE);
                return;
            }

            data = new ArrayList<>();
        }else{
            data = list;
        }

        adapter.setProductList(data);
        updateViews();
        // The list returns to the top after each new load.
        listLayoutManager.scrollToPosition(0);
    }

    @Override
    protected void onProductChanged(List<ProductV3> products){
        if(data == null || products == null)return;

        // Maps each changed product's index in data to its new object, found by comparing product
        // ids in a nested loop over both lists.
        SparseArray<ProductV3> changeList = new SparseArray<>();
        for(ProductV3 newProduct : products){
            for(ProductV3 p : data){
                if(p.getProductId().equals(newProduct.getProductId())){
                    changeList.put(data.indexOf(p), newProduct);
                }
            }
        }

        if(changeList.size()>0){
            // While resumed, matching entries are replaced and redrawn one by one; while paused,
            // the whole list is dropped so onResume fetches it again.
            if(resumed) {
                for (int i = 0; i < changeList.size(); i++) {
                    int index = changeList.keyAt(i);
                    data.set(index, changeList.get(index));
                    adapter.notifyItemChanged(index);
                }
            }else{
                data = null;
            }
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        if(data == null)return;

        // Only the first product with the id is updated; its stored position and size determine
        // the new progress percent.
        for(ProductV3 p : data){
            if(p.getProductId().equals(productId)){
                p.setDownloadingPosition(position);
                p.setDownloadingSize(size);
                int newProgress = p.getProgressPercent();

                // The index in data is used as the adapter position, and findViewByPosition
                // returns null for rows that are off screen, which are then left to the adapter's
                // next bind.
                View view = listLayoutManager.findViewByPosition(data.indexOf(p));
                if(view != null && view instanceof ProductView){
                    ProductView productView = (ProductView)view;
                    // The view is redrawn only when the percent changes, so most progress ticks
                    // update only the model.
                    if(productView.getProgressLevel() != newProgress){
                        productView.setProgressLevel(newProgress);
                    }
                }

                break;
            }
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
        // Both exception overloads only close the progress and do not fall back to the cache.
        modelApi.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> pairs) {
        modelApi.closeProgress();
    }

    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            // A change of instrument reloads the current type at once while resumed; otherwise
            // clearing data makes onResume reload.
            if(resumed){
                ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
                criteria.setFilter(listFilter.getSelectedTypeString());
                loadProductList(criteria);
            }else {
                data = null;
            }
        }

        @Override
        public void onInstrumentPrepared() {
            //nothing to do
        }
    };

    /**
     * Serves as both the result and exception listener for the network fetch, and both handlers
     * return true.
     */
    private class FetchDataHandler implements ModelApi.PostResultListener<StoreProducts>, ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi modelApi, String action, StoreProducts result) {
            if(result!=null){
                // Singles are tried first and packages are the fallback.
                List<ProductV3> products = result.getSingles();
                if(products == null)products = result.getPackages();

                // With neither list present, the progress is closed before the cache request
                // starts, so that request shows its own progress.
                if(products == null){
                    //有錯，從cache拿資料
                    modelApi.closeProgress();
                    toGetCacheData();
                }else{
                    // The progress is closed only after the list has been passed on.
                    onLoadedProductList(products);
                    modelApi.closeProgress();
                }
            }else{
                //有錯，從cache拿資料
                modelApi.closeProgress();
                toGetCacheData();
            }

            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            //有錯，從cache拿資料
            modelApi.closeProgress();
            toGetCacheData();
            return true;
        }

        /**
         * Chooses the type from the filter's current selection, not from the criteria of the
         * failed request, and replaces api with a cache request that has no exception listener.
         */
        private void toGetCacheData(){
            String pType = listFilter.getSelectedTypeString();

            api = StoreHotFragmentV3.this.modelApiBuilder()
                    .setPostResultListener(new CachedDataHandler())
                    .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                    .create();

            // Uses the same rule as the network load: "2" loads cached packages and anything else
            // loads cached singles.
            if(TextUtils.equals(pType, "2")){
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        api.showProgress(AppModelManager.shared().getStoreHotPackages(null, resultAdapter));
                    }
                });
            }else{
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        api.showProgress(AppModelManager.shared().getStoreHotSingles(null, resultAdapter));
                    }
                });
            }
        }
    }

    /**
     * A cached list that is null or empty goes through the same empty handling in
     * onLoadedProductList as a network result.
     */
    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>> {
        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
            onLoadedProductList(result);
            modelApi.closeProgress();
            return true;
        }
    }

    /**
     * When startup data reports the country found by IP, the stored position name is read again
     * and the footer region text is updated.
     */
    private class CountryNameReceiver extends StartupDataReceiver {

        @Override
        protected void onGetCountryNameByIp(Context context)
        {
            SharedPrefManager prefManager = SharedPrefManager.shared();
            onGotCountryName(prefManager.getPositionName());
        }
    }

    /**
     * Created with the fragment, registered in onActivityCreated and unregistered in onDestroy.
     */
    private CountryNameReceiver cNameReceiver = new CountryNameReceiver();

    private void onGotCountryName(String name) {
        // regionText is set in onCreateView, so this only works once the view has been created.
        regionText.setText(getString(R.string.store_hot_footer_country, name));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The check keeps onActivityCreated from registering the receiver a second time when it
        // runs again for the same instance.
        if (!cNameReceiver.isRegistered() && !cNameReceiver.isRegisteredInLocal())
            cNameReceiver.registerTo(getActivity());
    }

    @Override
    public void onPause()
    {
        // resumed is cleared first so that callbacks arriving during the pause are deferred; the
        // filter listener is removed so selection changes do not start loads.
        resumed = false;

        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null)
            feMgr.removeChildFragmentListener(this);

        listFilter.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        resumed = true;
        // A load starts only on the first show or after data was cleared while paused.
        if(data == null) {
            ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
            criteria.setFilter(listFilter.getSelectedTypeString());
            loadProductList(criteria);
        }

        listFilter.setOnCheckedChangeListener(this);

        // A pending type from onFragmentEvent is applied once, after the filter listener is
        // attached, and then cleared.
        if (setTypeOnCreatingView != -1)
        {
            listFilter.setType(setTypeOnCreatingView);
            setTypeOnCreatingView = -1;
        }

        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null)
            feMgr.addChildFragmentListener(this);
    }
}
