/*
 * Shows one user's favorited products in a grid whose filter switches between package and
 * single-product views. The user id comes from the launching intent, and onResume fetches that
 * user's favorites once. onLoadedUserFavorites stores them and calls loadData, which fetches
 * product details through FavoredProductsHandler. The handler either replaces the list or records
 * an error code that updateViews turns into an empty-state hint. Product-change and download
 * callbacks patch individual rows, matched by product id, and post adapter notifications to the
 * main handler.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedFavorite;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.appwidget.ProductStoreFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class UserFavoritedFragmentV3 extends ProductFragment
        implements ProductListFilterView.OnCheckedChangeListener, ProductStoreFragment {
    /**
     * Grid column count; onCreateView overwrites it from a resource before building the
     * GridLayoutManager, so the initial 1 only stands until then.
     */
    private int LIST_COLUMN_NUMBER = 1;

    /**
     * Rows read directly by the adapter; onGetProductData replaces the whole list, while
     * updateProductView and onProductDownloading patch single entries matched by product id.
     */
    private List<ProductV3> data = new ArrayList<>();
    private ListAdapter adapter;
    private ProductListFilterView listFilter;
    private String userId;
    /**
     * Favorites fetched for userId; null until the first fetch answers, and loadData does nothing
     * while it is null.
     */
    private PackedFavorite favoriteData;

    private TextView emptyBackground;
    /**
     * Error code from the last failed product fetch, 0 when none; onResume skips refetching while
     * it is non-zero, and updateViews picks the empty-state hint from it.
     */
    private int errorCode;

    /**
     * Turns product callbacks into row updates; each one reaches a row only if its product id is
     * already in data.
     */
    private ProductManager.SimpleProductDataHandlerV3 productListener = new ProductManager.SimpleProductDataHandlerV3() {
        @Override
        public void onProductChanged(List<ProductV3> products) {
            if (products != null) {
                for (ProductV3 p : products) {
                    updateProductView(p);
                }
            }
        }

        @Override
        public void onProductDownloadingProgressChanged(String pid, long currentPosition, long total) {
            onProductDownloading(pid, currentPosition, total);
        }

        @Override
        public void onProductDownloadFinishing(String pid) {
            // A detached fragment has no activity, so a download that finishes then is not
            // reflected; otherwise the base product is looked up by pid here and the row is
            // swapped on the UI thread.
            Activity activity = getActivity();
            if (activity != null) {
                final ProductV3 product = ProductHelper.obtain(activity.getApplicationContext()).getBaseProduct(pid);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProductView(product);
                    }
                });
            }
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user id is the last path segment of the intent's data URI, so a URI ending in "/42"
        // gives "42"; the intent must carry a data URI.
        userId = getActivity().getIntent().getData().getLastPathSegment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);

        View root = inflater.inflate(R.layout.user_favorited_layout_v3, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.list_view);
        // Uses the column count read just above, so LIST_COLUMN_NUMBER must be set before this
        // line.
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false));
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        listFilter = root.findViewById(R.id.product_list_filter);
        listFilter.setVisibility(View.VISIBLE);
        listFilter.setOnCheckedChangeListener(this);
        // Only the type switch is used; sorting is disabled to match onSortingChanged, which
        // ignores changes.
        listFilter.enabledSortingList(false);

        AppUtils.isDebuggable(getContext());

        emptyBackground = root.findViewById(R.id.empty_background_image);

        return root;
    }

    /**
     * Acts only on an empty list; just the two listed codes show a hint, and any other code leaves
     * the hint as it was; a non-empty list always hides it.
     */
    private void updateViews() {
        int count = adapter.getItemCount();
        if (count == 0) {
            switch (errorCode) {
                // not a friend of the user
                case 20000090:
                    emptyBackground.setVisibility(View.VISIBLE);
                    emptyBackground.setText(R.string.user_home_friend_not_friend_background_hint);
                    break;

                // no permission to view the user's favorites
                case 20000091:
                    emptyBackground.setVisibility(View.VISIBLE);
                    emptyBackground.setText(R.string.user_home_friend_no_permission_background_hint);
                    break;
            }
        } else {
            emptyBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSortingChanged(int sortType) {
    }

    @Override
    public void onCheckedChanged(int type) {
        // Switching type refetches details for the same favoriteData, using the package or the
        // single-product request.
        loadData();
    }

    /**
     * Result callbacks for both product requests; every path except postNeedRetry closes the
     * progress dialog first.
     */
    private class FavoredProductsHandler extends GartetorAPIResultHandlerV3<List<ProductV3>> {

        @Override
        protected void postResult(String tag, List<ProductV3> result) {
            UserFavoritedFragmentV3.this.closeProgress();
            // A null result keeps the current rows, so the old list stays on screen.
            if (result != null) {
                UserFavoritedFragmentV3.this.onGetProductData(result);
            }
        }

        @Override
        public void postException(final int errorCode, final String exception) {
            super.postException(errorCode, exception);
            UserFavoritedFragmentV3.this.closeProgress();
            // Stored before updateViews, which reads the field to choose the hint.
            UserFavoritedFragmentV3.this.errorCode = errorCode;
            UserFavoritedFragmentV3.this.updateViews();
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            UserFavoritedFragmentV3.this.closeProgress();
            UserUtils.showReLoginDialog(UserFavoritedFragmentV3.this.getContext());
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager taskManager) {

        }
    }

    /**
     * Needs listFilter, so it must run after onCreateView; both branches pass the same
     * favored-product list and differ only in the request made.
     */
    private void loadData() {
        if (favoriteData == null) {
            return;
        }

        if (listFilter.getType() == ProductListFilterView.INDEX_TYPE_PACKAGE) {
            loadUserFavoredPackeds(favoriteData.getFavoredProducts());
        } else {
            loadUserFavoredSingles(favoriteData.getFavoredProducts());
        }

        this.handleProgress((AsyncTask)null, GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches at most once: not while favorites are held, and not after a product fetch
        // failed, so resuming after an error does not retry.
        if (favoriteData != null || errorCode != 0) {
            return;
        }

        loadUserFavorites(userId);
    }

    @Override
    public void onProductDownloading(String pid, long currentPosition, long total) {
        // Linear scan by product id that stops at the first match.
        for (ProductV3 p : data) {
            if (p.getProductId().equals(pid)) {
                int oldPercent = p.getProgressPercent();
                p.setDownloadingPosition(currentPosition);
                p.setDownloadingSize(total);
                int newPercent = p.getProgressPercent();

                // refresh only when progress crosses a 10% step
                if ((newPercent / 10) != (oldPercent / 10)) {
                    // The index is captured now and the change is posted to the main handler
                    // rather than notified on the calling thread.
                    final int p_index = data.indexOf(p);
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(p_index);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public void updateProductView(final ProductV3 product) {
        // Finds the row by product id and stores the given object in its place; an unknown id is
        // ignored, and product must not be null.
        int i = -1;
        for (ProductV3 p : data) {
            if (p.getProductId().equals(product.getProductId())) {
                i = data.indexOf(p);
                break;
            }
        }

        if (i != -1) {
            data.set(i, product);

            final int updateIndex = i;
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(updateIndex);
                }
            });
        }
    }

    private void loadUserFavoredSingles(List<ProductV3> data) {
        // Each request gets its own handler; the returned task goes to handleProgress together
        // with a new progress dialog.
        FavoredProductsHandler handler = new FavoredProductsHandler();
        this.handleProgress(AppModelManager.shared().getUserFavoredSingles(data, handler),
                GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
    }

    private void loadUserFavoredPackeds(List<ProductV3> data) {
        FavoredProductsHandler handler = new FavoredProductsHandler();
        this.handleProgress(AppModelManager.shared().getUserFavoredPackages(data, handler),
                GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
    }

    /**
     * With a null or empty id nothing is fetched and the grid stays empty.
     */
    private void loadUserFavorites(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        AppModelManager.shared().asyncFetchUserFavorites(userId)
                .subscribe(new RxUtils.ResponseSubscriber<PackedFavorite>(getContext(), true) {
            @Override
            public void onResponseNext(PackedFavorite data) {
                onLoadedUserFavorites(data);
            }
        });
    }

    private void onLoadedUserFavorites(PackedFavorite data) {
        favoriteData = data;
        // Clears any earlier error so onResume's skip test rests on favoriteData alone.
        errorCode = 0;

        loadData();
    }

    private void onGetProductData(List<ProductV3> data) {
        // The list is replaced by reference; the adapter reads this field, so notifyDataSetChanged
        // sees the new rows.
        this.data = data;
        adapter.notifyDataSetChanged();
        updateViews();
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        @Override
        public ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ProductView convertView = (ProductView)LayoutInflater.from(parent.getContext()).inflate(R.layout.product_view, parent, false);
            convertView.setOnProductButtonClicksListener(getProductController());
            return new ListAdapter.MyViewHolder(convertView, viewType);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final ProductV3 item = data.get(position);
            // Records which product this holder now shows, so the image callback below can tell
            // whether the holder was recycled.
            holder.boundProduct = item;
            final ProductView productView = (ProductView)holder.itemView;
            productView.bindProduct(data.get(position));

            ImageLoaderManager manager = ImageLoaderManager.getInstance(getContext());
            NonViewAware imageAware = new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                @Override
                public boolean setImageBitmap(Bitmap bitmap) {
                    // A cover that arrives after the holder was rebound to another product is
                    // dropped (returns false), so row A's image never lands on row B.
                    if (holder.boundProduct != item) {
                        return false;
                    }
                    productView.bindCoverImage(bitmap);
                    return true;
                }
            };
            // The loader delivers the bitmap through imageAware rather than into a view, so the
            // override above decides whether to apply it.
            manager.displayImage(item.getCover(), imageAware);

        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // A Bitmap as first payload replaces only the cover; other payload types change
            // nothing; no payloads means a full bind.
            if (!payloads.isEmpty()) {
                Object o = payloads.get(0);
                if (o instanceof Bitmap) {
                    ProductView productView = (ProductView)holder.itemView;
                    productView.bindCoverImage((Bitmap)o);
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            // Only reports the click to VdsAgent; no other action is taken.
            VdsAgent.onClick(this, v);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ProductV3 boundProduct;

            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
            }
        }
    }
}
