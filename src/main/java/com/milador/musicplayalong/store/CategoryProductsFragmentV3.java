/*
 * Shows the products of one store category in a grid, with a filter view that switches between
 * single products and packages. On resume it first obtains the category list through
 * getProductCategory, falling back to asyncFeatchProductCategories when that comes back empty, and
 * then loads the products for the category and the selected filter type. A failed or unusable
 * product result falls back to getCategoryPackages or getCategorySingles. Every product result
 * ends in onLoadedProductList, which stores it in data, hands it to the adapter and refreshes the
 * label, title count and empty view through updateViews. Download-progress and product-change
 * callbacks patch entries of data in place, and the filter listener is attached only between
 * onResume and onPause.
 */
package com.milador.musicplayalong.store;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CategoryProductsFragmentV3 extends ProductFragment implements ProductListFilterView.OnCheckedChangeListener {
    /**
     * Read from the "extra_id" argument; stays null when the fragment has no arguments. It is the
     * category id used by the category lookup and by every product query.
     */
    private String categoryId;
    private TextView title, emptyBackgroundImage;
    private TextView labelText;
    private ImageView labelBackground, labelIcon;
    /**
     * Null until a category result arrives, and onResume treats null as "load categories first".
     * It becomes an empty list when asyncFeatchProductCategories returns null.
     */
    List<ProductCategory> categoryList;
    /**
     * Null means no product list has been accepted yet, so onResume starts a product load.
     * onProductChanged also resets it to null while paused, which forces a fresh load on the next
     * resume.
     */
    private List<ProductV3> data;
    private ProductListAdapter adapter;
    private RecyclerView listView;
    private ProductListFilterView listFilter;

    /**
     * Replaced from R.integer.product_list_column_count in onCreateView; the span lookup also uses
     * it as the footer's span.
     */
    private int LIST_COLUMN_NUMBER = 1;
    private GridLayoutManager listLayoutManager;
    /**
     * Holds the latest product-list ModelApi so that onCheckedChanged can cancel it; both
     * loadProductList and toGetCachedData reassign it.
     */
    private ModelApi api;
    /**
     * True between onResume and onPause; onProductChanged uses it to choose between patching rows
     * and dropping data.
     */
    private boolean resumed;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();
        if (params != null) {
            categoryId = params.getString("extra_id", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the layout manager is built, so the grid and the footer span use the same
        // column count.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer spans the full row
                return listView.getAdapter().getItemViewType(position) == ProductListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter();
        listView.setAdapter(adapter);
        // Data is null on first creation. When the view is recreated after a load, the kept list
        // is shown again, and onResume does not reload it because data is no longer null.
        adapter.setProductList(data);
        adapter.setProductButtonListener(getProductController());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch(newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Image loading is paused while the list is dragged or settling and
                        // resumed once it is idle, so images only load while scrolling is stopped.
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                    default:
                        break;
                }
            }
        });
        title = (TextView) v.findViewById(R.id.title_text);
        emptyBackgroundImage = (TextView) v.findViewById(R.id.empty_background_image);
        listFilter = (ProductListFilterView) v.findViewById(R.id.product_list_filter);
        // The package type is forced only before the first load. This happens before the listener
        // is attached two lines below, so the change does not reach onCheckedChanged.
        if (data == null) listFilter.setType(ProductListFilterView.INDEX_TYPE_PACKAGE);
        listFilter.setVisibility(View.VISIBLE);
        listFilter.setOnCheckedChangeListener(this);
        // Sorting is turned off, and onSortingChanged is left empty.
        listFilter.enabledSortingList(false);
        View labelArea = v.findViewById(R.id.label_area);
        labelArea.setVisibility(View.VISIBLE);
        labelText = (TextView) v.findViewById(R.id.label_text);
        labelText.setVisibility(View.VISIBLE);
        labelIcon = (ImageView) v.findViewById(R.id.label_icon);
        labelIcon.setVisibility(View.VISIBLE);
        labelBackground = (ImageView) v.findViewById(R.id.label_background);
        labelBackground.setVisibility(View.VISIBLE);
        v.findViewById(R.id.label_shadow).setVisibility(View.VISIBLE);
        // On first creation categoryList and data are usually still null, so only the title (count
        // 0) and the empty view are set here.
        updateViews();
        return v;
    }

    @Override
    public void onPause() {
        resumed = false;
        // Detaching the listener keeps filter changes made while paused from starting loads;
        // onResume attaches it again after any load it starts.
        listFilter.setOnCheckedChangeListener(null);
        CoverView.stopMP3(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // With categoryList null, the category chain runs and ends in a product load. With
        // categories present but no data, only the product list is loaded. With both present,
        // nothing is reloaded.
        if (categoryList == null) {
            // 尝试从缓存读取数据
            loadCategoryList();
        }
        else if (data == null) {
            // 远程获取
            ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
            criteria.setCategory(categoryId);
            criteria.setFilter(listFilter.getSelectedTypeString());
            loadProductList(criteria);
        }
        listFilter.setOnCheckedChangeListener(this);
    }

    private void loadCategoryList() {
        ModelApi api = modelApiBuilder().setPostResultListener(new CategoryHandler()).setPostExceptionListener(new CategoryHandler()).create();
        // Copied into a final local so that the task runner can capture it.
        final String cid = categoryId;
        api.start(new TaskRunner<List<ProductCategory>>() {
            @Override
            public void run(ModelApi api, TaskResultListener<List<ProductCategory>> resultAdapter) {
                AppModelManager manager = AppModelManager.shared();
                api.showProgress(manager.getProductCategory(null, cid, resultAdapter));
            }
        });
    }

    @Override
    public void onCheckedChanged(int position) {
        // The pending product load is cancelled before a new one is started for the newly selected
        // type.
        if (api != null) api.cancelTask();
        ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
        criteria.setCategory(categoryId);
        criteria.setFilter(listFilter.getSelectedTypeString());
        loadProductList(criteria);
    }

    @Override
    public void onSortingChanged(int position) {
    }

    /**
     * The label part runs only once categories are loaded and one matches categoryId. The icon
     * part also needs a laid-out icon: while its width or height is still 0, the icon stays empty
     * until a later call.
     */
    private void updateViews() {
        if (categoryList != null) {
            ProductCategory category = getProductCategoryById(categoryList, categoryId);
            if (category != null) {
                labelText.setText(category.getCategoryDisplayName());
                labelBackground.setBackgroundResource(category.getColorRes());
                labelBackground.setImageResource(category.getBackgroundRes());
                // Clears the previous bitmap before the category image is requested for the icon.
                labelIcon.setImageBitmap(null);

                if (labelIcon.getWidth() != 0 && labelIcon.getHeight() != 0) {
                    // Builds a background bitmap at the icon's size from the category colour, the
                    // avatar stroke width and card_bg02, placed behind the category image.
                    Bitmap targetBitmap = BitmapUtils.getCroppedBitmapV3(
                            labelIcon.getWidth(), labelIcon.getHeight(),
                            ContextCompat.getColor(getActivity(), category.getColorRes()),
                            getResources().getDimensionPixelSize(R.dimen.aja_avatar_stroke_width),
                            ContextCompat.getColor(getActivity(), R.color.card_bg02));

                    labelIcon.setBackground(new BitmapDrawable(getResources(), targetBitmap));

                    // The padding is 5% of the icon width; for example, a 200 px icon gets 10 px
                    // of padding on each side.
                    int padding = labelIcon.getWidth()/20;

                    labelIcon.setPadding(padding, padding, padding, padding);

                    ImageLoader.getInstance().displayImage(category.getFileUrl(), new ImageViewAware(labelIcon));
                }
            }
        }

        // The count comes from data, or 0 while it is null. For example, 12 loaded singles format
        // store_hot_title_single with 12.
        int resId = listFilter.isSingleSelected() ? R.string.store_hot_title_single : R.string.store_hot_title_package;
        title.setText(getString(resId, data == null ? 0 : data.size()));
        // The empty view shows both before the first load and after an empty result.
        emptyBackgroundImage.setVisibility(data == null || data.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void loadProductList(final ProductController.ProductListCriteria criteria) {
        // The task uses the criteria's category, not the categoryId field.
        final String criteriaCategoryId = criteria.getCategory();
        // The filter string decides which fetch runs, but DataListHandler later picks singles or
        // packages from the filter selection current at result time.
        final String productType = criteria.getFilter();

        // Creates new handler instances for this load and stores the api in the field so that a
        // filter change can cancel it.
        api = modelApiBuilder().setPostResultListener(new DataListHandler()).setPostExceptionListener(new DataListHandler()).create();
        // Only the filter string "2" takes the packages fetch. Any other value, including null,
        // fetches singles.
        if ("2".equals(productType)) {
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    AppModelManager manager = AppModelManager.shared();
                    api.showProgress(manager.asyncFeatchCategoryPackages(null, criteriaCategoryId, resultAdapter));
                }
            });
        }
        else {
            api.start(new TaskRunner<StoreProducts>() {
                @Override
                public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
                    AppModelManager manager = AppModelManager.shared();
                    api.showProgress(manager.asyncFeatchCategorySingles(null, criteriaCategoryId, resultAdapter));
                }
            });
        }
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> productList) {
        // 数据为空、尚未加载过且选中套装时，切换过滤类型.
        if (productList == null || productList.isEmpty()) {
            // Before the first successful load, an empty package result switches the filter to
            // singles and returns, leaving data null. Later empty results become an empty list
            // instead.
            if (data == null && listFilter.isPackageSelected()) {
                // Returns without touching the adapter or the views, so the previous adapter
                // content and the empty view stay as they were.
                listFilter.setType(ProductListFilterView.INDEX_TYPE_SINGLE);
                return;
            }
            else {
                data = new ArrayList<>();
            }
        }
        else {
            data = productList;
        }

        adapter.setProductList(data);
        updateViews();
        // Every accepted load, including one after a filter switch, scrolls back to the first row.
        listLayoutManager.scrollToPosition(0);
    }

    @Override
    protected void onProductDownloadingProgressChanged(String downloadingProductId, long position, long size) {
        // Progress that arrives before any list is loaded is ignored.
        if (data == null) return;

        for (ProductV3 p : data) {
            // Matches on product id. Only the first matching entry is updated, because of the
            // break below.
            if (p == null || !p.getProductId().equals(downloadingProductId)) continue;
            p.setDownloadingPosition(position);
            p.setDownloadingSize(size);

            int newProgress = p.getProgressPercent();
            // Only a row that is currently laid out and is a ProductView gets its level set here,
            // and only when the percentage actually changed. Rows off screen are not touched.
            View v = listLayoutManager.findViewByPosition(data.indexOf(p));
            if (v != null && v instanceof ProductView) {
                ProductView pv = (ProductView) v;
                if (pv.getProgressLevel() != newProgress) pv.setProgressLevel(newProgress);
            }
            break;
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> productList) {
        // Does nothing before the first load or for a null update list.
        if (data == null || productList == null) return;

        // 查找change列表
        SparseArray<ProductV3> changeList = new  SparseArray<>();
        // Compares every update against every loaded entry, so the cost grows with both list
        // sizes.
        for (ProductV3 newProduct : productList) {
            for (ProductV3 p : data) {
                if (p.getProductId().equals(newProduct.getProductId())) {
                    changeList.put(data.indexOf(p), newProduct);
                }
            }
        }

        // 如果有，就更新一下，没有则不需要操作
        if (changeList.size() > 0) {
            // While resumed, each changed entry is replaced in place and only its row is notified.
            if (resumed) {
                for (int i = 0; i < changeList.size(); i++) {
                    int pos = changeList.keyAt(i);
                    data.set(pos, changeList.get(pos));
                    adapter.notifyItemChanged(pos);
                }
            } else {
                // While paused, the list is dropped instead, so the next onResume reloads it in
                // full.
                data = null;
            }
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int exType, String description) {
        // Both exception overloads only close the progress; no cached fallback is started from
        // here.
        modelApi.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int exType, String description, List<PackedData.ExceptionPair> exceptions) {
        modelApi.closeProgress();
    }

    /**
     * Receives the getProductCategory result. An empty or null list starts
     * asyncFeatchProductCategories through ProductCategoryHandler; otherwise the list is kept and
     * the product load starts at once.
     */
    private class CategoryHandler implements ModelApi.PostResultListener<List<ProductCategory>>, ModelApi.PostExceptionListener  {

        @Override
        public boolean postResult(ModelApi modelApi, String taskId, List<ProductCategory> data) {
            modelApi.closeProgress();
            if (data == null || data.isEmpty()) {
                // 到服务器端获取Product Category数据
                ModelApi dmApi = modelApiBuilder().setPostResultListener(new ProductCategoryHandler())
                        .setPostExceptionListener(new ProductCategoryHandler()).create();
                dmApi.start(new TaskRunner<List<ProductCategory>>(){
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductCategory>> resultAdapter) {
                        AppModelManager manager = AppModelManager.shared();
                        api.showProgress(manager.asyncFeatchProductCategories(null, resultAdapter));
                    }
                });
            }
            else {
                // updateViews is not called here, so the label appears when onLoadedProductList
                // runs after the product load.
                categoryList = data;
                ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
                criteria.setCategory(categoryId);
                criteria.setFilter(listFilter.getSelectedTypeString());
                loadProductList(criteria);
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            modelApi.closeProgress();
            return false;
        }
    }

    /**
     * Receives the asyncFeatchProductCategories result and ends the category chain in every case.
     */
    private class ProductCategoryHandler implements ModelApi.PostResultListener<List<ProductCategory>>, ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi modelApi, String taskId, List<ProductCategory> data) {
            modelApi.closeProgress();

            if (data == null) {
                // A null result stores an empty list and starts no product load. Because
                // categoryList is now non-null while data is null, the next onResume goes straight
                // to the product load.
                categoryList = new ArrayList<>();
            }
            else {
                categoryList = data;

                ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
                criteria.setCategory(categoryId);
                criteria.setFilter(listFilter.getSelectedTypeString());
                loadProductList(criteria);
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            modelApi.closeProgress();
            return false;
        }
    }

    /**
     * Chooses singles or packages from the current filter selection. A null result, a null chosen
     * list or an exception all fall back to toGetCachedData, while an empty non-null list goes to
     * onLoadedProductList.
     */
    private class DataListHandler implements ModelApi.PostResultListener<StoreProducts>, ModelApi.PostExceptionListener {

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            modelApi.closeProgress();
            toGetCachedData();
            return true;
        }

        @Override
        public boolean postResult(ModelApi modelApi, String taskId, StoreProducts data) {
            if (data != null) {
                List<ProductV3> list;
                // A selection that is not single takes the packages list.
                if (listFilter.isSingleSelected()) list = data.getSingles(); else list = data.getPackages();
                if (list == null) {
                    modelApi.closeProgress();
                    toGetCachedData();
                }
                else {
                    onLoadedProductList(list);
                    modelApi.closeProgress();
                }
            }
            else {
                modelApi.closeProgress();
                toGetCachedData();
            }

            return true;
        }

        private void toGetCachedData() {
            // This api has no exception listener. The query uses the categoryId field and the
            // filter selection at call time, not the criteria of the failed load.
            api = modelApiBuilder().setPostResultListener(new CachedDataHandler()).create();
            final String cid = categoryId;

            if (listFilter.isPackageSelected()) {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        AppModelManager manager = AppModelManager.shared();
                        api.showProgress(manager.getCategoryPackages(null, cid, resultAdapter));
                    }
                });
            }
            else {
                api.start(new TaskRunner<List<ProductV3>>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
                        AppModelManager manager = AppModelManager.shared();
                        api.showProgress(manager.getCategorySingles(null, cid, resultAdapter));
                    }
                });
            }
        }
    }

    /**
     * Passes the cached result on even when it is null or empty; onLoadedProductList then either
     * switches the filter or stores an empty list.
     */
    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>> {
        @Override
        public boolean postResult(ModelApi modelApi, String taskId, List<ProductV3> data) {
            onLoadedProductList(data);
            modelApi.closeProgress();
            return true;
        }
    }

    /**
     * Returns the first non-null category whose id equals catId, with TextUtils.equals also
     * matching two nulls, or null when none matches. Each match gets a colour picked at random
     * from StoreCategoryFragmentV3.BG_COLOR_LIST, so each updateViews call may recolour the label.
     */
    private ProductCategory getProductCategoryById(final List<ProductCategory> categoryList, final String catId) {
        ProductCategory category = null;
        for (ProductCategory c : categoryList) {
            if (c == null || !TextUtils.equals(c.getCategoryId(), catId)) continue;
            category = c;
            int[] colorList = StoreCategoryFragmentV3.BG_COLOR_LIST;
            Random ran = new Random();
            category.setColorRes(colorList[ran.nextInt(colorList.length)]);
            break;
        }
        return category;
    }
}
