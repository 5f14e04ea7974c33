/*
 * Lists the products of one playlist, chosen by the "extra_id" argument among the playlists cached
 * in SharedPrefManager, and tracks each product's download state. On resume the playlist is looked
 * up and its products are fetched by id, then sorted by title and wrapped in AdapterData rows
 * whose status and progress come from ProductHelper. The RecyclerView adapter reads the shared
 * data list, and a broadcast receiver registered while attached updates row status and progress in
 * place. "Download all" sends every row in raw status 5 to DownloadService. Playlist events from
 * the event bus trigger a quiet reload.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.eventbus.MyEventCode;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.PlaylistProductView;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.filedownload.SimpleDownloadProduct;
import com.milador.musicplayalong.manager.MySongDataManagerDataHelper;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlaylistContentFragmentV3 extends ProductFragment implements View.OnClickListener {
    private ListAdapter mAdapter;
    /**
     * Rows shown by the adapter; each load replaces the list rather than editing it, so the
     * adapter and the receiver always read the latest one.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * Product ids of the last load in title order, refilled by createDataList and handed to every
     * item view.
     */
    private List<String> productIds = new ArrayList<>();
    private Playlist playlist;
    /**
     * Gates all UI updates; results that arrive while paused are dropped instead of written into
     * the view.
     */
    private boolean resumed;
    /**
     * Set once the first product list has landed and never cleared; download broadcasts before
     * that are ignored.
     */
    private boolean dataLoaded = false;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_content_layout_v3, container, false);
        view.findViewById(R.id.download_all_button).setOnClickListener(this);

        Button addProduct = (Button) view.findViewById(R.id.add_product_button);
        addProduct.setOnClickListener(this);
        addProduct.setVisibility(View.VISIBLE);

        boolean reverseDirection = false;
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, reverseDirection);
        final SimpleItemAnimator mAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // With change animations off, the per-row notifyItemChanged calls made on progress
        // broadcasts redraw in place instead of cross-fading.
        mAnimator.setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new MyProductItemDecoration(0, 0, 0));

        mAdapter = new ListAdapter();
        recyclerView.setAdapter(mAdapter);

        updateViews();
        return view;
    }

    /**
     * Rereads the cached playlists on every call. If the id is not found, playlist becomes null,
     * no fetch happens, and the onClick handler ignores all clicks.
     */
    private void loadPlaylist(boolean showProgress) {
        List<Playlist> playlists = SharedPrefManager.shared(getContext()).getUserPlayList().getPlaylists();
        playlist = MySongDataManagerDataHelper.convertPlayListToPlayHashMap(playlists)
                .get(getArguments().getString("extra_id"));
        Logger.t("sync_songs").i(playlists.toString());
        if (playlist != null) {
            fetchPlaylistProducts(playlist.getPlaylistProducts(), showProgress);
        }
    }

    private void fetchPlaylistProducts(List<PlaylistProductTable> playlistProducts, boolean showProgress) {
        // Ids are collected in playlist order; the display order is set later by the title sort.
        ArrayList<String> productIdList = new ArrayList<>();
        for (PlaylistProductTable playlistProduct : playlistProducts) productIdList.add(playlistProduct.getProductId());
        // An empty playlist sends no request, and the list and title are cleared.
        if (productIdList.size() > 0) {
            subscribe(AppModelManager.shared().asyncFetchMyProduct(productIdList),
                    new RxUtils.ResponseSubscriber<List<ProductV3>>(getContext(), showProgress) {
                        @Override
                        public void onResponseNext(List<ProductV3> response) {
                            onPlaylistLoaded(response);
                        }
                    });
        } else {
            data = new ArrayList<>();
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            updateViews();
        }
    }

    private void onPlaylistLoaded(@Nullable final List<ProductV3> products) {
        // A response that arrives while paused or without a view is dropped. An empty response
        // returns early and keeps whatever rows were shown before.
        if (resumed && getView() != null) {
            if (products == null || products.size() == 0) return;
            // Sorts in place with case-sensitive String.compareTo, so for example "Zebra" comes
            // before "apple".
            Collections.sort(products, new Comparator<ProductV3>() {
                @Override
                public int compare(ProductV3 o1, ProductV3 o2) {
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });

            // A throwaway AdapterData is used only as a factory; createDataList also rewrites
            // productIds and each product's status and progress.
            data = new AdapterData().createDataList(products);
            dataLoaded = true;
            mAdapter.notifyDataSetChanged();
            updateViews();
        }
    }


    private void updateViews() {
        // The title always shows the row count, for example 3 rows formats store_hot_title_single
        // with 3. The download-all button is only touched once a playlist is known.
        if (resumed && getView() != null) {
            if (playlist != null) {
                getView().findViewById(R.id.download_all_button).setVisibility(hasDownloadableItem() ? View.VISIBLE : View.GONE);
            }
            ((TextView) getView().findViewById(R.id.title_text)).setText(
                    getString(R.string.store_hot_title_single, data == null ? 0 : data.size()));
        }
    }

    /**
     * True when some row is owned or in the subscription and is neither on the device nor
     * downloading; a paused or waiting product therefore counts.
     */
    private boolean hasDownloadableItem() {
        for (AdapterData row : this.data) {
            ProductV3 product = row.product;
            if (product.isOwn() || product.isInSubscription(getContext())) {
                if (product.getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE && product.getStatus() != ProductV3.PRODUCT_STATUS_DOWNLOADING)
                    return true;
            }
        }
        return false;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // All clicks are ignored until loadPlaylist has found the playlist.
        if (playlist == null) return;
        switch (view.getId()) {
            case R.id.download_all_button:
                if (data == null || data.isEmpty()) return;
                final Activity activity = getActivity();
                // The network check runs only while attached to an activity; a detached fragment
                // goes straight to the download.
                if (activity != null && !AppUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    GartetorUtils.showNoNetworkToast(activity);
                    return;
                }
                // This must run before the loop below: startAllDownload picks rows still in status
                // 5, and the loop then moves those same rows to waiting so the list shows them
                // queued.
                startAllDownload();
                for (AdapterData row : data) {
                    ProductV3 product = row.product;
                    if (product.getStatus() == 5) {
                        product.setStatus(ProductV3.PRODUCT_STATUS_WAITING);
                    }
                }

                mAdapter.notifyDataSetChanged();
                break;
            case R.id.add_product_button:
                startActivity(PlaylistUtils.gotoSelectProductFromPlaylist(getContext(), playlist));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The progress dialog is shown only when no rows are loaded yet; later resumes refresh
        // quietly.
        loadPlaylist(data.isEmpty());
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that any response arriving from here on is ignored.
        resumed = false;
        super.onPause();
    }


    /**
     * One list row. id is the adapter's stable id, and index is the product's position in the
     * sorted response.
     */
    private class AdapterData {
        long id;
        int index;
        ProductV3 product;

        AdapterData createData(long id, ProductV3 product, int index) {
            AdapterData d = new AdapterData();
            d.id = id;
            d.product = product;
            d.index = index;
            return d;
        }

        List<AdapterData> createDataList(List<ProductV3> list) {
            List<AdapterData> result = new ArrayList<>();
            // productIds is cleared even for an empty list, so item views bound afterwards see no
            // ids.
            productIds.clear();
            if (list == null || list.size() == 0) return result;
            for (ProductV3 product : list) {
                productIds.add(product.getProductId());
                product.setStatus(converteDownloadState(product));
                product.setProgress(ProductHelper.obtain(getContext()).getProductDownloadProgress(product.getProductId()));
                // indexOf returns the first element equal to product, so two equal entries would
                // share the same index and id.
                int index = list.indexOf(product);
                // The string concatenation of product id and index is hashed; for example id "abc"
                // at index 2 hashes the string "abc2".
                long id = (product.getProductId() + list.indexOf(product)).hashCode();
                result.add(createData(id, product, index));
            }

            return result;
        }

    }

    /**
     * Maps the numeric download status from ProductHelper onto ProductV3 constants. Codes 7, 1, 2
     * and 3 map to pause, waiting, downloading and in-device. Any other code gives 0, or the raw
     * value 5 when the product is owned or in the subscription, and 5 is the value "download all"
     * looks for.
     */
    private int converteDownloadState(ProductV3 product) {
        ProductHelper helper = ProductHelper.obtain(getContext());
        int productStatus = helper.getProductDownloadStatus(product.getProductId());
        int status = 0;
        // convert gartetor download status to the status used by the list items
        switch (productStatus) {
            case 7:
                status = ProductV3.PRODUCT_STATUS_DOWNLOAD_PAUSE;
                break;
            case 1:
                status = ProductV3.PRODUCT_STATUS_WAITING;
                break;
            case 2:
                status = ProductV3.PRODUCT_STATUS_DOWNLOADING;
                break;
            case 3:
                status = ProductV3.PRODUCT_STATUS_IN_DEVICE;
                break;
            default:
                if (product.isOwn() || product.isInSubscription(getContext()))
                    status = 5;
        }
        return status;
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        public ListAdapter() {
            // Stable ids let the RecyclerView match rows by AdapterData.id across
            // notifyDataSetChanged calls.
            setHasStableIds(true);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PlaylistProductView itemView = new PlaylistProductView(parent.getContext());
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            AdapterData row = PlaylistContentFragmentV3.this.data.get(position);
            PlaylistProductView itemView = (PlaylistProductView) holder.itemView;
            itemView.setItemId(row.id);
            // Every item receives the full id list of the playlist, not only its own id.
            itemView.bindProduct(row.product, productIds);
            if (playlist != null) itemView.setProductListId(playlist.getId());
            // Shown numbering is 1-based, while position is 0-based.
            itemView.setIndex(position + 1);
        }

        @Override
        public int getItemCount() {
            return PlaylistContentFragmentV3.this.data.size();
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }

        public class MyViewHolder extends AbstractDraggableItemViewHolder {

            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and removed on detach, so status broadcasts still update the
        // product objects while the fragment is paused; the isRegistered check avoids registering
        // twice.
        if (!productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.registerTo(getContext());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.unregisterFrom();
        }
    }

    /**
     * Builds the download request from rows in raw status 5 only. The intent is sent even when no
     * row qualifies, in which case the list is empty. It is started through the application object
     * rather than the fragment's context.
     */
    private void startAllDownload() {
        ArrayList<SimpleDownloadProduct> downloadList = new ArrayList<>();
        for (AdapterData row : data) {
            ProductV3 product = row.product;
            if (product.getStatus() == 5) {
                downloadList.add(new SimpleDownloadProduct(product.getProductId(), product.getProductType()));
            }
        }

        Intent intent = new Intent(getContext(), DownloadService.class);
        intent.setAction("gartetor_download_action_start");
        intent.putParcelableArrayListExtra("gartetor_extra_download_product_list", downloadList);
        intent.putExtra("gartetor_extra_is_download_product_list", true);
        GartetorApplication.getApp().startService(intent);
    }

    @Override
    protected void receiveEvent(MessageEvent event) {
        // Both events rebuild the list from the cached playlist without a progress dialog.
        switch (event.getCode()) {
            case MyEventCode.UPLOAD_PLAYLIST_SUCCESS:
                loadPlaylist(false);
                break;
            case MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS:
                loadPlaylist(false);
                break;
        }

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Listens for progress, finish, failure and start broadcasts, each carrying the product id in
     * "extra_product_id".
     */
    public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
            mIntentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            mIntentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
            mIntentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
            return localRegisterTo(context, mIntentFilter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            // Broadcasts for products not in the current rows, or arriving before the first load,
            // change nothing.
            String productId = intent.getStringExtra("extra_product_id");
            AdapterData adapterData = getAdapteData(productId);
            if (adapterData == null) return;
            if (dataLoaded == false) return;

            String action = intent.getAction();
            switch (action) {

                case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
                    // A missing progress extra counts as 0; any progress update also marks the row
                    // as downloading.
                    int progress = intent.getIntExtra("extra_progress", 0);
                    ProductV3 product = adapterData.product;
                    product.setProgress(progress);
                    product.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOADING);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    adapterData.product.setStatus(ProductV3.PRODUCT_STATUS_IN_DEVICE);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                    adapterData.product.setStatus(ProductV3.PRODUCT_STATUS_DOWNLOADING);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
                    adapterData.product.setStatus(2);
                    break;
            }

            if (mAdapter != null) {
                // Only the changed row is redrawn. The full refresh is a fallback for when the id
                // is no longer found in data.
                int notifyIndex = getNotifyPosition(productId);
                if (notifyIndex != -1) {
                    mAdapter.notifyItemChanged(notifyIndex);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AdapterData getAdapteData(String productId) {
        // Returns null before the adapter exists, which also keeps the receiver from acting before
        // onCreateView.
        if (mAdapter == null || data == null) return null;
        for (int i = 0; i < data.size(); i++) {
            AdapterData adapterData = data.get(i);
            if (adapterData.product != null && adapterData.product.getProductId().equals(productId)) {
                return adapterData;
            }
        }
        return null;
    }

    private int getNotifyPosition(String productId) {
        for (int i = 0; i < data.size(); i++) {
            AdapterData adapterData = data.get(i);
            if (adapterData.product.getProductId().equals(productId)) {
                return i;
            }
        }
        return -1;
    }
}
