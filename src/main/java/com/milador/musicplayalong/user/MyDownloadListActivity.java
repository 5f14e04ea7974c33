/*
 * Shows the products recorded as downloaded in the local database, split into a singles tab
 * (product type "1") and a packages tab chosen by a segmented radio group. Each load queries the
 * whole list through DBManager, splits it, rebuilds the cache of the tab checked at that moment
 * and copies that cache into data, the one list the RecyclerView adapter reads. The first resume
 * seeds data with a loading placeholder, and binding that placeholder starts the query. Later
 * resumes and tab switches query again directly. Product change events and the row delete callback
 * remove rows from data in place and update the count label.
 */
package com.milador.musicplayalong.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.DownloadProductView;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.db.DBManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.socialize.ShareAction;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyDownloadListActivity extends ProductActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Stable id of the loading placeholder; it stays below the product id base of 1000, so it
     * cannot equal a product row id.
     */
    private static final long ID_ITEM_LOADING = 1;
    private static final long ID_BASE_PRODUCT_LIST = 1_000;

    /**
     * One adapter row: either a loading placeholder carrying the page number to load, or a product
     * row carrying its product; id is the stable id that getItemId returns.
     */
    private static class AdapterData {
        static final int VIEW_TYPE_LOADING = 1;
        static final int VIEW_TYPE_PRODUCT = 2;

        int viewType;
        long id;
        ProductV3 product;
        int pageNumber;

        static AdapterData createLoadingData(long id, int pageNumber) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_LOADING;
            data.id = id;
            data.pageNumber = pageNumber;

            return data;
        }

        /**
         * Builds product rows whose id is baseId plus the index that indexOf finds for the
         * product; with base 1000, the third of three distinct products gets 1002. A null list
         * yields an empty list, not null.
         */
        static List<AdapterData> createProductListData(long baseId, List<ProductV3> products) {
            List<AdapterData> list = new ArrayList<>();
            if (products == null) {
                return list;
            }
            for (ProductV3 product : products) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_PRODUCT;
                data.id = baseId + products.indexOf(product);
                data.product = product;
                list.add(data);
            }

            return list;
        }
    }

    private ListAdapter mAdapter;
    /**
     * Rows currently shown; the adapter reads this list and the handlers below change it, so each
     * change must be followed by a notify call on the adapter.
     */
    private List<AdapterData> data = new ArrayList<>();
    private boolean theFirstTimeDataLoaded = true;
    /**
     * True between onResume and onPause; updateViews and onProductChanged do nothing while it is
     * false.
     */
    private boolean resumed;
    private EditText searchEdit;
    private SegmentedGroup mSegmentedGroup;
    private RadioButton rb_single, rb_package;
    private TextView mTvListSize;

    /**
     * Per-tab caches of the last loaded rows; a tab switch shows the cache of the checked tab
     * until the fresh query result arrives.
     */
    private List<AdapterData> singles = new ArrayList<>();
    private List<AdapterData> packages = new ArrayList<>();

    @Override
    @SuppressLint("ResourceType")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_product_download_item), true, null);
        setContentView(R.layout.my_product_list_layout_v3);

        mSegmentedGroup = (SegmentedGroup) findViewById(R.id.segmentedGroup);
        rb_single = (RadioButton) findViewById(R.id.rb_single);
        rb_package = (RadioButton) findViewById(R.id.rb_package);
        // The singles button starts highlighted with w1 and the packages button dimmed with t1;
        // onCheckedChanged swaps these colors.
        rb_single.setTextColor(getResources().getColor(R.color.w1));
        rb_package.setTextColor(getResources().getColor(R.color.t1));
        // The listener is attached only when the layout has the group; without it isSingleFilter
        // is always false, so the packages branch and label are used everywhere.
        if (mSegmentedGroup != null) {
            mSegmentedGroup.setOnCheckedChangeListener(this);
        }

        mTvListSize = (TextView) findViewById(R.id.tv_list_size);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new MyProductItemDecoration(0, 0, 0));
        mAdapter = new ListAdapter();
        listView.setAdapter(mAdapter);

        AppUtils.isDebuggable(getApplicationContext());
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateViews();


        // On the first resume a placeholder row is added instead of querying; binding it later
        // posts the load of page 1.
        if (data.isEmpty()) {
            data.add(AdapterData.createLoadingData(ID_ITEM_LOADING, 1));
        } else {
            // Later resumes query the database again and replace the rows with the result.
            loadDataListByPage(1);
        }

    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    /**
     * 加载数据
     *
     * @param pageNumber
     */
    private void loadDataListByPage(int pageNumber) {
        // Subscribes to the database's download list; each emitted list replaces the rows through
        // onLoadDataList, and an error only logs its stack trace, leaving the rows as they were.
        subscribe(DBManager.Holder.getInstance().getMyDownloadProductList(), new RxUtils.SimpleSubscriber<List<ProductV3>>() {
            @Override
            public void onNext(List<ProductV3> productList) {
                onLoadDataList(pageNumber, productList);
            }

            @Override
            public void onError(Throwable tr) {
                super.onError(tr);
                tr.printStackTrace();
            }
        });
    }


    /**
     * 加载完成后按单曲/合辑拆分数据
     *
     * @param pageNumber
     * @param productList
     */
    @UiThread
    private void onLoadDataList(int pageNumber, List<ProductV3> productList) {
        data.clear();

        List<ProductV3> singlesList = new ArrayList<>();
        List<ProductV3> packagesList = new ArrayList<>();
        // An empty result leaves both lists empty, so the checked tab's cache and the shown rows
        // end up empty.
        if (productList.size() > 0) {
            singlesList.clear();
            packagesList.clear();
            for (ProductV3 product : productList) {
                // Only product type "1" counts as a single; every other type goes to packages.
                if (product.getProductType().equals("1")) {
                    singlesList.add(product);
                } else {
                    packagesList.add(product);
                }
            }
        }

        // Only the checked tab's cache is rebuilt; the other tab keeps its previous rows until it
        // is checked and reloaded.
        if (isSingleFilter()) {
            singles.clear();
            singles.addAll(AdapterData.createProductListData(ID_BASE_PRODUCT_LIST, singlesList));
        } else {
            packages.clear();
            packages.addAll(AdapterData.createProductListData(ID_BASE_PRODUCT_LIST, packagesList));
        }
        // data now holds the same AdapterData objects as the cache, so ids agree between the two.
        this.data.addAll(isSingleFilter() ? singles : packages);

        this.mAdapter.notifyDataSetChanged();
        setListSize(data.size());
        updateViews();
    }

    private void setListSize(int size) {

        // The format string depends on the checked tab and takes the row count as its argument;
        // for example, 3 rows under singles fill store_hot_title_single with 3.
        mTvListSize.setText(isSingleFilter() ?
                getString(R.string.store_hot_title_single, size) : getString(R.string.store_hot_title_package, size));
    }

    @UiThread
    private void onFilterDataList(List<ProductV3> products) {
        data.clear();
        data.addAll(AdapterData.createProductListData(ID_BASE_PRODUCT_LIST, products));

        ((RecyclerView) findViewById(R.id.list_view)).getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onProductChanged(@Nullable List<ProductV3> changedProductList) {
        // Changes are ignored while paused, when nothing changed, or when no rows are shown.
        if (!resumed || changedProductList == null || changedProductList.isEmpty() || this.data.isEmpty()) {
            return;
        }
        final SparseArray<ProductV3> removeList = new SparseArray<>();
        for (ProductV3 product : changedProductList) {
            // A row is marked when its product id matches a changed product whose new status is
            // anything but PRODUCT_STATUS_IN_DEVICE. The SparseArray is keyed by row index, which
            // keeps the keys sorted ascending and collapses repeated marks of the same row.
            for (AdapterData row : this.data) {
                if (row.product != null && row.product.getProductId().equals(product.getProductId()) &&
                        product.getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                    removeList.put(this.data.indexOf(row), product);
                }
            }
        }

        if (removeList.size() > 0) {
            // Removal is posted to the main handler so data and the adapter change together on the
            // main thread.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.Adapter adapter = ((RecyclerView) findViewById(R.id.list_view)).getAdapter();
                    // 从后往前删除，避免前面的删除使后面的下标错位
                    for (int i = removeList.size() - 1; i >= 0; i--) {
                        // For marked rows 2 and 5, row 5 is removed first, so row 2 still sits at
                        // index 2 when its turn comes.
                        int index = removeList.keyAt(i);
                        data.remove(index);
                        adapter.notifyItemRemoved(index);
                    }

                }
            });
        }


        setListSize(data.size());
    }


    /**
     * Does nothing while paused; otherwise it hides the empty-list and empty-search backgrounds
     * and the selection bar with its shadow.
     */
    private void updateViews() {
        if (!resumed) {
            return;
        }


        findViewById(R.id.empty_background_image).setVisibility(View.GONE);
        findViewById(R.id.empty_search_background_image).setVisibility(View.GONE);
        findViewById(R.id.select_status_bar).setVisibility(View.GONE);
        findViewById(R.id.select_status_bar_shadow).setVisibility(View.GONE);
    }


    private boolean isSingleFilter() {
        // Returns false when the layout has no group, so callers then take the packages branch.
        return mSegmentedGroup != null && mSegmentedGroup.getCheckedRadioButtonId() == R.id.rb_single;
    }

    private boolean isPackageFilter() {
        return mSegmentedGroup != null && mSegmentedGroup.getCheckedRadioButtonId() == R.id.rb_package;
    }

    @Override
    @Instrumented
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        VdsAgent.onCheckedChanged(this, radioGroup, i);
        // The checked button gets color w1 and the other gets t1; any id other than rb_single is
        // treated as packages.
        if (i == R.id.rb_single) {
            rb_single.setTextColor(getResources().getColor(R.color.w1));
            rb_package.setTextColor(getResources().getColor(R.color.t1));
        } else {
            rb_single.setTextColor(getResources().getColor(R.color.t1));
            rb_package.setTextColor(getResources().getColor(R.color.w1));
        }
        // The cached rows of the newly checked tab are shown at once, and the query started here
        // replaces them when its result arrives.
        data.clear();
        if (isSingleFilter()) {
            data.addAll(singles);
            loadDataListByPage(1);
        } else {
            data.addAll(packages);
            loadDataListByPage(1);
        }
        setListSize(data.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over data, with stable ids taken from AdapterData.id. It is also a click listener
     * that opens the detail screen of the ProductV3 stored in the clicked view's tag.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        private ShareAction mShareAction;

        public ListAdapter() {
            setHasStableIds(true);
        }


        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            ProductV3 product = (ProductV3) v.getTag();
            Intent intent = ProductCardUtils.gotoProductDetail(MyDownloadListActivity.this, product.getProductId(), false);
            startActivity(intent);
        }

        @Nullable
        private AdapterData getDataItemById(long id) {
            for (AdapterData row : MyDownloadListActivity.this.data) {
                if (row.id == id) {
                    return row;
                }
            }

            return null;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    // Loading rows are a plain ProgressBar that fills the width.
                    view = new ProgressBar(parent.getContext());
                    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case AdapterData.VIEW_TYPE_PRODUCT:
                    DownloadProductView itemView = new DownloadProductView(parent.getContext());
                    itemView.setOnClickListener(new DownloadProductView.OnClickListener() {

                        @Override
                        public boolean onClick(long itemId, int action) {
                            AdapterData data = getDataItemById(itemId);
                            if (data == null) {
                                return false;
                            }
                            if (action == 1 || action == 2 || action == 3) {
                                return data.product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE;
                            } else if (action == 4) {
                                return true;
                            } else if (action == 5) {
                                Intent intent = null;
                                // Singles open their product detail; packages open
                                // DownloadPackageContentActivity with their singles' ids under
                                // "package_single_productIds".
                                if (data.product.isSingle()) {
                                    intent = ProductCardUtils.gotoProductDetail(MyDownloadListActivity.this, data.product);
                                } else {
                                    List<String> singleIds = null;
                                    try {
                                        // The ids come from the comma-joined string, so "a,b"
                                        // gives [a, b]; if reading or splitting throws, they are
                                        // collected from the package's singles instead.
                                        String joinedIds = data.product.getSingleIds();
                                        String[] ids = joinedIds.split(",");
                                        singleIds = new ArrayList<>(Arrays.asList(ids));
                                    } catch (Exception e) {
                                        singleIds = new ArrayList<>();
                                        for (ProductV3 product : data.product.getSingles()) {
                                            singleIds.add(product.getProductId());
                                        }
                                    }
                                    intent = new Intent(Intent.ACTION_VIEW);
                                    intent.putStringArrayListExtra("package_single_productIds", (ArrayList<String>) singleIds);
                                    intent.setClass(getApplicationContext(),
                                            DownloadPackageContentActivity.class);
                                }
                                startActivity(intent);
                            }
                            return false;
                        }
                    });
                    view = itemView;
                    break;
            }

            // For an unknown view type, view stays null, and RecyclerView.ViewHolder rejects a
            // null item view with an exception.
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            final AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    // The load is posted rather than run here because onLoadDataList changes data
                    // and notifies the adapter, which RecyclerView does not allow while it is
                    // binding during layout. The result replaces the placeholder row.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadDataListByPage(adapterData.pageNumber);
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_PRODUCT:
                    ProductV3 product = adapterData.product;
                    DownloadProductView itemView = (DownloadProductView) holder.itemView;
                    // The item id lets the click callback find this row later through
                    // getDataItemById, even after positions shift.
                    itemView.setItemId(adapterData.id);
                    itemView.bindProduct(product);
                    // The displayed numbering is 1-based, so position 0 shows 1.
                    itemView.setIndex(position + 1);
                    itemView.setDownLoadStateListner(new DownloadProductView.DownLoadStateListner() {
                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void delete() {
                            // The row is removed by its data item rather than a bind-time position,
                            // since earlier removals may have shifted positions without a rebind.
                            data.remove(adapterData);
                            // notifyDataSetChanged rebinds every row, so the index labels of the
                            // rows after the removed one are renumbered.
                            mAdapter.notifyDataSetChanged();
                            setListSize(data.size());
                        }

                        @Override
                        public void waiting() {

                        }
                    });
                    break;
            }

        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).viewType;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Stable ids are 1 for the loading row and 1000 upward for products, as setHasStableIds in
         * the constructor requires.
         */
        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
