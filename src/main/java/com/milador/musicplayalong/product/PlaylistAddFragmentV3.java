/*
 * Lets the user add the products named in the launching intent either to the favorites collection
 * or to one saved playlist, then closes the host activity. The rows live in data and ListAdapter
 * draws them. Binding the initial loading row starts four loads (product info, products,
 * playlists, favorites), and their results rebuild rows or fill fields. Row clicks keep a single
 * selection and set isFavoriteSelected. The confirm button reads that flag together with
 * productList, product and favoriteList. Playlist rows appear only after onResume has run, because
 * both methods that change the list return early while resumed is false.
 */
package com.milador.musicplayalong.product;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.GartetorFragment;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.manager.MySongDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PlaylistAddFragmentV3 extends GartetorFragment implements View.OnClickListener {

    private RecyclerView listView;
    /**
     * Adapter over data; notifyDataSetChanged on it is how bulk row changes reach the screen.
     */
    private ListAdapter mAdapter;

    /**
     * True only between onResume and onPause. onLoadedPlaylist and removeLoadingItem do nothing
     * while it is false, so playlist results that arrive in that window are dropped rather than
     * applied.
     */
    private boolean resumed;
    /**
     * The favorites row currently held in data, kept so onMyProductInfoLoaded can remove the old
     * row before it inserts a new one.
     */
    private AdapterData myFavoritData;

    /**
     * Product ids parsed from the intent's data URI. They are parsed only while this is null, so
     * later onActivityCreated calls on the same instance keep the first list.
     */
    private List<String> productIdList;
    /**
     * Products fetched for productIdList. This stays null until the fetch succeeds, and confirm
     * then closes without adding anything.
     */
    private List<ProductV3> productList;
    /**
     * Rows backing the adapter: the create row at index 0 and a loading row at index 1 until
     * playlists arrive. The favorites row is inserted at index 1 once product info arrives, and
     * playlist rows follow. Code that touches index 1 relies on this order.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * The single product passed as the "Product" extra, read again on every resume; only the
     * favorites path of confirm uses it.
     */
    private ProductV3 product;
    /**
     * Favorites fetched by loadFavoriteList, or null before the fetch answers. Confirm compares
     * product against it to decide whether the displayed count grows.
     */
    List<ProductV3> favoriteList;
    /**
     * Favorite count from the last product-info result; it is the base number for the favorites
     * subtitle.
     */
    private int favoriteProductCount;

    /**
     * Set by each click on a favorites or playlist row, and reset after the favorites path of
     * confirm runs.
     */
    private boolean isFavoriteSelected;

    /**
     * Builds a vertical list with a divider drawable between rows and wires the buttons. The close
     * button may be absent from the layout, hence the null check, while the confirm button must
     * exist.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.playlist_selector_layout, container, false);

        listView = (RecyclerView) rootView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false);
        listView.setLayoutManager(layoutManager);

        final DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), layoutManager.getOrientation());
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable
                .horizontal_divider_div1_2dp));
        listView.addItemDecoration(dividerItemDecoration);

        mAdapter = new ListAdapter();
        listView.setAdapter(mAdapter);

        if (rootView.findViewById(R.id.close_button) != null)
            rootView.findViewById(R.id.close_button).setOnClickListener(this);
        rootView.findViewById(R.id.confirm_button).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Seeds the create and loading rows only when data is empty, so a restart keeps rows
        // already loaded instead of adding a second create row.
        if (data.isEmpty()) {
            data.add(AdapterData.createCreateData());
            data.add(AdapterData.createLoadingData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        product = getActivity().getIntent().getParcelableExtra("Product");
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // When the fragment leaves its activity, starts the user playlist sync unless the manager
        // is absent or a sync is already running, so changes made here are followed by a sync.
        UsrProductSyncManager syncManager = UsrProductSyncManager.shared();
        if (syncManager != null && !syncManager.userPlaylistSyncTaskIsRunning()) {
            syncManager.startUserPlaylistSyncTask();
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (productIdList == null) {
            Activity activity = getActivity();
            Uri data = activity.getIntent().getData();
            // Without data in the intent there is nothing to add, so the activity closes.
            if (data == null) {
                activity.finish();
                return;
            }
            // The ids come from the last path segment split on commas: a URI ending in /a1,b2
            // gives ["a1", "b2"].
            String lastPathSegment = data.getLastPathSegment();
            productIdList = new ArrayList<>(Arrays.asList(lastPathSegment.split(",")));
            if (productIdList.isEmpty())
                activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Close just finishes, and confirm finishes at the end of every branch, so each visit to
        // this screen ends with one action.
        switch (v.getId()) {
            case R.id.close_button:
                getActivity().finish();
                break;
            case R.id.confirm_button:
                // Products not loaded yet, or the fetch failed: close without adding.
                if (productList == null) {
                    getActivity().finish();
                } else {
                    if (isFavoriteSelected) {

                        // The favorites path adds only the intent's single product, not
                        // productList.
                        ProductCardUtils.addToCollection(getContext(), product);
                        boolean isExist = false;

                        // Case-insensitive id match against the fetched favorites; while
                        // favoriteList is still null the product counts as new.
                        if (null != favoriteList && favoriteList.size() > 0) {

                            for (int i = 0; i < favoriteList.size(); i++) {
                                if (product.getProductId().equalsIgnoreCase(favoriteList.get(i).getProductId())) {
                                    isExist = true;
                                }
                            }
                        }
                        // Replaces the favorites row, expected at index 1 right after the create
                        // row. The count grows only for a product not already in favorites: with
                        // favoriteProductCount 3, a new product shows the subtitle formatted with
                        // 4, an existing one keeps 3.
                        data.remove(1);
                        String subtitle = String.format(getString(R.string.my_product_item_subtitle), favoriteProductCount);
                        String increasedSubtitle = String.format(getString(R.string.my_product_item_subtitle), favoriteProductCount + 1);
                        if (!isExist) {
                            myFavoritData = AdapterData.createMyFavoritData(getActivity(), increasedSubtitle);
                        } else {
                            myFavoritData = AdapterData.createMyFavoritData(getActivity(), subtitle);
                        }
                        data.add(1, myFavoritData);
                        ((RecyclerView) getView().findViewById(R.id.list_view)).getAdapter().notifyItemChanged(1);
                        Toast.makeText(getActivity(), getString(R.string.playlist_dialog_added_title), Toast.LENGTH_LONG).show();

                        isFavoriteSelected = false;
                    } else {

                        // Every selected playlist row receives all loaded product ids. Row clicks
                        // leave at most one row selected and this path runs only when the
                        // favorites row was not the last one clicked, so at most one playlist is
                        // filled.
                        for (AdapterData value : data) {
                            if (value.selected) {
                                value.selected = false;
                                ArrayList<String> songIds = new ArrayList<>();
                                for (ProductV3 loadedProduct : productList) {
                                    songIds.add(loadedProduct.getProductId());
                                }
                                MySongDataManager.Holder.getInstance().addSongsToPlayList(value.playlistId, songIds);
                                Toast.makeText(getActivity(), getString(R.string.playlist_dialog_added_title), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Fetches the ProductV3 objects for productIdList through ModelApi. Separate
     * GetProductsHandler instances receive success and failure, and only success stores a result,
     * through onLoadedProduct.
     */
    private void loadProduct() {
        final ModelApi.ModelApiBuilder builder = modelApiBuilder();
        builder.setPostResultListener(new GetProductsHandler());
        builder.setPostExceptionListener(new GetProductsHandler());
        ModelApi modelApi = builder.create();
        modelApi.start(new TaskRunner<List<ProductV3>>() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener<List<ProductV3>> taskResultListener) {
                // Copies the ids into an array sized to the list, the form getProducts2 takes.
                final String[] productIdArray = new String[productIdList.size()];
                productIdList.toArray(productIdArray);
                AppModelManager.shared().getProducts2(productIdArray, taskResultListener);

            }
        });
    }

    private void onLoadedProduct(List<ProductV3> list) {
        productList = list;
    }

    /**
     * Reads playlists synchronously from shared preferences and applies them at once, so a newly
     * created playlist shows after the next call.
     */
    private void loadPlaylist() {
        onLoadedPlaylist(SharedPrefManager.shared(GartetorApplication.getApp()).getUserPlayList().getPlaylists());
    }


    /**
     * Rebuilds the playlist rows: it drops the loading row and every existing playlist row, then
     * appends fresh rows for result. Repeated calls therefore don't duplicate playlists, but any
     * playlist selection is lost because new rows start unselected. The create and favorites rows
     * are kept.
     */
    private void onLoadedPlaylist(List<Playlist> result) {
        if (!resumed || getView() == null)
            return;

        removeLoadingItem();

        // Rows are collected first and removed after the loop, since removing from data while
        // iterating it would throw ConcurrentModificationException.
        final List<AdapterData> removeItems = new ArrayList<>();
        for (AdapterData value : data) {
            if (value.viewType == AdapterData.VIEW_TYPE_ITEM) {
                removeItems.add(value);
            }
        }
        data.removeAll(removeItems);

        data.addAll(AdapterData.createPlaylistDataList(getContext(), result));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the loading row by type (the last one if there are several) and removes it with an
     * item-removed notification; when there is none, nothing changes.
     */
    @UiThread
    private void removeLoadingItem() {
        if (!resumed || getView() == null)
            return;
        int position = -1;
        for (AdapterData value : data) {
            if (value.viewType == AdapterData.VIEW_TYPE_LOADING) {
                position = data.indexOf(value);
            }
        }
        if (position >= 0) {
            data.remove(position);
            ((RecyclerView) getView().findViewById(R.id.list_view)).getAdapter().notifyItemRemoved(position);
        }
    }

    /**
     * Fetches the packed product info whose favorite count feeds the favorites row; the handler
     * passes non-null results to onMyProductInfoLoaded on the main thread.
     */
    private void loadMyProductInfo() {
        final ModelApi.ModelApiBuilder builder = modelApiBuilder();
        builder.setPostResultListener(new LoadMyProductInfoHandler());
        builder.setPostExceptionListener(new LoadMyProductInfoHandler());
        ModelApi modelApi = builder.create();
        modelApi.start(new TaskRunner<PackedMyProductsInfo>() {
            @Override
            public void run(ModelApi modelApi, TaskResultListener<PackedMyProductsInfo> taskResultListener) {
                AppModelManager.shared().getMyProductsInfo(taskResultListener);
            }
        });
    }

    /**
     * Subscribes to the async favorites fetch and stores the list, replacing a null response with
     * an empty list.
     */
    private void loadFavoriteList() {
        subscribe(AppModelManager.shared().asyncFetchFavoriteProducts(), new RxUtils.ResponseSubscriber<List<ProductV3>>(getContext()) {

            @Override
            public void onResponseNext(List<ProductV3> response) {
                if (null == response) {
                    response = new ArrayList<>();
                }
                PlaylistAddFragmentV3.this.favoriteList = response;
            }
        });
    }

    /**
     * Swaps in a new favorites row with the latest count. The old row is removed first, so the
     * list never holds two favorites rows, and the new one goes to index 1, right after the create
     * row. A null result shows a count of 0.
     */
    @UiThread
    private void onMyProductInfoLoaded(PackedMyProductsInfo result) {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        if (myFavoritData != null)
            data.remove(myFavoritData);
        favoriteProductCount = result != null ? result.getFavoriteProductCount() : 0;
        String subtitle = String.format(getString(R.string.my_product_item_subtitle), favoriteProductCount);
        myFavoritData = AdapterData.createMyFavoritData(getActivity(), subtitle);
        data.add(1, myFavoritData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Renders data by row type and is the click listener for every clickable row.
     */
    public class ListAdapter extends RecyclerView.Adapter<PlaylistAddFragmentV3.ListAdapter.MyViewHolder>
            implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The create row opens a naming dialog. On confirmation, a playlist with a random
                // UUID id and no songs is saved, then loadPlaylist rebuilds the playlist rows so
                // the new one appears.
                case R.id.playlist_create_item:
                    PlaylistUtils.openPlaylistCreator(v.getContext(), new PlaylistUtils.OnNameConformedListener() {
                        @Override
                        public void onNameConformed(String name) {
                            String playlistId = UUID.randomUUID().toString();
                            Playlist playlist = new Playlist();
                            playlist.setId(playlistId);
                            playlist.setName(name);
                            MySongDataManager.Holder.getInstance().addNewPlayList(playlistId, name, new ArrayList<String>());
                            loadPlaylist();//Load playlist item
                        }
                    });
                    break;

                case R.id.playlist_selector_favorite_item:
                case R.id.playlist_selector_item:
                    if (getView() == null)
                        return;

                    // The layout manager gives the row's adapter position; a negative value means
                    // the view is no longer laid out, so the click is ignored.
                    int position = ((RecyclerView) getView().findViewById(R.id.list_view)).getLayoutManager().getPosition(v);

                    if (position < 0)
                        return;

                    // Confirm takes the favorite path only when the favorite row was the last
                    // row clicked.
                    if (data.get(position).viewType == AdapterData.VIEW_TYPE_MY_FAVORITE)
                        isFavoriteSelected = true;
                    else
                        isFavoriteSelected = false;

                    AdapterData adapterData = data.get(position);

                    // Clicking a row that is already selected changes nothing, so a row can't be
                    // unchecked by clicking it again.
                    if (!adapterData.selected) {
                        // Not selected, select the current one and remove
                        // others' check state.
                        for (AdapterData value : data) {
                            if (value.selected) {
                                value.selected = false;
                                notifyItemChanged(data.indexOf(value));
                            }
                        }

                        adapterData.selected = true;
                        notifyItemChanged(position);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * The loading row is a plain ProgressBar spanning the width; the other three types inflate
         * their layouts and send clicks to this adapter's onClick.
         */
        @Override
        public PlaylistAddFragmentV3.ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rootView = null;

            switch (viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    rootView = new ProgressBar(parent.getContext());
                    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;

                case AdapterData.VIEW_TYPE_CREATE:
                    rootView = inflater.inflate(R.layout.playlist_create_item, parent, false);
                    rootView.setOnClickListener(this);
                    break;

                case AdapterData.VIEW_TYPE_MY_FAVORITE:
                    rootView = inflater.inflate(R.layout.playlist_selector_favorite_item, parent, false);
                    rootView.setOnClickListener(this);
                    break;
                case AdapterData.VIEW_TYPE_ITEM:
                    rootView = inflater.inflate(R.layout.playlist_selector_item, parent, false);
                    rootView.setOnClickListener(this);
                    break;
            }

            return new PlaylistAddFragmentV3.ListAdapter.MyViewHolder(rootView, viewType);
        }

        @Override
        public void onBindViewHolder(PlaylistAddFragmentV3.ListAdapter.MyViewHolder holder, int position) {
            AdapterData adapterData = data.get(position);

            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_LOADING:

                    // Binding the loading row starts all four loads. They are posted rather than
                    // run here because loadPlaylist synchronously removes rows and notifies the
                    // adapter, which RecyclerView rejects while it is laying out. That same pass
                    // removes the loading row when the fragment is resumed, so the loads start
                    // once.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadMyProductInfo();
                            loadProduct();
                            loadPlaylist();
                            loadFavoriteList();
                        }
                    });
                    break;

                case AdapterData.VIEW_TYPE_CREATE:
                    break;

                // The favorites row binds only its count subtitle and check state. The
                // notifyItemChanged calls after a selection change re-run this to refresh the
                // check box.
                case AdapterData.VIEW_TYPE_MY_FAVORITE:
                    holder.description.setText(adapterData.description);
                    holder.checkBox.setChecked(adapterData.selected);
                    break;
                case AdapterData.VIEW_TYPE_ITEM:
                    holder.title.setText(adapterData.title);
                    holder.description.setText(adapterData.description);
                    holder.checkBox.setChecked(adapterData.selected);
                    break;

            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Returns the AdapterData constant itself, so onCreateViewHolder and MyViewHolder switch
         * on the same values.
         */
        @Override
        public int getItemViewType(int position) {
            return data.get(position).viewType;
        }

        /**
         * Loading and create rows keep all three fields null; only favorites and playlist rows
         * look up their title, description and check box.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView description;
            CheckBox checkBox;

            public MyViewHolder(View itemView, int viewType) {
                super(itemView);

                switch (viewType) {
                    case AdapterData.VIEW_TYPE_LOADING:
                    case AdapterData.VIEW_TYPE_CREATE:
                        break;
                    case AdapterData.VIEW_TYPE_MY_FAVORITE:
                        title = (TextView) itemView.findViewById(R.id.title);
                        description = (TextView) itemView.findViewById(R.id.description);
                        checkBox = (CheckBox) itemView.findViewById(R.id.check_button);
                        break;
                    case AdapterData.VIEW_TYPE_ITEM:
                        title = (TextView) itemView.findViewById(R.id.title);
                        description = (TextView) itemView.findViewById(R.id.description);
                        checkBox = (CheckBox) itemView.findViewById(R.id.check_button);
                        break;

                }

            }
        }
    }

    /**
     * Stores fetched products. Failures are ignored, which leaves productList null, so confirm
     * then closes without adding.
     */
    private class GetProductsHandler implements ModelApi.PostResultListener<List<ProductV3>>,
            ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String s, List<ProductV3> products) {
            onLoadedProduct(products);
            return false;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            return false;
        }
    }


    /**
     * Closes the progress indicator and posts non-null results to the main thread; a null result
     * adds no favorites row.
     */
    private class LoadMyProductInfoHandler implements ModelApi.PostResultListener<PackedMyProductsInfo>,
            ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(final ModelApi modelApi, String s, final PackedMyProductsInfo packedMyProductsInfo) {
            modelApi.closeProgress();
            if (packedMyProductsInfo != null) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onMyProductInfoLoaded(packedMyProductsInfo);
                    }
                });
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask musicPlayAlongTask, MusicPlayAlongManager musicPlayAlongManager, Throwable throwable) {
            // Failures are only logged. The favorites row then never appears, so the favorites
            // path of confirm can't be chosen.
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * One list row. The VIEW_TYPE constants double as RecyclerView view types; playlistId is set
     * only for playlist rows, and selected matters only for favorites and playlist rows.
     */
    private static class AdapterData {
        final static int VIEW_TYPE_LOADING = 1;
        final static int VIEW_TYPE_CREATE = 2;
        final static int VIEW_TYPE_ITEM = 3;
        final static int VIEW_TYPE_MY_FAVORITE = 4;
        int viewType;
        String title;
        String description;
        String playlistId;
        boolean selected;

        static AdapterData createMyFavoritData(Context context, String subTitle) {
            AdapterData f = new AdapterData();
            f.viewType = VIEW_TYPE_MY_FAVORITE;

            f.title = context.getString(R.string.my_product_my_favorite_item);
            f.description = subTitle;

            return f;
        }

        static AdapterData createLoadingData() {
            AdapterData f = new AdapterData();
            f.viewType = AdapterData.VIEW_TYPE_LOADING;
            return f;
        }

        static AdapterData createCreateData() {
            AdapterData f = new AdapterData();
            f.viewType = AdapterData.VIEW_TYPE_CREATE;
            return f;
        }

        /**
         * Builds unselected playlist rows, and a null list gives no rows. The description formats
         * playlist_item_description with the product count, which is 0 when the product list is
         * null or empty; a playlist holding 5 products is formatted with 5.
         */
        static List<AdapterData> createPlaylistDataList(Context context, List<Playlist> playlistList) {
            final List<AdapterData> dataList = new ArrayList<>();

            if (playlistList == null)
                return dataList;

            for (Playlist item : playlistList) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_ITEM;
                data.title = item.getName();
                List<PlaylistProductTable> playlistProducts = item.getPlaylistProducts();
                data.description = context.getString(R.string.playlist_item_description,
                        playlistProducts == null || playlistProducts.size() == 0 ? 0 : playlistProducts.size());
                data.playlistId = item.getId();
                dataList.add(data);
            }
            return dataList;
        }

    }

}
