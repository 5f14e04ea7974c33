/*
 * Shows the products of a package as a title-sorted list, each with its live download state.
 * onCreate reads the product ids from the launching intent and builds the RecyclerView. Each
 * onResume refetches those products, stamps each one with its stored download status and progress,
 * and refills the shared data list that the adapter reads. A broadcast receiver, registered in
 * onStart and unregistered in onDestroy, updates the matching item in that same list in place and
 * refreshes its row. Callbacks from each row view also write the item's status directly.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.DownloadProductView;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadPackageContentActivity extends ProductActivity {

    /**
     * Label showing how many items are in the list; setListSize rewrites it after every load.
     */
    private TextView mTvListSize;
    private ListAdapter adapter;
    /**
     * Backing list shared by the adapter, the receiver lookups and the count label; onLoadDataList
     * clears and refills it, while the receiver and the row listeners change its items in place.
     */
    private List<ProductV3> data = new ArrayList<>();
    /**
     * True only between onResume and onPause; updateViews checks it so the action bar is not
     * rewritten while the screen is in the background.
     */
    private boolean resumed;
    /**
     * Intent extra key for the package's product ids; it is read with getStringArrayListExtra, so
     * callers must put an ArrayList of strings.
     */
    public static final String PACKAGE_SINGLE_PRODUCT_IDS = "package_single_productIds";
    private List<String> packageSingleProductIds;
    private ProductV3 product;

    /**
     * Handles the four download actions for the item whose id is in extra_product_id; broadcasts
     * for ids that are not in this list are dropped.
     */
    public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
            //增加下载开始的广播
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
            return localRegisterTo(context, intentFilter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            // The id lookup runs before the action switch, so an unknown id ends handling without
            // touching the adapter.
            String productId = intent.getStringExtra("extra_product_id");
            ProductV3 product = getProductById(productId);
            if (product == null) return;
            String action = intent.getAction();
            switch (action) {
                case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
                    // a paused item ignores further progress updates
                    if (product.getStatus() == ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE) {
                        return;
                    }
                    // Progress defaults to 0 when the extra is absent, and any progress update
                    // forces the status to downloading; for example, a waiting item that receives
                    // progress 40 becomes downloading at 40.
                    product.setProgress(intent.getIntExtra("extra_progress", 0));
                    product.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOADING);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    product.setStatus(ProductV3.PRODUCT_STATUS_IN_DEVICE);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
                    // Failure sets status 5, the same value converteDownloadState returns for
                    // owned products with an unmapped stored state, and the value the row's
                    // waiting callback turns into waiting.
                    product.setStatus(5);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                    // There is no break here, so control falls into the empty default; the start
                    // action only sets the downloading status.
                    product.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOADING);
                default:
                    break;
            }
            // Only the changed row is refreshed when its position is found; a full refresh is the
            // fallback if the position search returns -1.
            if (adapter != null) {
                int pos = getNotifyPosition(productId);
                if (pos != -1) {
                    adapter.notifyItemChanged(pos);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Linear scan by id that returns the index of the first match, or -1 when no item has that id.
     */
    private int getNotifyPosition(String id) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getProductId().equals(id)) return i;
        }
        return -1;
    }

    /**
     * Same search as getNotifyPosition, but it returns the item itself; null means the broadcast
     * is not for this list.
     */
    private ProductV3 getProductById(String id) {
        if (data != null) {
            for (ProductV3 product : data) {
                if (product.getProductId().equals(id)) return product;
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check stops repeated onStart calls from registering twice, because unregistering
        // happens only in onDestroy; the receiver stays registered while the activity is stopped.
        if (!productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.registerTo(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.unregisterFrom();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title starts as a fixed string; updateViews replaces it with the product's title
        // only when product is non-null and the screen is resumed.
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_package_content_actionbar_title), true, null);
        setContentView(R.layout.package_content_layout);
        mTvListSize = (TextView) findViewById(R.id.tv_list_size);
        // The shared layout's download-all and downloading buttons are hidden on this screen.
        findViewById(R.id.download_all_button).setVisibility(View.GONE);
        findViewById(R.id.downloading_button).setVisibility(View.GONE);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) listView.getItemAnimator();
        // Change animations are turned off so the frequent notifyItemChanged calls from progress
        // broadcasts redraw a row in place instead of cross-fading it.
        itemAnimator.setSupportsChangeAnimations(false);

        listView.addItemDecoration(
                new MyProductItemDecoration(0, 0, 0));

        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        // This can be null if the extra is missing; it is passed unchanged to the fetch and to
        // every row's bindProduct.
        packageSingleProductIds = getIntent().getStringArrayListExtra(PACKAGE_SINGLE_PRODUCT_IDS);

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The list is reloaded on every resume, so statuses are rebuilt from stored download state
        // each time the screen comes back.
        loadDataList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void updateViews() {
        if (product == null || !resumed) {
            return;
        }
        ActionBarHelper.getGartetorActionBar(DownloadPackageContentActivity.this, activityHelper, product.getTitle(), true, null);
    }

    private void loadDataList() {
        // Results go to onLoadDataList; an error is only printed, which leaves the previously
        // loaded list on screen.
        subscribe(AppModelManager.shared().asyncFetchMyProduct(packageSingleProductIds),
                new RxUtils.ResponseSubscriber<List<ProductV3>>(this, true) {
                    @Override
                    public void onResponseNext(List<ProductV3> productList) {
                        onLoadDataList(productList);
                    }

                    @Override
                    public void onResponseError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    private void setListSize(int size) {
        // Formats the count into the string resource, so a size of 3 is passed as the resource's
        // format argument.
        mTvListSize.setText(getString(R.string.store_hot_title_single, size));
    }

    private void onLoadDataList(List<ProductV3> productList) {
        // A null or empty result leaves data untouched, yet the count and the adapter are still
        // refreshed, so the screen keeps the last loaded items.
        if (productList != null && productList.size() > 0) {
            // Sorts with String.compareTo, which is case-sensitive: "Zebra" sorts before "apple".
            Collections.sort(productList, new Comparator<ProductV3>() {
                @Override
                public int compare(ProductV3 lhs, ProductV3 rhs) {
                    String title1 = lhs.getTitle();
                    String title2 = rhs.getTitle();
                    return title1.compareTo(title2);
                }
            });
            data.clear();
            for (ProductV3 product : productList) {
                // Status and progress are re-read from ProductHelper for each product and override
                // whatever the fetched object carried, so the rows show local download state.
                ProductHelper productHelper = ProductHelper.obtain(DownloadPackageContentActivity.this);
                int status = productHelper.getProductDownloadStatus(product.getProductId());
                int progress = productHelper.getProductDownloadProgress(product.getProductId());
                product.setStatus(converteDownloadState(status, product.getProductId()));
                product.setProgress(progress);
                data.add(product);
            }
        }
        setListSize(data.size());
        adapter.notifyDataSetChanged();
        updateViews();
    }

    // maps the stored download state to the item status shown in the list
    private int converteDownloadState(int status, String productId) {
        // Stored codes 1, 2, 3 and 7 map directly to waiting, downloading, in-device and paused;
        // for example, a stored 7 yields PRODUCT_STATUS_DOWNLOAD_PAUSE.
        switch (status) {
            case 1:
                return ProductV3.PRODUCT_STATUS_WAITING;

            case 2:
                return ProductV3.PRODUCT_STATUS_DOWNLOADING;

            case 3:
                return ProductV3.PRODUCT_STATUS_IN_DEVICE;

            case 7:
                return ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE;

            default:
                // Any other stored code depends on ownership: an owned product gets 5 and an
                // unowned one gets in-store. The base product is dereferenced directly, so it must
                // exist for any id that reaches this branch.
                if (ProductHelper.obtain(DownloadPackageContentActivity.this).getBaseProduct(productId).isOwn()) {
                    return 5;
                } else {
                    return ProductV3.PRODUCT_STATUS_IN_STORE;
                }

        }
    }

    /**
     * Reads the outer data list directly rather than keeping a copy, so every change to data needs
     * a notify call before the rows show it.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each row is a DownloadProductView built in code rather than inflated, and the holder
            // only wraps it.
            DownloadProductView layout = new DownloadProductView(viewGroup.getContext());
            return new MyViewHolder(layout);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public MyViewHolder(View itemView) {
                super(itemView);
            }

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The item bound here is captured by the listener below, so state callbacks write to
            // this item; a recycled view gets a new listener at its next bind.
            final ProductV3 product = data.get(position);
            DownloadProductView productView = (DownloadProductView) holder.itemView;
            productView.setItemId(position);
            productView.bindProduct(product, packageSingleProductIds);
            // The displayed index is 1-based, so position 0 shows 1.
            productView.setIndex(position + 1);
            productView.setDownLoadStateListner(new DownloadProductView.DownLoadStateListner() {
                @Override
                public void onStop() {
                    // Marking the item paused makes the receiver ignore its later progress
                    // broadcasts until a start or finish broadcast changes the status.
                    product.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE);
                }

                @Override
                public void waiting() {
                    // Only status 5 is promoted to waiting; any other status is left as it is.
                    if (product.getStatus() == 5)
                        product.setStatus(ProductV3.PRODUCT_STATUS_WAITING);
                }

                @Override
                public void delete() {

                }

            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

}
