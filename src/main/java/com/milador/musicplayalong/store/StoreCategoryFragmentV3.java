/*
 * Shows product categories as a grid of tiles under a title that counts them, and opens a category
 * screen when a tile is tapped. Categories are fetched through a ModelApi task;
 * FetchCategoriesHandler hands the result to onLoadedCategories, which swaps the shared data list
 * and refreshes both the adapter and the title. If the fetch fails, a second task reads cached
 * categories through CachedDataHandler. The data list is read by the adapter and the title, so
 * onCreateView must build both before any load result arrives. The resumed flag decides whether a
 * change in the host activity's instrument menu reloads at once or is deferred to the next resume.
 */
package com.milador.musicplayalong.store;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductCategory;
import com.milador.musicplayalong.common.appwidget.GartetorFragment;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class StoreCategoryFragmentV3 extends GartetorFragment {

    private RecyclerView listView;
    private ProductCategoryAdapter adapter;
    /**
     * Null means nothing has been loaded yet, or that a reload is pending; after any load it is
     * non-null, possibly empty.
     */
    private List<ProductCategory> data;
    /**
     * True only between onResume and onPause, so instrument changes made while the fragment is
     * hidden do not start a fetch.
     */
    private boolean resumed;
    private TextView title;
    /**
     * Starts at 1 and is replaced from resources in onCreateView; the span lookup reads it for
     * full-width items.
     */
    private int LIST_COLUMN_NUMBER = 1;
    /**
     * Tile backgrounds are chosen by position modulo the 15 entries, so position 16 reuses index
     * 1.
     */
    public static int[] BG_COLOR_LIST = {
            R.color.a0,
            R.color.c0,
            R.color.d1,
            R.color.b5,

            R.color.a0,
            R.color.c0,
            R.color.d1,
            R.color.c0,

            R.color.b5,
            R.color.a0,
            R.color.b5,
            R.color.d1,

            R.color.c0,
            R.color.a0,
            R.color.b5
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read before the layout manager is created, because its column count comes from this
        // value.
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.category_list_column_count);

        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        GridLayoutManager listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);

        // With 3 columns, for example, an item of view type 3 takes all 3 spans and every other
        // item takes 1.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // view type 3 spans the whole row
                return listView.getAdapter().getItemViewType(position) == 3 ? LIST_COLUMN_NUMBER : 1;
            }
        });


        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductCategoryAdapter();

        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading is paused while the list moves and resumed once it stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoader.getInstance().pause();
                        break;
                }
            }
        });

        title = (TextView) v.findViewById(R.id.title_text);
        // Before the first load data is null, so the title is formatted with a count of 0.
        updateViews();
        return v;
    }

    private void updateViews() {
        // The title string takes the category count as its format argument.
        title.setText(getString(R.string.store_category_title, (data == null ? 0 : data.size())));
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Loads on the first resume, or when an instrument change while paused cleared data; this
        // call always passes a null store id.
        if (data == null) {
            loadCategories(null);
        }
    }

    private void loadCategories(final String storeId) {
        // Separate FetchCategoriesHandler instances serve as the result listener and the exception
        // listener, and progress is shown over this fragment's root view.
        ModelApi api = modelApiBuilder()
                .setPostResultListener(new FetchCategoriesHandler())
                .setPostExceptionListener(new FetchCategoriesHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                .create();

        api.start(new TaskRunner<List<ProductCategory>>() {

            @Override
            public void run(ModelApi api, TaskResultListener<List<ProductCategory>> resultAdapter) {
                AppModelManager modelManager = AppModelManager.shared();
                // The task's result reaches FetchCategoriesHandler.postResult through
                // resultAdapter.
                api.showProgress(modelManager.asyncFeatchProductCategories(storeId, resultAdapter));
            }
        });
    }

    /**
     * A null result becomes an empty list, so the adapter and title never see null after a load,
     * and the title shows 0.
     */
    private void onLoadedCategories(List<ProductCategory> list) {
        if (list == null) {
            data = new ArrayList<>();
        } else {
            data = list;
        }

        // The whole list object may have been replaced, so every row is rebound rather than
        // individual items.
        adapter.notifyDataSetChanged();
        updateViews();
    }

    /**
     * Both exception overloads only close the progress indicator and leave the current data as it
     * is.
     */
    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
        modelApi.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> detailExceptions) {
        modelApi.closeProgress();
    }

    /**
     * Used only by the cached fallback; it updates the list the same way but returns true where
     * FetchCategoriesHandler.postResult returns false.
     */
    private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductCategory>> {

        @Override
        public boolean postResult(ModelApi modelApi, String requestName, List<ProductCategory> result) {
            onLoadedCategories(result);
            modelApi.closeProgress();
            return true;
        }
    }

    /**
     * Handles both outcomes of a category fetch: success fills the list, failure closes progress
     * and starts the cached-data load.
     */
    private class FetchCategoriesHandler implements ModelApi.PostResultListener<List<ProductCategory>>, ModelApi.PostExceptionListener {

        @Override
        public boolean postResult(ModelApi modelApi, String requestName, List<ProductCategory> result) {
            onLoadedCategories(result);
            modelApi.closeProgress();

            return false;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable error) {
            modelApi.closeProgress();
            // fall back to the cached categories when fetching fails
            getCachedData();
            return true;
        }

        /**
         * Builds a second ModelApi with no exception listener and always asks for categories with
         * a null id, whatever store id the failed fetch used.
         */
        private void getCachedData() {
            ModelApi api = modelApiBuilder()
                    .setPostResultListener(new CachedDataHandler())
                    .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                    .create();

            api.start(new TaskRunner<List<ProductCategory>>() {

                @Override
                public void run(ModelApi api, TaskResultListener<List<ProductCategory>> resultAdapter) {
                    AppModelManager modelManager = AppModelManager.shared();
                    api.showProgress(modelManager.getProductCategories(null, resultAdapter));
                }
            });
        }
    }

    /**
     * Reads the fragment's data list directly, and one listener instance handles clicks on every
     * tile.
     */
    private class ProductCategoryAdapter extends RecyclerView.Adapter<ProductCategoryAdapter.MyViewHolder> implements View.OnClickListener{

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The tag is the category bound to this button in onBindViewHolder, so a recycled
            // button opens the category it currently shows.
            ProductCategory item = (ProductCategory) v.getTag();
            String clickId = item.getCategoryId();
            Intent intent = ProductCardUtils.gotoStoreCategory(v.getContext(), clickId);
            startActivity(intent);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_item_view, parent, false);
            final MyViewHolder vh = new MyViewHolder(v);
            // The listener is attached once per holder; only the tag changes on rebind.
            vh.button.setOnClickListener(this);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            holder.text.setText(data.get(position).getCategoryDisplayName());
            // The bitmap is cached on the category itself. On the first bind the image view is
            // left untouched, and the load callback stores the bitmap and asks for a rebind, which
            // then takes the else branch.
            if (data.get(position).getImageBitmap() == null) {
                final ProductCategory category = data.get(position);
                ImageLoader.getInstance().loadImage(category.getFileUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        category.setImageBitmap(loadedImage);
                        // The position is looked up again on completion because the list may have
                        // been replaced or reordered since this bind. A cached image answers during
                        // the bind itself, when the list may not be changed, so the change is posted.
                        getMainHandler().post(() -> {
                            if (data != null) {
                                notifyItemChanged(data.indexOf(category));
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // A category whose bitmap has already been loaded is shown without going back to
                // the image loader.
                holder.image.setImageBitmap(data.get(position).getImageBitmap());
            }

            holder.button.setTag(data.get(position));
            // With 15 colours, position 15 wraps to index 0 and repeats the first colour.
            holder.button.setBackgroundResource(BG_COLOR_LIST[position % BG_COLOR_LIST.length]);
        }

        @Override
        public int getItemCount() {
            // Zero rows before the first load, because data is still null then.
            return data == null ? 0 : data.size();
        }

        /**
         * Looks up the tile's views once per holder so that binds do not search the layout again.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public View button;
            public ImageView image;
            public TextView text;
            public MyViewHolder(View itemView) {
                super(itemView);
                button = itemView.findViewById(R.id.item_button);
                image = (ImageView) itemView.findViewById(R.id.item_image);
                text = (TextView) itemView.findViewById(R.id.item_text);
            }
        }
    }

    /**
     * Receives instrument-menu events from GartetorHomeActivity; onInstrumentPrepared does
     * nothing.
     */
    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {

        @Override
        public void onInstrumentPrepared() {

        }

        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            // While visible, categories are refetched for the selected instrument's id. Otherwise
            // data is cleared, so the next onResume reloads, with a null store id.
            if (resumed) {
                loadCategories(selectedInstrument.getId());
            } else {
                data = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens only when the host is GartetorHomeActivity; any other host never
        // sends menu events here.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            // Registered only when hosted by GartetorHomeActivity; onDestroy removes it under the
            // same check.
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same type check as onCreate, so only a listener that was actually registered is
        // removed.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }
        super.onDestroy();
    }

}
