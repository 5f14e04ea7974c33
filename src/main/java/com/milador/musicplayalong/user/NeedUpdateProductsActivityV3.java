/*
 * Shows the products that need an update and lets one button start the download of each. Every
 * onResume asks AppModelManager for these products while a progress indicator is shown. The result
 * reaches NeedUpdateProductsHandler, is posted to the main handler and stored in data, which the
 * adapter reads directly. Product-change and download-progress callbacks from ProductActivity then
 * patch data in place and refresh single rows, dropping a row once its product is in the device.
 * updateView switches between an empty background image and the update-all button depending on
 * whether data has items.
 */
package com.milador.musicplayalong.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.special.MyProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class NeedUpdateProductsActivityV3 extends ProductActivity implements View.OnClickListener {

    /**
     * Null until the first load completes; after that onLoadedData keeps it non-null. The adapter
     * and every callback below read and change this same list.
     */
    private List<ProductV3> data;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.notification_product_update_actionbar_title), true,
                null);
        setContentView(R.layout.need_update_products_layout);

        findViewById(R.id.update_all_button).setOnClickListener(this);

        RecyclerView view = (RecyclerView) findViewById(R.id.list_view);
        view.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        int mRightButtonWidth = getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_end);
        int mSelectorHeight = getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_middle);
        MyProductItemDecoration divide = new MyProductItemDecoration(0, mSelectorHeight, mRightButtonWidth);
        view.addItemDecoration(divide);

        adapter = new ListAdapter();
        view.setAdapter(adapter);
        AppUtils.isDebuggable(getApplicationContext());

        // updateView returns at once while resumed is false, so this call changes visibility only
        // if that flag is already set; the load started in onResume calls it again.
        updateView();
    }

    @UiThread
    private void updateView() {
        // Visibility is only changed while the activity is resumed.
        if (!resumed) {
            return;
        }
        // Before the first load data is null, so the empty background is shown and the update-all
        // button is hidden.
        if (data == null || data.isEmpty()) {
            findViewById(R.id.empty_background_image).setVisibility(View.VISIBLE);
            findViewById(R.id.update_all_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty_background_image).setVisibility(View.GONE);
            findViewById(R.id.update_all_button).setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.update_all_button) {
            // Only products whose isNeedToRedownload is true are handed to the product controller,
            // one download request each; the rest of the list is skipped.
            for (ProductV3 p : data) {
                if (p.isNeedToRedownload()) {
                    getProductController().onProductDownloadClicked(p);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Two separate handler instances serve the result and exception paths, and both close the
        // progress indicator.
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        builder.setPostResultListener(new NeedUpdateProductsHandler());
        builder.setPostExceptionListener(new NeedUpdateProductsHandler());
        ModelApi modelApi = builder.create();
        // Runs on every resume, so coming back to the screen reloads the list from
        // AppModelManager.
        modelApi.start(new TaskRunner<List<ProductV3>>() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener<List<ProductV3>> resultAdapter) {
                // The value returned by getNeedUpdateProducts is passed to showProgress, so the
                // indicator stays up while that request runs.
                modelApi.showProgress(AppModelManager.shared().getNeedUpdateProducts(resultAdapter));
            }
        });
    }

    @UiThread
    private void onLoadedData(List<ProductV3> list) {
        // A null result is stored as an empty list, so later loops and getItemCount work and the
        // empty state is shown.
        if (list == null) {
            data = new ArrayList<>();
        } else {
            this.data = list;
        }
        // The whole list was replaced, so every row is refreshed rather than single items.
        adapter.notifyDataSetChanged();
        updateView();
    }

    private class NeedUpdateProductsHandler implements ModelApi.PostResultListener<List<ProductV3>>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String method, final List<ProductV3> list) {
            modelApi.closeProgress();
            // onLoadedData is marked UiThread and touches views and the adapter, so it is posted
            // to the main handler instead of being called here.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadedData(list);
                }
            });
            return false;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            // On failure only the progress indicator is closed; data keeps its previous value,
            // which stays null on a first load.
            modelApi.closeProgress();
            return false;
        }
    }

    @Override
    protected void onProductChanged(final List<ProductV3> list) {
        if (list != null) {
            // updateProductView changes the adapter, so each changed product is applied on the
            // main handler.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (ProductV3 p : list) {
                        updateProductView(p);
                    }
                }
            });

        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long current, long size) {
        onProductDownloading(productId, current, size);
    }

    @UiThread
    public void updateProductView(ProductV3 p) {
        if (data == null) {
            return;
        }
        // Rows are matched by product id, because the incoming product can be a different object
        // from the one held in data.
        int index = -1;
        for (ProductV3 pc : data) {
            if (pc.getProductId().equals(p.getProductId())) {
                index = data.indexOf(pc);
                break;
            }
        }
        if (index != -1) {
            // A product that is now in the device no longer needs an update, so its row is
            // removed. updateView runs only when the list becomes empty: with two rows, it runs
            // after the second one finishes and shows the empty background.
            if (p.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                data.remove(index);
                adapter.notifyDataSetChanged();
                if (data.isEmpty()) {
                    updateView();
                }
            } else {
                // Any other status replaces the entry with the new object and refreshes only that
                // row.
                data.set(index, p);
                adapter.notifyItemChanged(index);
            }

        }
    }

    public void onProductDownloading(String productId, long current, long size) {
        if (data == null) {
            return;
        }
        for (final ProductV3 p : data) {
            if (p != null && p.getProductId().equals(productId)) {
                int progress = p.getProgressPercent();
                p.setDownloadingPosition(current);
                p.setDownloadingSize(size);
                // Integer division by 10 refreshes the row only when progress crosses a
                // ten-percent step. For example, 37 to 42 gives 3 and 4 and triggers a refresh,
                // while 41 to 49 gives 4 both times and does not.
                if (p.getProgressPercent() / 10 != progress / 10) {
                    // The index is found before posting, so the runnable refreshes that position.
                    // The break stops after the first product with a matching id.
                    final int index = data.indexOf(p);
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.notifyItemChanged(index);
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Records which product this holder shows, so a cover image that arrives after the
             * holder was rebound can be dropped.
             */
            private ProductV3 boundProduct;

            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }

        public ListAdapter() {
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final MyProductView itemView = (MyProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.update_product_view,
                    parent, false);
            itemView.setOnProductButtonClicksListener(getProductController());
            // Rows are inflated from update_product_view, and their product buttons report to the
            // shared product controller.
            itemView.setShowUpdate(true);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final ProductV3 p = data.get(position);
            holder.boundProduct = p;
            final MyProductView itemView = (MyProductView) holder.itemView;
            itemView.bindProduct(p);
            ImageLoaderManager.getInstance(NeedUpdateProductsActivityV3.this).displayImage(p.getCover(),
                    new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {

                        @Override
                        public boolean setImageBitmap(Bitmap bitmap) {
                            if (holder.boundProduct != p) {
                                return false;
                            }
                            itemView.bindCoverImage(bitmap);
                            return true;
                        }
                    });
        }

        @Override
        public void onBindViewHolder(ListAdapter.MyViewHolder holder, int position, List<Object> payloads) {
            // Without payloads, super performs a full bind through the two-argument method. A
            // Bitmap payload only swaps the cover, and any other payload leaves the row unchanged.
            if (payloads.isEmpty()) {
                super.onBindViewHolder(holder, position, payloads);
            } else {
                if (payloads.get(0) instanceof Bitmap) {
                    ((ProductView) holder.itemView).bindCoverImage((Bitmap) payloads.get(0));
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first load sets data.
            return data == null ? 0 : data.size();
        }

    }
}
