/*
 * Shows the products of a shared playlist in a list and lets the user add that playlist to their
 * own. The playlist comes from fragment arguments: when the shared id, original id and title are
 * all present it is built locally, and when only the shared id is given the shared playlist is
 * fetched and its first entry is used. Once a playlist with both ids is known, a ModelApi task
 * loads its products, and DataListHandler hands them to onLoadedListData, which swaps the list
 * that ListAdapter reads and refreshes the header. The playlist, data and adapter fields are
 * shared by lifecycle callbacks, network callbacks and the adapter. onResume chooses between
 * resolving the playlist, reloading its products or just redrawing, while download-progress and
 * product-change callbacks patch single rows in place.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistResult;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylist;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.special.MyProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

public class SharedPlaylistProductFragmentV3 extends ProductFragment implements View.OnClickListener {

    /**
     * Playlist being shown, or null until it is resolved; onResume takes null to mean that
     * resolution must start again.
     */
    private Playlist playlist;
    private TextView title;
    private TextView labelText;

    /**
     * Products in row order; ListAdapter reads this field directly, so replacing it must be
     * followed by a notify call on the adapter.
     */
    private List<ProductV3> data = new ArrayList();
    private ListAdapter adapter;
    /**
     * Handle of the latest product-load task, kept so onDetach can cancel it; the add-to-playlist
     * task uses a local handle instead.
     */
    private ModelApi api;

    private boolean isPublish = false;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no playlist, resolution starts from the arguments. With a playlist but no products,
        // the product load runs again. Otherwise all rows are redrawn to show row changes that
        // arrived while the fragment was not resumed.
        if (playlist == null) {
            loadSharedPlaylist();
        } else {
            if (data != null && !data.isEmpty()) {
                if (!data.isEmpty() && (adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                onLoadedPlaylist(playlist);
            }
        }

    }

    private void loadSharedPlaylist() {
        // extra_id becomes the shared id and playlist_id the original id, as the setters below
        // show.
        String public_id = getArguments().getString("extra_id");
        String origin_id = getArguments().getString("playlist_id");
        String origin_title = getArguments().getString("extra_title");
        // When all three arguments are present, no fetch is needed and the product load starts at
        // once.
        if ((!TextUtils.isEmpty(public_id)) && (!TextUtils.isEmpty(origin_id)) && (!TextUtils.isEmpty(origin_title))) {
            Playlist playlist = new Playlist();
            playlist.setId(origin_id);
            playlist.setSharedId(public_id);
            playlist.setName(origin_title);
            onLoadedPlaylist(playlist);
            return;
        }
        // If extra_id is empty as well, nothing is loaded and the list stays empty.
        if (!TextUtils.isEmpty(public_id)) {
            // Only the shared id is known: fetch the shared playlist first
            this.isPublish = true;
            AppModelManager.shared().asyncFetchSharedPlaylist(public_id)
                    .subscribe(new RxUtils.ResponseSubscriber<SharedPlaylist>(getContext(), true) {
                        @Override
                        public void onResponseNext(SharedPlaylist sharedPlaylist) {
                            Playlist playlist = null;
                            // A null response or an empty playlist list yields null, which
                            // onLoadedPlaylist treats as nothing to load.
                            if ((sharedPlaylist != null) && (sharedPlaylist.getPlaylists() != null) && (!sharedPlaylist.getPlaylists().isEmpty())) {
                                playlist = sharedPlaylist.getPlaylists().get(0);
                            }
                            onLoadedPlaylist(playlist);
                        }
                    });
        }
    }

    private void onLoadedPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Loading needs both ids. A playlist that has a shared id but no original id sends control
        // back to loadSharedPlaylist; a null playlist, or one without a shared id, stops here.
        if ((this.playlist == null) || TextUtils.isEmpty(this.playlist.getId()) || TextUtils.isEmpty(this.playlist.getSharedId())) {
            if ((this.playlist != null) && !TextUtils.isEmpty(this.playlist.getSharedId())) {
                //reload
                loadSharedPlaylist();
            }
            return;
        }
        // Each call builds a new ModelApi and replaces the field, so cancelApi only reaches the
        // most recent load; its result goes to DataListHandler.
        api = modelApiBuilder().setPostResultListener(new DataListHandler()).create();
        api.start(new TaskRunner<List<ProductV3>>() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener<List<ProductV3>> taskResultListener) {
                // The ids are read from the field when the runner executes, not when it is
                // created.
                modelApi.showProgress(AppModelManager.shared().getSharedPlaylistProducts(
                        SharedPlaylistProductFragmentV3.this.playlist.getSharedId(),
                        SharedPlaylistProductFragmentV3.this.playlist.getId(), taskResultListener));
            }
        });
    }

    private void cancelApi() {
        if (api != null) {
            // The task is cancelled only while it is still running and not already cancelling or
            // cancelled; the field is cleared either way.
            if (api.isTaskRunning() && !api.isCanceling() && !api.isCanceled()) {
                api.cancelTask();
            }
            api = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_content_layout_v3, container, false);

        //Assign title view
        title = (TextView) view.findViewById(R.id.title_text);
        labelText = (TextView) view.findViewById(R.id.label_text);

        //add to playlist button
        View button = view.findViewById(R.id.add_to_playlist_button);
        // Shown regardless of its visibility in the layout.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
        //list view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new MyProductItemDecoration(0,
                getContext().getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_middle),
                        getContext().getResources().getDimensionPixelSize(R.dimen.my_product_view_margin_end)));

        // Set ListAdapter as the adapter for RecyclerView.
        adapter = new ListAdapter();
        // onCreateView builds a new adapter each time and replaces the field, so notify calls
        // reach the adapter of the current RecyclerView.
        recyclerView.setAdapter(adapter);

        AppUtils.isDebuggable(getContext());

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) view.findViewById(R.id.fast_scroller);

        // Connect the recycler to the scroller (to let the scroller scroll the list)
        fastScroller.setRecyclerView(recyclerView);

        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fast_scroller_bubble,
                        R.id.fast_scroller_handle);

        // Image loading pauses while the list is being dragged or is settling and resumes once it
        // is idle, so covers are loaded only when scrolling stops.
        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoaderManager.getInstance(getContext()).resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoaderManager.getInstance(getContext()).pause();
                        break;
                }
            }
        });

        // Fills the header from whatever playlist and data already exist; on a first creation the
        // data list is empty, so the count reads zero.
        updateView();
        return view;
    }

    private void updateView() {
        if (playlist != null) {
            labelText.setText(playlist.getName());
        }

        // The header counts the loaded products; for example, 12 products formats
        // store_hot_title_single with 12.
        title.setText(getString(R.string.store_hot_title_single, data.size()));
        // getView returns null while onCreateView is still running, so the button label is set
        // only on later calls, such as the one from onLoadedListData.
        if (getView() != null) {
            Button button = (Button) getView().findViewById(R.id.add_to_playlist_button);
            button.setText(R.string.playlist_list_button_add_to_playlist);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Starts a separate task that adds the current playlist; its result goes to
        // AddPlaylistAdapter.
        if (view.getId() == R.id.add_to_playlist_button) {
            ModelApi api = modelApiBuilder().setPostResultListener(new AddPlaylistAdapter()).create();

            // The playlist is captured now, so a later change to the field does not change which
            // playlist is added.
            final Playlist playlistToAdd = this.playlist;

            api.start(new TaskRunner<PlaylistResult>() {
                @Override
                public void run(ModelApi modelApi, TaskResultListener<PlaylistResult> taskResultListener) {
                    modelApi.showProgress(AppModelManager.shared().addToPlaylist(playlistToAdd, taskResultListener));
                }
            });
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        // Each changed product replaces its row if the list holds it; products not in the list are
        // ignored.
        if (products != null) {
            for(ProductV3 product : products) {
                updateProductView(product);
            }
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        onProductDownloading(productId, position, size);
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int taskId, String reason) {
        // On an error the progress display is only closed, and the list keeps what it had.
        modelApi.closeProgress();
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> productList) {
        super.onLoadedProductList(productList);
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int taskId, String reason, List<PackedData.ExceptionPair> exceptionPairs) {
        modelApi.closeProgress();
    }

    @Override
    public void onDetach() {
        // The running product load is cancelled before detaching, so its result is not delivered
        // to a detached fragment.
        cancelApi();
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Finds the row by product id and stores the new position and size. Unknown ids change
     * nothing, and only the first match is updated.
     */
    public void onProductDownloading(String productId, long position, long size) {
        for(ProductV3 product : data) {
            if (product.getProductId().equals(productId)) {
                int original_progress = product.getProgressPercent();
                product.setDownloadingPosition(position);
                product.setDownloadingSize(size);
                // Integer division groups the percentage into tens, so a row is redrawn only when
                // a tens boundary is crossed: 38 to 41 redraws, while 41 to 49 does not.
                if ((product.getProgressPercent() / 10) != (original_progress / 10) ) {
                    int index = data.indexOf(product);
                    // While the fragment is not resumed the values are still stored, and the full
                    // redraw in onResume shows them later.
                    if (isResumed()) {
                        adapter.notifyItemChanged(index);
                    }
                }
                break;
            }
        }
    }

    /**
     * Swaps in the new product object at the matching index so that the next bind shows its state;
     * a product not in the list is dropped.
     */
    public void updateProductView(ProductV3 product) {
        int index = -1;
        for(ProductV3 p : data) {
            if (p.getProductId().equals(product.getProductId())) {
                index = data.indexOf(p);
                break;
            }
        }
        if (index != -1) {
            data.set(index, product);
            if (isResumed()) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    private class AddPlaylistAdapter implements ModelApi.PostResultListener<PlaylistResult> {
        @Override
        public boolean postResult(ModelApi modelApi, String action, PlaylistResult result) {

            modelApi.closeProgress();
            // A screen left before the add ended shows no toast; the playlist is added all the same.
            if (!isAdded()) {
                return true;
            }
            // The toast names the playlist held in the field when the add completes, not the one
            // captured in onClick.
            AlertDialogUtils.showIconWithTextToast(getContext(), R.drawable.ic_toast_succeeded
                    , getString(R.string.playlist_list_added_message, playlist.getName()), Toast.LENGTH_SHORT);

            return true;
        }
    }

    private class PlaylistDataHandler implements ModelApi.PostResultListener<SharedPlaylist> {
        @Override
        public boolean postResult(ModelApi modelApi, String action, SharedPlaylist sharedPlaylist) {
            // The first playlist of the response is used, or null when there is none.
            Playlist playlist = null;
            if ((sharedPlaylist != null) && (sharedPlaylist.getPlaylists() != null) && (!sharedPlaylist.getPlaylists().isEmpty())) {
                playlist = sharedPlaylist.getPlaylists().get(0);
            }
            //first close
            modelApi.closeProgress();
            onLoadedPlaylist(playlist);
            return true;
        }
    }

    private class DataListHandler implements ModelApi.PostResultListener<List<ProductV3>> {

        @Override
        public boolean postResult(ModelApi modelApi, String action, List<ProductV3> responseData) {
            // The list is handed over before progress closes; onLoadedListData discards it if the
            // fragment is not resumed.
            SharedPlaylistProductFragmentV3.this.onLoadedListData(responseData);
            modelApi.closeProgress();
            return true;
        }
    }

    private void onLoadedListData(List<ProductV3> data) {
        // A result that arrives while the fragment is paused is discarded. The data list stays
        // empty, so the next onResume starts the product load again.
        if (!isResumed()) {
            return;
        }
        // The response list becomes the adapter's source and is also stored on the playlist.
        this.data = data;
        playlist.setList(data);
        adapter.notifyDataSetChanged();
        updateView();
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        /**
         * Product buttons in every row report clicks to the base fragment's product controller,
         * which is fetched once when the adapter is built.
         */
        ProductButton.OnProductButtonClicksListener helperClickListener = getProductController();

        // Create new views (invoked by the layout manager)
        @Override
        public ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            MyProductView view = (MyProductView) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.my_product_view, viewGroup, false);
            view.setOnProductButtonClicksListener(helperClickListener);
            return new ListAdapter.MyViewHolder(view);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ListAdapter.MyViewHolder viewHolder, int position) {
            final ProductV3 product = data.get(position);
            // The holder remembers which product it was bound to, so a cover that arrives late can
            // be matched against it.
            viewHolder.boundProduct = product;
            MyProductView view = (MyProductView) viewHolder.itemView;
            view.bindProduct(product);
            ImageLoaderManager.getInstance(getContext())
                    .displayImage(product.getCover(), new NonViewAware(new ImageSize(0,0), ViewScaleType.CROP) {
                @Override
                public boolean setImageBitmap(final Bitmap bitmap) {
                    // A recycled holder may be bound to another product by the time the bitmap
                    // arrives, and such a stale image is refused.
                    if (viewHolder.boundProduct != product) {
                        return false;
                    }
                    view.bindCoverImage(bitmap);
                    return true;
                }
            });
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // A Bitmap payload updates only the cover, without rebinding the row. Any other
            // non-empty payload is ignored, and an empty payload falls back to a full bind.
            if (!payloads.isEmpty()) {
                if (payloads.get(0) instanceof Bitmap) {
                    ((MyProductView) holder.itemView).bindCoverImage((Bitmap) payloads.get(0));
                }
            } else {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reads the field on every call, so the count follows a replaced data list.
            return data.size();
        }

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ProductV3 boundProduct;

            public MyViewHolder(View v) {
                super(v);
            }
        }



    }
}
