/*
 * Lists the user's own products, either singles or packages, in a RecyclerView with a type filter,
 * live text search and a selecting mode for adding products to a playlist. loadProductList starts
 * a network fetch. ListFetchHandler falls back to locally cached products on an exception, a retry
 * or an empty result, and hands a non-empty result to onLoadedProductList, or to filterData while
 * search text is present. filterData runs a local filter whose result reaches onLoadedProductList
 * through FilterDataHandler. The adapter, updateView and the selection code all share the data
 * list, selectedProducts and selectingMode, and updateView is re-run after each change to them.
 * Listeners are registered in onResume and removed in onPause, and the resumed flag gates work
 * triggered by text edits and product changes.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.milador.musicplayalong.special.MyProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class MyProdAllProductsFragmentV3 extends ProductFragment implements FragmentEventsManager.ChildFragmentListener, View.OnClickListener, ProductListFilterView.OnCheckedChangeListener, TextView.OnEditorActionListener, android.text.TextWatcher {
    /**
     * Read from the bundle in onFragmentEvent, together with the "extra_id" key that carries the
     * target playlist id.
     */
    public static final String KEY_SELECTING_MODE = "selecting_mode";
    public static final String KEY_PLAYLIST_TITLE = "playlist_title";

    private ModelApi api;
    /**
     * Handle of the latest local filter task. FilterDataHandler applies a result only while its
     * ModelApi is still this one, so an older filter that finishes late is ignored. The field is
     * reset to null once the result is applied or the task fails.
     */
    private ModelApi filterApi;
    /**
     * Null means nothing is loaded yet, or the list was dropped in onProductChanged while paused.
     * Empty means a load finished with no items. updateView, getItemCount and onResume all treat
     * these two states differently.
     */
    private List<ProductV3> data;
    private View noItemIntroduction;
    private View listView;
    private View selectStatusBar;
    private View selectStatusBarShadow;
    private View emptySearchBackgroundImage;
    private TextView title;
    private TextView selectedLabel;
    private TextView selectedCount;
    private View confirmButton;
    private EditText searchEdit;
    private ProductListFilterView listFilter;
    private ListAdapter adapter;

    /**
     * Kept apart from each item's selected flag and matched by product id. This lets a selection
     * survive a reload that brings in new ProductV3 objects for the same products.
     */
    private List<ProductV3> selectedProducts = new ArrayList<>();
    private boolean selectingMode;
    /**
     * Non-null only while a fragment event has asked to add products to a specific playlist. The
     * confirm button then adds to that playlist directly instead of opening the playlist picker.
     */
    private String addToPlaylistId;
    private String addToPlaylistTitle;
    /**
     * True between onResume and onPause. Text edits start a filter and product changes touch the
     * list only while it is set.
     */
    private boolean resumed;

    public MyProdAllProductsFragmentV3() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.my_product_list_layout_v3, container, false);
        noItemIntroduction = root.findViewById(R.id.empty_background_image);
        listView = root.findViewById(R.id.list_view);
        selectStatusBar = root.findViewById(R.id.select_status_bar);
        selectStatusBarShadow = root.findViewById(R.id.select_status_bar_shadow);
        emptySearchBackgroundImage = root.findViewById(R.id.empty_search_background_image);

        title = (TextView)root.findViewById(R.id.title_text);
        selectedLabel = (TextView)root.findViewById(R.id.selected_label);
        selectedCount = (TextView)root.findViewById(R.id.selected_count);
        listFilter = (ProductListFilterView)root.findViewById(R.id.product_list_filter);
        // Type 1 is selected before anything has loaded. onLoadedProductList switches to type 0
        // when the first load comes back empty while packages are selected.
        if (data == null) {
            listFilter.setType(1);
        }
        listFilter.setVisibility(View.VISIBLE);
        // Sorting is turned off, which matches the empty onSortingChanged below.
        listFilter.enabledSortingList(false);
        RecyclerView recyclerView = (RecyclerView)root.findViewById(R.id.list_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MyProductItemDecoration(getContext()));
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setProductButtonListener(getProductController());
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);
        // Image loading is paused while the list is dragged or settling and resumed once it is
        // idle, so covers are not decoded during a fling.
        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE : {
                        ImageLoader.getInstance().resume();
                        break;
                    }

                    case RecyclerView.SCROLL_STATE_DRAGGING :
                    case RecyclerView.SCROLL_STATE_SETTLING : {
                        ImageLoader.getInstance().pause();
                        break;
                    }
                }
            }
        });
        // The store button may be missing from this layout, hence the null check. The redeem
        // button and the confirm button are handled the same way as this button only where the
        // code checks for null.
        View view = root.findViewById(R.id.go_to_store_button);
        if (view != null) {
            view.setOnClickListener(this);
        }
        root.findViewById(R.id.go_to_redeem_button).setOnClickListener(this);
        confirmButton = root.findViewById(R.id.confirm_button);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        searchEdit = (EditText)root.findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(this);
        // Runs once with data still null, so the empty-state images and the list all start hidden
        // until the first load.
        updateView();
        return root;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            searchEdit.clearFocus();
            handled = true;
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if (resumed) {
            filterData();
        }
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> list) {
        if (list == null || list.isEmpty()) {
            if (data == null && listFilter.isPackageSelected()) {
                listFilter.setType(0);
                return;
            } else {
                data = new ArrayList<>();
            }
        } else {
            data = list;
        }

        // New list objects carry no selection flag, so flags are restored by id. For example, if
        // product A was selected and a reload returns a new object for A, that object is flagged
        // again.
        if (selectingMode && !selectedProducts.isEmpty()) {
            for (ProductV3 p : data) {
                if (isSelected(p)) {
                    p.setSelected(true);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateView();
    }

    @Override
    protected void loadProductList(ProductController.ProductListCriteria criteria) {
        final ListFetchHandler fetchingHandler = new ListFetchHandler();
        api = modelApiBuilder().setPostResultListener(fetchingHandler).
                setPostExceptionListener(fetchingHandler).setOnRetryListener(fetchingHandler).
                setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
        if ("2".equals(criteria.getFilter())) {
            api.start(new TaskRunner<List<ProductV3>>() {
                @Override
                public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                    AppModelManager modelManager = AppModelManager.shared();
                    api.showProgress(modelManager.asyncFeatchUserPackages(true, resultAdapter));
                }
            });
        } else {
            api.start(new TaskRunner<List<ProductV3>>() {
                @Override
                public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                    AppModelManager modelManager = AppModelManager.shared();
                    api.showProgress(modelManager.asyncFeatchUserSingles(true, resultAdapter));
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(int position) {
        if (api != null) {
            api.cancelTask();
        }
        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        searchEdit.clearFocus();
    }

    @Override
    public void onSortingChanged(int position) { }

    /**
     * Cancels the previous filter before starting a new one. The selected type and the search text
     * are read inside run, so the task uses their values at the moment it starts.
     */
    private void filterData() {
        if (filterApi != null) {
            filterApi.cancelTask();
        }
        filterApi = modelApiBuilder().setPostResultListener(new FilterDataHandler()).
                setPostExceptionListener(new FilterDataHandler()).
                setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
        filterApi.start(new TaskRunner<List<ProductV3>>() {
            @Override
            public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                AppModelManager modelManager = AppModelManager.shared();
                // Filters the products stored locally rather than fetching them again, which keeps
                // a filter run on every keystroke cheap.
                modelManager.filterUserProductsFromLocal(listFilter.getSelectedTypeString(), searchEdit.getText().toString(), resultAdapter);
            }
        });
    }

    /**
     * Shows one of three states. Null data hides everything. Empty data shows the no-products
     * image when the trimmed search text is empty and the empty-search image otherwise. Data with
     * items shows the list. For example, an empty result while searching "abc" shows only the
     * empty-search image.
     */
    private void updateView() {
        if (data == null) {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else if (data.isEmpty()) {
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                noItemIntroduction.setVisibility(View.VISIBLE);
                emptySearchBackgroundImage.setVisibility(View.GONE);
            } else {
                noItemIntroduction.setVisibility(View.GONE);
                emptySearchBackgroundImage.setVisibility(View.VISIBLE);
            }
            listView.setVisibility(View.GONE);
        } else {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // The title uses the singles or packages string, with the size of the list currently
        // shown, or 0 before loading.
        title.setText(getString(listFilter.isSingleSelected() ? R.string.store_hot_title_single : R.string.store_hot_title_package, data == null ? 0 : data.size()));
        if (selectingMode) {
            selectStatusBar.setVisibility(View.VISIBLE);
            selectStatusBarShadow.setVisibility(View.VISIBLE);
            // The count covers only flagged items currently in data, while the confirm button
            // follows selectedProducts. For example, with 3 selected and a search showing 1 of
            // them, the bar shows 1 and confirm stays enabled.
            int count = 0;
            if (data != null) {
                for (ProductV3 p : data) {
                    if (p.isSelected()) {
                        count++;
                    }
                }
            }
            if (listFilter.isSingleSelected()) {
                selectedLabel.setText(getString(R.string.my_status_bar_selected_count_label));
                selectedCount.setText(getString(R.string.my_status_bar_selected_count, count));
            } else {
                selectedLabel.setText(getString(R.string.my_status_bar_selected_count_label_package));
                selectedCount.setText(getString(R.string.my_status_bar_selected_count_package, count));
            }
            confirmButton.setEnabled(!selectedProducts.isEmpty());
        } else {
            selectStatusBar.setVisibility(View.GONE);
            selectStatusBarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.confirm_button : {
                List<String> list = new ArrayList<>();
                for (ProductV3 p : selectedProducts) {
                    if (p.isSelected()) {
                        list.add(p.getProductId());
                    }
                }
                if (addToPlaylistId == null) {
                    ActionFlowUtils.openPlaylistAdderForListItem(getContext(), list);
                } else {
                    ProductManager productManager = ProductManager.shared();
                    productManager.addProductsToPlaylist(addToPlaylistId, selectedProducts.toArray(new ProductV3[0]));
                    // The id is copied before the field is cleared, so the navigation below still
                    // has it while the fragment no longer holds a target.
                    String playlistId = addToPlaylistId;
                    addToPlaylistId = null;
                    // The toast counts songs, not products. A single counts as 1 and a package
                    // adds getSinglesSize, so one single plus a package of 5 singles reports 6.
                    int singleCount = 0;
                    for (ProductV3 p : selectedProducts) {
                        if (p.isSingle()) {
                            singleCount++;
                        } else {
                            singleCount += p.getSinglesSize();
                        }
                    }
                    AlertDialogUtils.showIconWithTextToast(getContext(), R.drawable.ic_toast_succeeded, getString(R.string.playlist_toast_add_product_success, singleCount, addToPlaylistTitle), Toast.LENGTH_SHORT);
                    PlaylistUtils.gotoPlaylist(getActivity(), playlistId);
                }
                exitSelectingMode();
                break;
            }

            case R.id.go_to_store_button : {
                PlaylistUtils.gotoStore(getActivity());
                break;
            }

            case R.id.go_to_redeem_button : {
                ActivityStartupHelper.startRedeemActivity(getActivity(), "我的曲庫（無歌曲時）");
                break;
            }
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        if (data != null) {
            Activity activity = getActivity();
            for (final ProductV3 p : data) {
                if (p.getProductId().equals(productId)) {
                    final int currentProgress = p.getProgressPercent();
                    p.setDownloadingPosition(position);
                    p.setDownloadingSize(size);
                    int newProgress = p.getProgressPercent();
                    // only refresh the row when the progress crosses a 10% step
                    if (newProgress / 10 != currentProgress / 10) {
                        // The index is captured in a final local for the posted Runnable. The
                        // refresh is posted to the UI thread and skipped when the fragment has no
                        // activity.
                        final int updateIndex = data.indexOf(p);
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyItemChanged(updateIndex);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        if (data != null && products != null) {
            SparseArray<ProductV3> changeList = new SparseArray<>();
            boolean newDownloadedProduct = false;
            for (ProductV3 product : products) {
                for (ProductV3 p : data) {
                    if (p.getProductId().equals(product.getProductId())) {
                        changeList.put(data.indexOf(p), product);
                        if (p.getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE && product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                            newDownloadedProduct = true;
                        }
                    }
                }
            }
            if (changeList.size() > 0) {
                if (resumed) {
                    // A newly downloaded product triggers a full reload. Otherwise each matched
                    // entry is swapped for its new object and only that row is refreshed.
                    if (newDownloadedProduct) {
                        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
                        criteria.setFilter(listFilter.getSelectedTypeString());
                        loadProductList(criteria);
                    } else {
                        for (int i = 0; i < changeList.size(); i++) {
                            int dataIndex = changeList.keyAt(i);
                            data.set(dataIndex, changeList.get(dataIndex));
                            adapter.notifyItemChanged(dataIndex);
                        }
                    }
                } else {
                    // While paused the list is dropped instead of patched, so that onResume sees
                    // null and reloads it.
                    data = null;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
        modelApi.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> pairs) {
        modelApi.closeProgress();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && selectingMode) {
            exitSelectingMode();
            if (addToPlaylistId != null) {
                addToPlaylistId = null;
            }
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            feMgr.removeChildFragmentListener(this);
        }
        listFilter.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (data == null) {
            ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
            criteria.setFilter(listFilter.getSelectedTypeString());
            loadProductList(criteria);
        }
        listFilter.setOnCheckedChangeListener(this);
        FragmentEventsManager feMgr = FragmentEventsManager.getManager();
        if (feMgr != null) {
            feMgr.addChildFragmentListener(this);
        }
        View rootView = getView();
        if (rootView != null) {
            // The root view takes focus so its key listener receives the back key.
            rootView.setFocusableInTouchMode( true ) ;
            rootView.requestFocus() ;
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed only on key-up while selecting. It leaves selecting mode
                    // and, if a target playlist was set, returns to that playlist. Other keys fall
                    // through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && selectingMode) {
                        exitSelectingMode();
                        if (addToPlaylistId != null) {
                            PlaylistUtils.gotoPlaylist(getActivity(), addToPlaylistId);
                            addToPlaylistId = null;
                        }
                        return true ;
                    }
                    return false ;
                }
            });
        }
    }

    /**
     * Clears the per-item flags and the id list together so the two stay consistent, then redraws
     * every row so the checkboxes disappear.
     */
    private void exitSelectingMode() {
        if (data != null) {
            for (ProductV3 p : data) {
                if (p.isSelected()) {
                    p.setSelected(false);
                }
            }
        }
        selectedProducts.clear();
        selectingMode = false;
        adapter.notifyDataSetChanged();
        updateView();
    }

    @Override
    public boolean onFragmentEvent(String targetTitle, Bundle bundle) {
        boolean handled = false;
        Bundle args = getArguments();
        String myTag = "";
        if (args != null) {
            myTag = args.getString("extra_title", null);
        }
        if (TextUtils.equals(myTag, targetTitle)) {
            if (bundle != null) {
                // Keys missing from the bundle default to false or null, so a matching event
                // without the selecting flag turns selecting mode off and clears the target
                // playlist.
                selectingMode = bundle.getBoolean(KEY_SELECTING_MODE, false);
                addToPlaylistId = bundle.getString("extra_id", null);
                addToPlaylistTitle = bundle.getString(KEY_PLAYLIST_TITLE, null);
                adapter.notifyDataSetChanged();
                updateView();
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Matches by product id, not object identity, because reloads and product changes replace the
     * ProductV3 objects held in data.
     */
    private boolean isSelected(ProductV3 product) {
        boolean found = false;
        if (!selectedProducts.isEmpty()) {
            for (ProductV3 p : selectedProducts) {
                if (p.getProductId().equals(product.getProductId())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Removes the first entry with the same id. Adds are guarded by isSelected, so there is at
     * most one such entry.
     */
    private void removeSelected(ProductV3 product) {
        if (!selectedProducts.isEmpty()) {
            ProductV3 selected = null;
            for (ProductV3 p : selectedProducts) {
                if (p.getProductId().equals(product.getProductId())) {
                    selected = p;
                    break;
                }
            }
            if (selected != null) {
                selectedProducts.remove(selected);
            }
        }
    }

    /**
     * Binds each item of the fragment's data to a MyProductView row. The rows read the fragment's
     * selectingMode and search text, and write to selectedProducts.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {
        private ProductButton.OnProductButtonClicksListener btnListener;

        ListAdapter() {
        }

        void setProductButtonListener(ProductButton.OnProductButtonClicksListener listener) {
            btnListener = listener;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // A click on a checkbox only refreshes the status bar counts.
            switch (v.getId()) {
                case R.id.checkbox : {
                    updateView();
                    break;
                }
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyProductView v = (MyProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_product_view, parent, false);
            v.setActionListener(new MyProductView.ActionListener() {
                @Override
                public void onItemSelected(MyProductView view, boolean selected) {
                    if (selected) {
                        if (!isSelected(view.getProduct())) {
                            selectedProducts.add(view.getProduct());
                        }
                    } else {
                        if (isSelected(view.getProduct())) {
                            removeSelected(view.getProduct());
                        }
                    }

                    updateView();
                }

                @Override
                public boolean onAddToPlaylist(MyProductView view) {
                    view.getProduct().setSelected(true);
                    if (!isSelected(view.getProduct())) {
                        selectedProducts.add(view.getProduct());
                    }
                    selectingMode = true;
                    adapter.notifyDataSetChanged();
                    updateView();
                    return true;
                }

                @Override
                public void onShare(MyProductView view) {
                    getProductController().startProductShareActivityPicker(view.getProduct());
                }

                @Override
                public boolean onRemoveFromPlaylist(MyProductView view) {
                    return false;
                }

                @Override
                public boolean onProductViewClicked(MyProductView view) {
                    ProductV3 product = view.getProduct();
                    boolean handled = false;
                    switch (product.getStatus()) {
                        case ProductV3.PRODUCT_STATUS_IN_HISTORY : {
                            if (product.isSingle()) {
                                btnListener.onProductDownloadClicked(product);
                                handled = true;
                            } else {
                                getProductController().onProductPlayClicked(product);
                                handled = true;
                            }
                            break;
                        }

                        case ProductV3.PRODUCT_STATUS_IN_DEVICE : {
                            btnListener.onProductPlayClicked(product);
                            handled = true;
                            break;
                        }

                        default : {
                            if (product.isPackage()) {
                                getProductController().onProductPlayClicked(product);
                                handled = true;
                            }
                            break;
                        }
                    }

                    return handled;
                }
            });
            v.setOnProductButtonClicksListener(btnListener);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final ProductV3 product = data.get(position);
            final MyProductView productView = (MyProductView)holder.itemView;
            productView.bindProduct(product);
            productView.setSelectMode(selectingMode);
            // The loaded cover is set on this row only if it still shows the same product.
            ImageLoader.getInstance().loadImage(product.getCover(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (productView.getProduct() == product) {
                        productView.bindCoverImage(loadedImage);
                    }
                }
            });
            productView.highlightTitle(searchEdit.getText().toString());
        }

        @Override
        public int getItemCount() {
            // A null data list gives an empty adapter instead of an error.
            return data == null ? 0 : data.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Handles the network fetch. Failures and retries both fall back to the locally cached
     * products through toGetCachedData.
     */
    private class ListFetchHandler implements ModelApi.PostResultListener<List<ProductV3>>, ModelApi.OnRetryListener, ModelApi.PostExceptionListener {
        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            modelApi.closeProgress();
            toGetCachedData();
            return true;
        }

        @Override
        public boolean onApiRetry(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            modelApi.closeProgress();
            // The retry fallback is posted to the main handler instead of running inline within
            // the retry callback.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    toGetCachedData();
                }
            });
            return true;
        }

        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
            // An empty network result also falls back to the cache. A non-empty result is shown
            // directly only when the search text is blank. Otherwise filterData reruns the local
            // filter, and the fetched list itself is not displayed.
            if (result == null || result.isEmpty()) {
                modelApi.closeProgress();
                toGetCachedData();
            } else {
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    onLoadedProductList(result);
                } else {
                    filterData();
                }
                modelApi.closeProgress();
            }
            return true;
        }

        /**
         * Reads cached singles when the singles type is selected and cached packages otherwise.
         * The choice comes from isSingleSelected, not from the criteria filter string.
         */
        private void toGetCachedData() {
            final ModelApi api = modelApiBuilder().setPostResultListener(new MyProdAllProductsFragmentV3.CachedDataHandler()).
                    setPostExceptionListener(new MyProdAllProductsFragmentV3.CachedDataHandler()).
                    setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
            if (listFilter != null && listFilter.isSingleSelected()) {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        AppModelManager modelManager = AppModelManager.shared();
                        api.showProgress(modelManager.getUserSingles(resultAdapter));
                    }
                });
            } else {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        AppModelManager modelManager = AppModelManager.shared();
                        api.showProgress(modelManager.getUserPackages(resultAdapter));
                    }
                });
            }
        }
    }

    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
            // A null or empty cached result still goes through onLoadedProductList, which turns it
            // into the empty state or the type switch.
            if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                onLoadedProductList(result);
            } else {
                filterData();
            }
            modelApi.closeProgress();
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            modelApi.closeProgress();
            return false;
        }
    }

    private class FilterDataHandler implements ModelApi.PostResultListener<List<ProductV3>>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
            // Results from a filter that has since been replaced or cancelled are dropped.
            // Clearing the field afterwards lets the next filterData skip cancelling a finished
            // task.
            if (filterApi == modelApi) {
                onLoadedProductList(result);
                filterApi = null;
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            // A failed filter leaves the current list unchanged and only releases the handle.
            if (filterApi == modelApi) {
                filterApi = null;
            }
            return false;
        }
    }

}
