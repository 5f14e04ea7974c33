/*
 * Shows the single tracks of one package product and lets the user download the package, play
 * tracks already on the device or download single tracks. The package id comes from the launching
 * intent under KEY_PID. Each onStart fetches the product through AppModelManager; on a
 * network-unavailable or network-unreachable error it falls back to the locally stored detail
 * product. onLoadDataList keeps the package in product and its singles in data, which the adapter
 * reads. Product-change and download-progress callbacks replace or patch entries and post row
 * refreshes through handler. updateViews sets the title and picks the download-all or downloading
 * button from the package status.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.lib.model.entity.ErrorCode;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.special.MyProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class PackageContentActivity extends ProductActivity implements View.OnClickListener {
    /**
     * Intent extra key holding the package id; it is read in onCreate and used both for the
     * request and for the local fallback.
     */
    public static final String KEY_PID = "package_id";

    private ListAdapter adapter;
    /**
     * The package itself. It stays null until a load succeeds, and updateViews does nothing until
     * then.
     */
    private ProductV3 product;
    /**
     * Starts as an empty list, so getItemCount and the callback loops work before the first load
     * replaces it with the package's singles.
     */
    private List<ProductV3> data = new ArrayList<>();
    private String pid;
    /**
     * Created with the looper of the thread that builds the activity, so posted adapter
     * notifications run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_package_content_actionbar_title), true,
                null);
        setContentView(R.layout.package_content_layout);

        findViewById(R.id.download_all_button).setOnClickListener(this);

        RecyclerView view = (RecyclerView) findViewById(R.id.list_view);
        view.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        int mRightButtonWidth = getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_end);
        int mSelectorHeight = getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_middle);
        MyProductItemDecoration divide = new MyProductItemDecoration(0, mSelectorHeight, mRightButtonWidth);
        view.addItemDecoration(divide);
        adapter = new ListAdapter();
        view.setAdapter(adapter);
        AppUtils.isDebuggable(getApplicationContext());

        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(view);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fast_scroller_bubble,
                R.id.fast_scroller_handle);
        // Image loading is paused while the list is dragged or settling and resumed once it is
        // idle, so covers are not decoded during fast scrolls.
        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoaderManager.getInstance(PackageContentActivity.this).pause();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoaderManager.getInstance(PackageContentActivity.this).resume();
                        break;
                }
            }
        });
        // pid is needed by loadDataList, which first runs from onStart after onCreate returns.
        pid = getIntent().getStringExtra(KEY_PID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the activity refetches the package and its singles.
        loadDataList();
    }

    private void updateViews() {
        if (product == null) {
            return;
        }
        ((TextView) findViewById(R.id.label_text)).setText(product.getTitle());
        // Both buttons start hidden on each call. Status 1 shows download_all_button, status 2
        // downloading_button.
        findViewById(R.id.download_all_button).setVisibility(View.GONE);
        findViewById(R.id.downloading_button).setVisibility(View.GONE);
        // Any status other than these two cases leaves both buttons hidden.
        switch (product.getStatus()) {
            case ProductV3.PRODUCT_STATUS_IN_HISTORY:
                findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
                break;
            case ProductV3.PRODUCT_STATUS_DOWNLOADING:
                findViewById(R.id.downloading_button).setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.download_all_button) {
            ProductCardUtils.downloadProduct(this, product);
        }
    }

    private void loadDataList() {
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        // Three separate handler instances serve the result, exception and retry callbacks.
        builder.setPostResultListener(new LoadDataResultHandler());
        builder.setPostExceptionListener(new LoadDataResultHandler());
        builder.setOnRetryListener(new LoadDataResultHandler());
        ModelApi modelApi = builder.create();
        modelApi.start(new TaskRunner<List<ProductV3>>() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener<List<ProductV3>> resultAdapter) {
                AppModelManager.shared().getProduct(pid, resultAdapter);
            }
        });
    }

    private void onLoadDataList(List<ProductV3> list) {
        // Expects a non-empty list: the first element is taken as the package, and its singles
        // become the rows.
        this.product = list.get(0);
        this.data = this.product.getSingles();
        adapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    protected void onProductChanged(List<ProductV3> list) {
        // A null change list is ignored.
        if (list == null) {
            return;
        }
        // Each changed product may be one of the rows, the package itself, or neither.
        for (ProductV3 p : list) {
            updateProductView(p);
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long current, long size) {
        onProductDownloading(productId, current, size);
    }

    public void updateProductView(ProductV3 p) {
        int index = -1;
        // Rows are matched by id. The entry in data is replaced at once, while the row refresh is
        // posted through handler.
        for (ProductV3 pc : data) {
            if (pc.getProductId().equals(p.getProductId())) {
                index = data.indexOf(pc);
                break;
            }
        }
        if (index != -1) {
            data.set(index, p);
            final int updateIndex = index;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(updateIndex);
                }
            });
        }
        // If the changed product is the package, it replaces product so updateViews shows its new
        // status. TextUtils.equals also accepts null ids.
        if (this.product != null && p != null && TextUtils.equals(p.getProductId(), this.product.getProductId())) {
            this.product = p;
        }
        // Runs for every changed product, even when it matched nothing in the list.
        updateViews();
    }

    public void onProductDownloading(String productId, long current, long size) {
        for (final ProductV3 p : data) {
            if (p.getProductId().equals(productId)) {
                int progress = p.getProgressPercent();
                p.setDownloadingPosition(current);
                p.setDownloadingSize(size);
                // Any change of the whole percentage refreshes the row, for example 41 to 42.
                if (p.getProgressPercent() != progress) {
                    final int index = data.indexOf(p);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passing p as payload makes the three-argument bind update only the
                            // progress level instead of rebinding the whole row.
                            adapter.notifyItemChanged(index, p);
                        }
                    });
                }
                break;
            }
        }
    }

    private class LoadDataResultHandler implements ModelApi.PostResultListener<List<ProductV3>>, ModelApi.PostExceptionListener,
            ModelApi.OnRetryListener {
        @Override
        public boolean postResult(ModelApi modelApi, String method, final List<ProductV3> list) {
            modelApi.closeProgress();
            // onLoadDataList is called directly here, without posting to handler.
            onLoadDataList(list);
            return false;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager,
                                     Throwable throwable) {
            if (throwable instanceof MusicPlayAlongAPIException) {
                int errCode = ((MusicPlayAlongAPIException) throwable).getErrorCode();
                // fall back to the locally stored product for these API errors
                if (errCode == ErrorCode.ERR_CODE_NETWORK_UNAVAILABLE || errCode == ErrorCode.ERR_CODE_NETWORK_UNREACHABLE) {
                    // If no local copy exists for pid, nothing is loaded and the views keep their
                    // current state. Any other error is only ignored.
                    ProductV3 p = ProductHelper.obtain(PackageContentActivity.this).getDetailProduct(pid);
                    if (p != null) {
                        List<ProductV3> products = new ArrayList<>();
                        products.add(p);
                        onLoadDataList(products);
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onApiRetry(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager) {
            // Returns false without doing anything else.
            return false;
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        /**
         * Taken from getProductController once, in the constructor, and shared by every row for
         * download and button clicks.
         */
        ProductButton.OnProductButtonClicksListener helperClickListener;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ProductV3 boundProduct;

            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }

        public ListAdapter() {
            helperClickListener = getProductController();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final MyProductView itemView = (MyProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_product_view,
                    parent, false);
            itemView.setActionListener(new MyProductView.ActionListener() {
                @Override
                public void onItemSelected(MyProductView productView, boolean selected) {

                }

                @Override
                public boolean onProductViewClicked(MyProductView productView) {
                    ProductV3 product = productView.getProduct();
                    // For a track already in the device, the player gets the ids of all in-device
                    // rows in list order plus the clicked track's position among them. With rows
                    // [A in device, B not, C in device], clicking C gives pids [A, C] and sidIndex
                    // 1.
                    if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                        List<String> pids = new ArrayList<>();
                        for (ProductV3 p : data) {
                            if (p.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                                pids.add(p.getProductId());
                            }
                        }
                        int sidIndex = pids.indexOf(product.getProductId());
                        Intent intent = ProductCardUtils.getPackagePlayerIntent(PackageContentActivity.this, pids, sidIndex);
                        startActivity(intent);
                        return true;
                    } else if (product.isSingle() && product.getStatus() == ProductV3.PRODUCT_STATUS_IN_HISTORY) {
                        helperClickListener.onProductDownloadClicked(product);
                        return true;
                    }
                    // Other cases return false and leave the click to MyProductView.
                    return false;
                }

                @Override
                public void onShare(MyProductView productView) {
                    ProductV3 product = productView.getProduct();
                    // Sharing goes through the product controller's share picker for the row's
                    // product.
                    getProductController().startProductShareActivityPicker(product);
                }

                @Override
                public boolean onAddToPlaylist(MyProductView productView) {
                    return false;
                }

                @Override
                public boolean onRemoveFromPlaylist(MyProductView productView) {
                    return false;
                }
            });
            itemView.setOnProductButtonClicksListener(helperClickListener);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final ProductV3 p = data.get(position);
            holder.boundProduct = p;
            final MyProductView itemView = (MyProductView) holder.itemView;
            itemView.bindProduct(p);

            ImageLoaderManager.getInstance(PackageContentActivity.this).loadImage(p.getCover(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The cover is applied only if the holder still shows p, so a late image does
                    // not land on a recycled row.
                    if (holder.boundProduct == p)
                        itemView.bindCoverImage(loadedImage);
                }
            });
            // The in-device id list is rebuilt on every bind, in the same order the click handler
            // uses, so each row sees the current set.
            List<String> pids = new ArrayList<>();
            for (ProductV3 pc : data) {
                if (pc.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                    pids.add(pc.getProductId());
                }
            }
            itemView.setProductIdList(pids, true);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // Without payloads, super performs a full bind through the two-argument method. A
            // Bitmap payload swaps only the cover.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (payloads.get(0) instanceof Bitmap) {
                    ((MyProductView) holder.itemView).bindCoverImage((Bitmap) payloads.get(0));
                } else if (payloads.get(0) instanceof ProductV3) {
                    // A ProductV3 payload, posted by onProductDownloading, updates only the
                    // progress bar from that product's percentage.
                    ProductV3 productV3 = (ProductV3) payloads.get(0);
                    ((MyProductView) holder.itemView).setProgressLevel(productV3.getProgressPercent());
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reads the size directly; it is 0 until the first load because data starts as an
            // empty list.
            return data.size();
        }

    }
}
