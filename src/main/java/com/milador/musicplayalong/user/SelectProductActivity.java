/*
 * Lets the user pick owned products, either singles or packages as chosen in the filter view, and
 * add them to a playlist whose id and title come from the intent extras. On resume with no list
 * yet, loadProductList fetches from the sync manager. An empty result, an exception or a retry
 * falls back to cached lists in toGetCachedData. Results reach onLoadedProductList, which stores
 * data, re-marks picked items and refreshes the adapter and views. When the search box holds text,
 * results go through filterData instead, and that filtered result also ends in
 * onLoadedProductList. selectedProducts outlives reloads, and the confirm button hands its ids to
 * MySongDataManager.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.milador.musicplayalong.special.MyProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SelectProductActivity extends ProductActivity implements View.OnClickListener
        , ProductListFilterView.OnCheckedChangeListener
        , TextView.OnEditorActionListener
        , TextWatcher
{

    private TextView title;
    private TextView selectedLabel;
    private TextView selectedCount;

    private View listView;
    private ProductListFilterView listFilter;

    /**
     * The user's picks, kept across reloads and filter switches. Membership is tested by product
     * id in isSelected and removeSelected, not by object identity, so a freshly loaded ProductV3
     * with the same id counts as picked.
     */
    private List<ProductV3> selectedProducts = new ArrayList<ProductV3>();

    private View noItemIntroduction;
    private View emptySearchBackgroundImage;

    private View confirmButton;

    /**
     * Target playlist passed to addSongsToPlayList on confirm; the title below is used only in the
     * success toast.
     */
    private String addToPlaylistId;

    private String addToPlaylistTitle;
    private ArrayList<ProductV3> produtcList;

    //实现搜索功能

    private EditText searchEdit;

    /**
     * Null means no load has finished yet: updateViews hides the list and both empty views, and
     * onResume starts a load. An empty list means a load finished with nothing to show.
     */
    private List<ProductV3> data;
    private ListAdapter adapter;
    /**
     * Set only between onResume and onPause; afterTextChanged starts a filter task only while it
     * is true.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addToPlaylistId = getIntent().getStringExtra("extra_id");
        addToPlaylistTitle = getIntent().getStringExtra("extra_title");
        produtcList = getIntent().getParcelableArrayListExtra("extra_product_list");
        setContentView(R.layout.select_product_layout_v3);

        ActionBarHelper.getGartetorActionBar(
                this,
                activityHelper,
                getString(R.string.my_product_select_actionbar_title),
                true,
                null
        );

        noItemIntroduction = findViewById(R.id.empty_background_image);
        listView = findViewById(R.id.list_view);
        emptySearchBackgroundImage = findViewById(R.id.empty_search_background_image);

        title = (TextView) findViewById(R.id.title_text);
        selectedLabel = (TextView) findViewById(R.id.selected_label);
        selectedCount = (TextView) findViewById(R.id.selected_count);
        listFilter = (ProductListFilterView) findViewById(R.id.product_list_filter);

        // A new instance has no data yet, so the filter starts on type 1 before the first load.
        // The change-listener is not registered until onResume.
        if(data ==null) listFilter.setType(1);
        listFilter.setVisibility(View.VISIBLE);
        // Sorting is turned off here, and onSortingChanged ignores any sorting change.
        listFilter.enabledSortingList(false);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new MyProductItemDecoration(this));

        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        AppUtils.isDebuggable(getApplicationContext());

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);

        // Pauses image loading while the list is dragged or settling and resumes it when idle, so
        // covers are not fetched for rows that only scroll past.
        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                switch (newState)
                {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoaderManager.getInstance(SelectProductActivity.this).pause();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoaderManager.getInstance(SelectProductActivity.this).resume();
                        break;
                }
            }
        });

        findViewById(R.id.go_to_store_button).setOnClickListener(this);
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);



        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(this);

        // With data still null, this hides all content views and shows a count of 0 in the title.
        updateViews();

    }
    @Override
    protected void onPause()
    {
        resumed = false;
        super.onPause();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        resumed =true;
        // Loads only while nothing has been loaded, so coming back to the screen keeps the current
        // list and its selection marks. The criteria take the filter type selected at this moment.
        if(data == null ){
            ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
            criteria.setFilter(listFilter.getSelectedTypeString());
            loadProductList(criteria);
        }
        listFilter.setOnCheckedChangeListener(this);
    }

    /**
     * Picks one of three states: data null shows nothing; data empty shows the intro when the
     * search text is blank, or the empty-search image otherwise; data non-empty shows the list.
     * The selected count counts selected items in the current data only, while the confirm button
     * follows selectedProducts. For example, after picking 2 singles and switching to packages,
     * the label counts packages only, but confirm stays enabled.
     */
    private void updateViews()
    {
        if (data == null)
        {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        else if (data.isEmpty())
        {
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim()))
            {
                noItemIntroduction.setVisibility(View.VISIBLE);
                emptySearchBackgroundImage.setVisibility(View.GONE);
            }
            else
            {
                noItemIntroduction.setVisibility(View.GONE);
                emptySearchBackgroundImage.setVisibility(View.VISIBLE);
            }
            listView.setVisibility(View.GONE);
        }
        else
        {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        title.setText(getString(
                listFilter.isSingleSelected() ? R.string.store_hot_title_single : R.string.store_hot_title_package,
                data == null ? 0 : data.size()
        ));

        int selected = 0;
        if(data!=null){
            for (ProductV3 product : data)
            {
                if (product.isSelected())
                {
                    selected++;
                }
            }
        }

        if (listFilter.isSingleSelected())
        {
            selectedLabel.setText(getString(R.string.my_status_bar_selected_count_label));
            selectedCount.setText(getString(R.string.my_status_bar_selected_count, selected));
        }
        else
        {
            selectedLabel.setText(getString(R.string.my_status_bar_selected_count_label_package));
            selectedCount.setText(getString(R.string.my_status_bar_selected_count_package, selected));
        }

        // Picks made under the other filter type still enable confirm, because selectedProducts is
        // not cleared when the type changes.
        confirmButton.setEnabled(!selectedProducts.isEmpty());
    }

    /**
     * Linear scan by product id. onLoadedProductList calls it once per list item, so the cost
     * grows with list size times number of picks.
     */
    private boolean isSelected(ProductV3 product)
    {
        if (selectedProducts.isEmpty())
        {
            return false;
        }

        for (ProductV3 selected : selectedProducts)
        {
            if (selected.getProductId().equals(product.getProductId()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first entry with a matching id. The match is removed after the loop ends
     * because removing inside the for-each would throw ConcurrentModificationException.
     */
    private void removeSelected(ProductV3 product)
    {
        if (selectedProducts.isEmpty())
        {
            return;
        }

        ProductV3 selected = null;
        for (ProductV3 prod : selectedProducts)
        {
            if (prod.getProductId().equals(product.getProductId()))
            {
                selected = prod;
                break;
            }
        }

        if (selected != null)
        {
            selectedProducts.remove(selected);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each edit starts a new filter task. filterData cancels the one before it.
        if(resumed)filterData();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    /**
     * The search key only hides the keyboard and clears focus, because filtering already runs on
     * every text change. Returning true consumes this action; any other action returns false so
     * the default handling applies.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            searchEdit.clearFocus();

            return true;
        }

        return false;
    }


    private void filterData()
    {
        // Cancels the pending filter so only the newest search text can produce a result.
        // FilterDataHandler also compares against this field.
        if(filterApi != null)filterApi.cancelTask();
        filterApi = modelApiBuilder()
                .setPostResultListener(new FilterDataHandler())
                .setPostExceptionListener(new FilterDataHandler())
                .create();

        filterApi.start(new TaskRunner<List<ProductV3>>()
        {
            @Override
            public void run(ModelApi api, TaskResultListener<List<ProductV3>> taskResultListener)
            {
                UsrProductSyncManager manager = UsrProductSyncManager.shared();
                // Type "2" filters packages and "1" filters singles. For any other type string,
                // the runner calls no manager.
                if ("2".equals(listFilter.getSelectedTypeString()))
                {
                    manager.filterUsrPackagedProductList(searchEdit.getText().toString(), taskResultListener);
                }
                else if (("1").equals(listFilter.getSelectedTypeString()))
                {
                    manager.filterUsrSingleProductList(searchEdit.getText().toString(), taskResultListener);
                }
            }
        });
    }

    /**
     * Applies a result only when it comes from the task still held in filterApi. A replaced task's
     * late result is dropped, so a slow older search cannot overwrite a newer one. Both uses are
     * separate instances, and they share state only through filterApi.
     */
    private class FilterDataHandler implements ModelApi.PostResultListener<List<ProductV3>>,
            ModelApi.PostExceptionListener
    {
        @Override
        public boolean postResult(ModelApi api, String action, List<ProductV3> products)
        {
            if (filterApi == api)
            {
                onLoadedProductList(products);
                filterApi = null;
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable ex)
        {
            if (filterApi == api)
            {
                filterApi = null;
            }
            return false;
        }
    }

    /**
     * Pending filter task, or null once it has finished, failed or been replaced.
     */
    private ModelApi filterApi;
    /**
     * Current list fetch. onCheckedChanged cancels it before starting a fetch for the new type.
     */
    private ModelApi api;

    /**
     * One handler serves result, exception and retry for this fetch. Filter "2" fetches packages
     * and anything else fetches singles. The value returned by the manager call is passed to
     * showProgress.
     */
    @Override
    protected void loadProductList(ProductController.ProductListCriteria criteria)
    {
        ListFetchHandler handler = new ListFetchHandler();
        api = modelApiBuilder()
                .setPostResultListener(handler)
                .setPostExceptionListener(handler)
                .setOnRetryListener(handler)
                .create();

        if ("2".equals(criteria.getFilter()))
        {
            api.start(new TaskRunner<List<ProductV3>>()
            {
                @Override
                public void run(ModelApi api, TaskResultListener<List<ProductV3>> listener)
                {
                    api.showProgress(UsrProductSyncManager.shared().asyncFeatchUserPackages(true, listener));
                }
            });
        }
        else
        {
            api.start(new TaskRunner<List<ProductV3>>()
            {
                @Override
                public void run(ModelApi api, TaskResultListener<List<ProductV3>> listener)
                {
                    api.showProgress(UsrProductSyncManager.shared().asyncFeatchUserSingles(true, listener));
                }
            });
        }
    }

    /**
     * A non-empty listing replaces data. An empty or null listing, while nothing has been loaded
     * and packages are selected, switches the filter to type 0 and returns with data still null.
     * For example, a first packages load that comes back empty changes the type instead of showing
     * the intro. Any other empty listing becomes an empty list.
     */
    @Override
    protected void onLoadedProductList(List<ProductV3> listing)
    {
        if (listing != null && !listing.isEmpty())
        {
            data = listing;
        }
        else
        {
            if (data == null && listFilter.isPackageSelected())
            {
                listFilter.setType(0);
                return;
            }

            data = new ArrayList<ProductV3>();
        }
        // Restores selection flags by id on newly loaded objects. It only sets flags to true;
        // items not in selectedProducts keep whatever flag they arrived with.
        if (!selectedProducts.isEmpty())
        {
            for (ProductV3 product : data)
            {
                if (isSelected(product))
                {
                    product.setSelected(true);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    @Instrumented
    public void onClick(View v)
    {
        VdsAgent.onClick(this, v);
        switch (v.getId())
        {
            case R.id.go_to_store_button:
                PlaylistUtils.gotoStore(this);
                break;
            // Product ids go to the playlist in the order they were picked.
            case R.id.confirm_button:
                ArrayList<String> productIds = new ArrayList<String>();

                for (ProductV3 product : selectedProducts)
                {
                    productIds.add(product.getProductId());
                }

                MySongDataManager.Holder.getInstance().addSongsToPlayList(addToPlaylistId, productIds);
                // A single counts as one song and a package counts its singles. For example, 2
                // singles plus one package of 5 singles give 7 in the toast.
                int songCount = 0;
                for (ProductV3 product : selectedProducts)
                {
                    if (product.isSingle())
                    {
                        songCount++;
                    }
                    else
                    {
                        songCount += product.getSinglesSize();
                    }
                }
                AlertDialogUtils.showIconWithTextToast(
                        getApplicationContext(),
                        R.drawable.ic_toast_succeeded,
                        getString(R.string.playlist_toast_add_product_success, songCount, addToPlaylistTitle),
                        Toast.LENGTH_SHORT);

                finish();

                break;
        }
    }

    /**
     * Cancelling stops a late result for the previous type from landing. data is not cleared here,
     * so the old list stays on screen until the new result arrives.
     */
    @Override
    public void onCheckedChanged(int checkedType)
    {
        if(api !=null)api.cancelTask();

        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        searchEdit.clearFocus();
    }

    @Override
    public void onSortingChanged(int sorting)
    {

    }

    /**
     * Handles the network fetch. An exception, a retry request and an empty result all close the
     * progress and fall back to the cached list for the current type.
     */
    private class ListFetchHandler implements ModelApi.PostResultListener<List<ProductV3>>
            , ModelApi.OnRetryListener
            , ModelApi.PostExceptionListener
    {

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable ex)
        {
            api.closeProgress();
            toGetCachedData();
            return true;
        }

        @Override
        public boolean onApiRetry(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager)
        {
            // The fallback is posted to the main handler rather than run inline, and returning
            // true keeps the retry screen from showing.
            api.closeProgress();
            //无网络的时候不显示重试界面
            getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    toGetCachedData();

                }
            });
            return true;
        }

        @Override
        public boolean postResult(ModelApi api, String action, List<ProductV3> products)
        {
            if (products != null && !products.isEmpty())
            {
                // With search text present, the unfiltered list is not shown; filterData runs the
                // search over the user's products for the current type instead.
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim()))
                {

                    onLoadedProductList(products);
                }
                else
                {
                    filterData();
                }
                api.closeProgress();
            }
            else
            {
                api.closeProgress();
                toGetCachedData();
            }

            return true;
        }

        /**
         * Chooses singles or packages by the filter's state when this is called, and reads them
         * from AppModelManager rather than the sync manager. The task is held only in a local, so
         * onCheckedChanged's cancel of api does not reach it.
         */
        private void toGetCachedData()
        {
            ModelApi mApi = modelApiBuilder()
                    .setPostResultListener(new CachedDataHandler())
                    .setPostExceptionListener(new CachedDataHandler())
                    .create();
            if (listFilter.isSingleSelected())
            {
                mApi.start(new TaskRunner<List<ProductV3>>()
                {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> taskResultListener)
                    {
                        api.showProgress(AppModelManager.shared().getUserSingles(taskResultListener));
                    }
                });
            }
            else
            {
                mApi.start(new TaskRunner<List<ProductV3>>()
                {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> taskResultListener)
                    {
                        api.showProgress(AppModelManager.shared().getUserPackages(taskResultListener));
                    }
                });
            }
        }
    }

    /**
     * Uses the same blank-search check as the fetch handler. Here the products go on even when
     * null or empty, so onLoadedProductList decides between the intro, the type switch and an
     * empty list.
     */
    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>>,
            ModelApi.PostExceptionListener
    {
        @Override
        public boolean postResult(ModelApi api, String action, List<ProductV3> products)
        {
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim()))
            {
                onLoadedProductList(products);
            }
            else
            {
                filterData();
            }

            api.closeProgress();

            return true;
        }

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable ex)
        {
            // On failure only the progress closes; data stays as it was, which is still null with
            // all views hidden if nothing had loaded.
            api.closeProgress();
            return false;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener
    {

        class MyViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * The product this recycled row currently shows. Image callbacks compare against it so
             * a late bitmap is not painted over a different product.
             */
            private ProductV3 boundProduct;

            public MyViewHolder(View itemView)
            {
                super(itemView);
            }
        }

        /**
         * Taken from getProductController when the adapter is built in onCreate, and shared by
         * every row view.
         */
        ProductButton.OnProductButtonClicksListener btnListener = getProductController();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            MyProductView productView = (MyProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_product_view, parent, false);
            productView.setOnProductButtonClicksListener(btnListener);
            productView.setActionListener(new MyProductView.ActionListener()
            {
                @Override
                public boolean onProductViewClicked(MyProductView productView)
                {
                    return false;
                }

                // Tests by id before adding or removing, so repeated callbacks for one row do not
                // create duplicates. updateViews then refreshes the count and the confirm button.
                @Override
                public void onItemSelected(MyProductView productView, boolean selected)
                {
                    if (selected)
                    {
                        if (!isSelected(productView.getProduct()))
                        {
                            selectedProducts.add(productView.getProduct());
                        }
                    }
                    else
                    {
                        if (isSelected(productView.getProduct()))
                        {
                            removeSelected(productView.getProduct());
                        }
                    }

                    updateViews();
                }

                @Override
                public boolean onAddToPlaylist(MyProductView productView)
                {
                    return false;
                }

                @Override
                public boolean onRemoveFromPlaylist(MyProductView productView)
                {
                    return false;
                }

                @Override
                public void onShare(MyProductView myProductView)
                {

                }
            });

            return new MyViewHolder(productView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position)
        {
            final ProductV3 item = data.get(position);
            holder.boundProduct = item;

            final MyProductView productView = (MyProductView) holder.itemView;
            productView.bindProduct(item);
            // Select mode is set on every bind because rows are recycled.
            productView.setSelectMode(true);

            ImageLoaderManager.getInstance(SelectProductActivity.this)
                    .loadImage(item.getCover(), new SimpleImageLoadingListener()
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
                        {
                            // If the row was rebound to another product before the load finished,
                            // the reference differs and the bitmap is dropped.
                            if (holder.boundProduct == item)
                                productView.bindCoverImage(bitmap);
                        }
                    });
            // Highlights the current raw search text in the title, so rows bound after each edit
            // show the new match.
            productView.highlightTitle(searchEdit.getText().toString());
        }

        // A Bitmap payload only refreshes the cover image of the item
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position, List<Object> payloads)
        {
            // Only the first payload is examined, and a payload that is not a Bitmap does nothing.
            // With no payloads, the base class performs the full bind through the two-argument
            // overload.
            if (!payloads.isEmpty())
            {
                Object payload = payloads.get(0);
                if (payload instanceof Bitmap)
                {
                    final MyProductView productView = (MyProductView) holder.itemView;
                    Bitmap bitmap = (Bitmap) payload;
                    productView.bindCoverImage(bitmap);
                }
            }
            else
            {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount()
        {
            // Reports zero rows while data is null, so the adapter can be attached before any
            // load.
            return data == null ? 0 : data.size();
        }

        @Override
        @Instrumented
        public void onClick(View v)
        {
            VdsAgent.onClick(this, v);
            switch (v.getId())
            {
                case R.id.checkbox:
                    updateViews();
                    break;
            }
        }
    }
}
