/*
 * Shows, as a grid, every product matching a search keyword within one section, both passed in the
 * launching intent, and reloads it whenever the filter's type or sorting changes. onResume starts
 * the first load. loadAllSearchedResultBySection then picks one AppModelManager query from the
 * section and the filter's state, and AllSearchedResultHandler passes the SearchResultV3 to
 * onLoadedAllSearchedResult, which fills `data`, the list ListAdapter reads. Download progress and
 * product-change callbacks from the base activity patch entries of `data` in place. The filter
 * listener is attached only between onResume and onPause, so filter changes made while paused
 * start no load.
 */
package com.milador.musicplayalong.search;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class MoreSearchedResultActivityV3 extends ProductActivity implements ProductListFilterView.OnCheckedChangeListener {
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_SECTION = "section";

    /**
     * Null until the first result arrives, and set back to null by onProductChanged while paused;
     * null means "load again on the next onResume", and the adapter then reports zero items.
     */
    private List<ProductV3> data;

    private GridLayoutManager listLayoutManager;
    private ListAdapter adapter;
    private ProductListFilterView listFilter;

    private String keyword;
    private int section;

    /**
     * True only between onResume and onPause; onProductChanged reads it to choose between patching
     * rows and discarding the list.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_favorited_layout_v3);

        keyword = getIntent().getStringExtra(KEY_KEYWORD);
        // Defaults to -1 when the extra is absent; onResume loads only for sections 0 to 5, so a
        // missing or out-of-range section leaves the grid empty.
        section = getIntent().getIntExtra(KEY_SECTION, -1);
        // Section 0 gets the "my product" title; every other value, including -1, gets the store
        // title.
        String title = (section == 0) ?
                getString(R.string.search_more_actionbar_title_my_product) : getString(R.string.search_more_actionbar_title_store);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, title, true, null);
        // The column count comes from a resource, so it can differ between configurations.
        int spanCount = getResources().getInteger(R.integer.product_list_column_count);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        listView.setLayoutManager(listLayoutManager);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        // Image loading is paused while the list is dragged or settling and resumed once it is
        // idle, so covers are fetched only after scrolling stops.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoaderManager.getInstance(MoreSearchedResultActivityV3.this).resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoaderManager.getInstance(MoreSearchedResultActivityV3.this).pause();
                        break;
                }
            }
        });
        AppUtils.isDebuggable(getApplicationContext());
        listFilter = (ProductListFilterView) findViewById(R.id.product_list_filter);
        // Section 2 starts with the package type preselected; the no-callback setter keeps this
        // from counting as a user change.
        if (section == 2) {
            listFilter.setTypeWithoutCallback(ProductListFilterView.INDEX_TYPE_PACKAGE);
        }
        listFilter.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(int checked) {
        // The argument is ignored; the reload reads the current type and sorting straight from
        // listFilter.
        loadAllSearchedResultBySection(keyword, section);
    }

    @Override
    public void onSortingChanged(int sorting) {
        loadAllSearchedResultBySection(keyword, section);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Detaching the listener here is what stops filter changes during the paused state from
        // starting loads.
        listFilter.setOnCheckedChangeListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Loads only when no list is held, so returning to this screen keeps the current results;
        // after onProductChanged cleared `data` while paused, this reloads. An empty keyword or a
        // section outside 0 to 5 loads nothing.
        if (data == null && !TextUtils.isEmpty(keyword) && section >= 0 && section <= 5) {
            loadAllSearchedResultBySection(keyword, section);
        }
        // Attached after the initial load so the filter drives every later reload.
        listFilter.setOnCheckedChangeListener(this);
    }

    /**
     * Builds one ModelApi whose results go to AllSearchedResultHandler, then starts a single task.
     * Section 0 runs the user-product queries, sections 3 and 4 run the searchAll queries, and any
     * other section runs the singles or packages queries chosen by the filter type. The sorting
     * picks the ByName, ByTime or ByPrice variant; a sorting value matching none of the three
     * starts no task. Each query's return value goes to showProgress, and the progress is closed
     * in the handler or in an exception callback.
     */
    private void loadAllSearchedResultBySection(final String searchKeyword, final int sectionIndex) {
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        builder.setPostResultListener(new AllSearchedResultHandler());
        ModelApi modelApi = builder.create();
        if (sectionIndex == 0) {
            // Section 0 searches the user's products
            switch (listFilter.getSorting()) {
                case ProductListFilterView.INDEX_SORTING_TITLE:
                    // Section 0 always queries users regardless of the filter type;
                    // onLoadedAllSearchedResult splits the results into singles or packages
                    // afterwards.
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            modelApi.showProgress(AppModelManager.shared().getAllSearchedUsersByName(searchKeyword, taskResultListener));
                        }
                    });
                    break;
                case ProductListFilterView.INDEX_SORTING_TIME:
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            modelApi.showProgress(AppModelManager.shared().getAllSearchedUsersByTime(searchKeyword, taskResultListener));
                        }
                    });
                    break;
                case ProductListFilterView.INDEX_SORTING_PRICE:
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            modelApi.showProgress(AppModelManager.shared().getAllSearchedUsersByPrice(searchKeyword, taskResultListener));
                        }
                    });
                    break;
            }
        } else if (sectionIndex != 3 && sectionIndex != 4) {
            // Other sections pick singles or packages by the filter
            if (listFilter.isSingleSelected()) {
                switch (listFilter.getSorting()) {
                    case ProductListFilterView.INDEX_SORTING_TITLE:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedSinglesByName(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                    case ProductListFilterView.INDEX_SORTING_TIME:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedSinglesByTime(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                    case ProductListFilterView.INDEX_SORTING_PRICE:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedSinglesByPrice(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                }
            } else {
                switch (listFilter.getSorting()) {
                    case ProductListFilterView.INDEX_SORTING_TITLE:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedPackagedsByName(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                    case ProductListFilterView.INDEX_SORTING_TIME:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedPackagedsByTime(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                    case ProductListFilterView.INDEX_SORTING_PRICE:
                        modelApi.start(new TaskRunner<SearchResultV3>() {
                            @Override
                            public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                                modelApi.showProgress(AppModelManager.shared().getAllSearchedPackagedsByPrice(searchKeyword, taskResultListener));
                            }
                        });
                        break;
                }
            }
        } else {
            // Section 3 searches all singles, section 4 all packages
            switch (listFilter.getSorting()) {
                case ProductListFilterView.INDEX_SORTING_TITLE:
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            AppModelManager modelManager = AppModelManager.shared();
                            // sectionIndex is final so the task can read it; here 3 selects
                            // singles and 4 packages, the only two values that reach this branch.
                            if (sectionIndex == 3) {
                                modelApi.showProgress(modelManager.searchAllSinglesByName(searchKeyword, taskResultListener));
                            } else {
                                modelApi.showProgress(modelManager.searchAllPackagedsByName(searchKeyword, taskResultListener));
                            }
                        }
                    });
                    break;
                case ProductListFilterView.INDEX_SORTING_TIME:
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            AppModelManager modelManager = AppModelManager.shared();
                            if (sectionIndex == 3) {
                                modelApi.showProgress(modelManager.searchAllSinglesByTime(searchKeyword, taskResultListener));
                            } else {
                                modelApi.showProgress(modelManager.searchAllPackagedsByTime(searchKeyword, taskResultListener));
                            }
                        }
                    });
                    break;
                case ProductListFilterView.INDEX_SORTING_PRICE:
                    modelApi.start(new TaskRunner<SearchResultV3>() {
                        @Override
                        public void run(ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                            AppModelManager modelManager = AppModelManager.shared();
                            if (sectionIndex == 3) {
                                modelApi.showProgress(modelManager.searchAllSinglesByPrice(searchKeyword, taskResultListener));
                            } else {
                                modelApi.showProgress(modelManager.searchAllPackagedsByPrice(searchKeyword, taskResultListener));
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * A null result returns early and keeps whatever list was shown before.
     */
    private void onLoadedAllSearchedResult(SearchResultV3 searchResult) {
        if (searchResult == null) {
            return;
        }
        // Starts a fresh list, so the previous results are replaced, never merged.
        data = new ArrayList<>();
        if (section == 0) {
            // For the user's products, the filter type keeps only matching entries; a product that
            // is neither single nor package is dropped. Example: with singles selected, results
            // [single A, package B, single C] become [A, C].
            for (ProductV3 product : searchResult.getMyProducts()) {
                if (listFilter.isSingleSelected() && product.isSingle()) {
                    data.add(product);
                }
                if (!listFilter.isSingleSelected() && product.isPackage()) {
                    data.add(product);
                }
            }
        } else {
            // For every other section the list is taken by reference from the result, by filter
            // type; this also applies to sections 3 and 4, so a package filter on section 3 shows
            // the result's packages list.
            if (listFilter.isSingleSelected()) {
                data = searchResult.getSingles();
            } else {
                data = searchResult.getPackageds();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long downloadingPosition, long downloadingSize) {
        if (data == null) {
            return;
        }
        for (ProductV3 product : data) {
            if (product.getProductId().equals(productId)) {
                product.setDownloadingPosition(downloadingPosition);
                product.setDownloadingSize(downloadingSize);
                int newProgressPercent = product.getProgressPercent();

                // findViewByPosition returns null for positions not currently laid out, which the
                // next check handles.
                View view = listLayoutManager.findViewByPosition(data.indexOf(product));
                if (view != null && view instanceof ProductView) {
                    ProductView productView = (ProductView) view;
                    if (productView.getProgressLevel() != newProgressPercent) {
                        productView.setProgressLevel(newProgressPercent);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        if (data == null || products == null) {
            return;
        }
        SparseArray<ProductV3> pros = new SparseArray<>();
        for (ProductV3 product : products) {
            for (ProductV3 myProduct : data) {
                if (myProduct.getProductId().equals(product.getProductId())) {
                    pros.put(data.indexOf(myProduct), product);
                }
            }
        }
        if (pros.size() > 0) {
            // While resumed, rows are patched in place; while paused, the whole list is dropped
            // and onResume fetches it again.
            if (resumed) {
                for (int i = 0; i < pros.size(); i++) {
                    int key = pros.keyAt(i);
                    data.set(key, pros.get(key));
                    adapter.notifyItemChanged(key);
                }
            } else {
                data = null;
            }
        }
    }

    @Override
    protected void onModelApiException(ModelApi caller, int serverStatusCode, String reason) {
        // Only the progress is closed; `data` is unchanged, so the grid keeps the previous results
        // or stays empty.
        caller.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi caller, int serverStatusCode, String reason, List<PackedData.ExceptionPair> exceptions) {
        // Same handling as the overload above: close the progress and keep the current list.
        caller.closeProgress();
    }

    /**
     * Reads the activity's `data` directly, so every change to that field must be followed by a
     * notify call on this adapter.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
        /**
         * One click listener from the product controller is shared by every row and is fetched
         * once, when the adapter is created.
         */
        ProductButton.OnProductButtonClicksListener helperClickListener = getProductController();

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ProductView productView = (ProductView) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_view, viewGroup, false);
            productView.setOnProductButtonClicksListener(helperClickListener);
            productView.setDisablePlayIcon(true);
            return new MyViewHolder(productView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final ProductV3 product = data.get(position);
            // Records which product this holder shows now, so the asynchronous cover callback can
            // tell whether the holder was rebound in the meantime.
            holder.boundProduct = product;
            final ProductView productView = (ProductView) holder.itemView;
            productView.bindProduct(data.get(position));
            try {
                // The target is not tied to the view, so the loader hands the bitmap to
                // setImageBitmap below and this code decides whether to show it.
                ImageLoaderManager.getInstance(MoreSearchedResultActivityV3.this).displayImage(product.getCover(),
                        new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                            @Override
                            public boolean setImageBitmap(Bitmap bitmap) {
                                // If the holder was recycled for another product before the bitmap
                                // arrived, the bitmap is refused, so a stale cover never lands on
                                // the wrong row.
                                if (holder.boundProduct != product) {
                                    return false;
                                }
                                productView.bindCoverImage(bitmap);
                                return true;
                            }
                        });
            } catch (OutOfMemoryError error) {
                // An out-of-memory error while starting the image load is only printed; the row
                // stays bound without a cover.
                error.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // A Bitmap as the first payload updates only the cover, without a full rebind; any
            // other payload does nothing. An empty payload list, as sent by notifyItemChanged
            // without a payload, falls through to the full bind.
            if (!payloads.isEmpty()) {
                if (payloads.get(0) instanceof Bitmap)
                    ((ProductView) holder.itemView).bindCoverImage((Bitmap) payloads.get(0));
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the grid can be drawn before any result arrives.
            return data == null ? 0 : data.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ProductV3 boundProduct;

            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Receives each successful search result, fills the list first and only then closes the
     * progress indicator.
     */
    private class AllSearchedResultHandler implements ModelApi.PostResultListener<SearchResultV3> {
        @Override
        public boolean postResult(ModelApi modelApi, String message, SearchResultV3 entity) {
            onLoadedAllSearchedResult(entity);
            modelApi.closeProgress();
            return true;
        }
    }
}
