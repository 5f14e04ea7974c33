/*
 * Shows the user's favorite products as a list that switches between single products and packages,
 * with download controls on each row. onResume seeds a header, a title and a loading row into
 * data. Binding the loading row, or a product change, fetches the favorites and falls back to the
 * cached list in shared preferences on error. The result is sorted, enriched with detail products
 * and split into singleList and packageList, and the chosen list is appended as item rows. A
 * broadcast receiver copies download status and progress into matching rows, while clicks and
 * popup menus send start, pause and delete requests to DownloadService.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.DownloadProgressView;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscriber;

public class MyFavoriteActivity extends ProductActivity {

    /**
     * Stable ids of the three fixed rows. The divider decoration and findAdapterDataById look rows
     * up by these values.
     */
    private static final long ID_ITEM_HEADER = 1;
    private static final long ID_ITEM_TITLE = 2;
    private static final long ID_ITEM_LOADING = 3;
    /**
     * Product rows get ids from 1000 upward (1000 plus their index in selectedList), so
     * removeListData can drop every product row with one id >= 1000 test and keep the fixed rows.
     */
    private static final long ID_BASE_FAVORITE_LIST = 1000;

    /**
     * Rows backing the adapter in display order: header, title, the loading row until the first
     * non-empty list arrives, then one row per product in selectedList.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * Favorites split by isSingle. Both lists are cleared and refilled on each non-empty load.
     */
    private List<ProductV3> singleList = new ArrayList<>();
    private List<ProductV3> packageList = new ArrayList<>();
    /**
     * Points at either singleList or packageList, as the header's selection dictates. It stays
     * null until updateListData runs, and product rows exist only after that.
     */
    private List<ProductV3> selectedList;

    private RecyclerView listView;
    private RecyclerView.Adapter adapter;

    /**
     * Read once in onCreate and used for the VIP subscription check when binding and clicking
     * rows.
     */
    private GartetorUser user;

    /**
     * Copies download broadcasts into the matching row's product status and progress, then
     * refreshes only that row when its position can be found.
     */
    public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
            intentFilter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
            return localRegisterTo(context, intentFilter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            // The product id selects the row. A broadcast for a product that has no row, for
            // example one in the unselected tab, finds nothing and is ignored.
            String productId = intent.getStringExtra("extra_product_id");

            AdapterData adapterData = getAdapteData(productId);

            if (adapterData == null) {
                return;
            }

            // converteDownloadState translates the raw states. Start and progress pass 2, which
            // becomes 1. Finish passes 4, which becomes 3. Failure passes 5, which falls to the
            // default branch and becomes 0.
            switch (intent.getAction()) {
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                    adapterData.product
                            .setStatus(converteDownloadState(2));
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
                    int progress = intent.getIntExtra("extra_progress", 0);
                    adapterData.product.setProgress(progress);
                    adapterData.product.setStatus(converteDownloadState(2));
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    adapterData.product
                            .setStatus(converteDownloadState(4));
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
                    adapterData.product.setStatus(converteDownloadState(5));
                    break;
            }

            if (adapter != null) {
                // Product rows follow the header and title rows, so list index i maps to adapter
                // position i + 2; for example the first product (index 0) refreshes position 2.
                // The offset holds because the loading row is removed before any product row is
                // added.
                int notifyIndex = getNotifyPosition(productId);
                if (notifyIndex != -1) {
                    adapter.notifyItemChanged(notifyIndex + 2);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Linear search by product id over the selected list. It returns the first match or -1.
     */
    private int getNotifyPosition(String productId) {
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i).getProductId().equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the product row that carries productId. It returns null before the adapter is created,
     * and it skips fixed rows, whose product is null.
     */
    private AdapterData getAdapteData(String productId) {
        if (adapter == null) {
            return null;
        }
        if (data == null) {
            return null;
        }
        for (int i = 0; i < data.size(); i++) {
            AdapterData ad = data.get(i);
            if (ad.product != null && ad.product.getProductId().equals(productId)) {

                return ad;

            }

        }

        return null;
    }

    /**
     * When a home action arrives, this screen finishes unless the activity is a
     * GartetorHomeActivity.
     */
    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this) {
        @Override
        protected void onAction(Context context, Intent intent) {
            if (activity instanceof GartetorHomeActivity) {

            } else {
                activity.finish();
            }
        }
    };

    /**
     * The isRegistered check keeps a later onStart, after the activity was stopped, from
     * registering the receiver a second time. The receiver stays registered until onDestroy.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.registerTo(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user is read before the adapter exists, because binding and clicking item rows use
        // it.
        user = UserUtils.getUser(this);

        ActionBarHelper.getGartetorActionBar(this, activityHelper,
                getString(R.string.my_fav_actionbar_title), true, null);
        setContentView(R.layout.my_favorite_layout);
        listView = (RecyclerView) findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);

        // if you use item.notifyItemChanged,the item will flash,in order to
        // solve this method .set SupportsChangeAnimations false
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The decoration reads each child's stable item id, which works because ListAdapter
        // enables stable ids. Header and loading rows get an empty offset and so no divider space;
        // title and product rows keep the default.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                long viewId = parent.getChildItemId(view);
                if (viewId == ID_ITEM_HEADER || viewId == ID_ITEM_LOADING) {
                    outRect.setEmpty();
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };

        itemDecoration.setDrawable(ContextCompat.getDrawable(this,
                R.drawable.horizontal_divider_div1_1dp));
        listView.addItemDecoration(itemDecoration);
        // The adapter starts with an empty data list; the fixed rows are added in onResume.
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        AppUtils.isDebuggable(getApplicationContext());

        // The home action receiver lives from onCreate to onDestroy, unlike the download receiver,
        // which is registered in onStart.
        if (!homeActionReceiver.isRegistered()) {
            homeActionReceiver.registerTo(this);
        }

    }

    @Override
    protected void onDestroy() {

        // Both receivers are released here, matching their registration in onCreate and onStart.
        if (homeActionReceiver.isRegistered()) {
            homeActionReceiver.unregisterFrom();
        }

        if (productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.unregisterFrom();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Seeds the fixed rows only once. Later, data is never emptied, because removeListData
        // removes only product rows, so returning to the screen keeps the existing list. Binding
        // the loading row is what starts the first fetch.
        if (data.isEmpty()) {
            data.add(AdapterData.createHeaderData(ID_ITEM_HEADER));
            data.add(AdapterData.createTitleData(ID_ITEM_TITLE));
            data.add(AdapterData.createLoadingData(ID_ITEM_LOADING));
        }

    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        super.onProductChanged(products);
        loadFavoriteList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void loadFavoriteList() {
        // The cached favorites are read before subscribing, so the error handler can fall back to
        // them without another lookup.
        final List<ProductV3> userFavoriteProductList = SharedPrefManager.shared(
                GartetorApplication.getApp()).getUserFavoriteProductList();

        subscribe(AppModelManager.shared().asyncFetchFavoriteProducts(),
                (Subscriber) new RxUtils.ResponseSubscriber<List<ProductV3>>(this) {
            @Override
            public void onResponseNext(List<ProductV3> productList) {
                // A null response becomes an empty list. onFavoriteListLoaded ignores an empty
                // list, so the current rows stay as they are, including the loading row on the
                // first load.
                if (productList == null) {
                    productList = new ArrayList<>();
                }
                onFavoriteListLoaded(productList);
            }

            @Override
            public void onResponseError(Throwable e) {
                // 使用缓存数据
                onFavoriteListLoaded(userFavoriteProductList);
            }
        });
    }

    @UiThread
    private void onFavoriteListLoaded(@NonNull List<ProductV3> productList) {
        // Results that arrive while the activity is not resumed are dropped; a later product
        // change fetches again.
        if (!resumed) {
            return;
        }

        // A null or empty list changes nothing, so the previous rows and counts remain.
        if (productList == null || productList.size() == 0) {
            return;
        }

        // Sorts by title, with null titles compared as empty strings so that they come first.
        // String.compareTo is case-sensitive, so "Zebra" sorts before "apple". Sorting before the
        // split leaves both lists in title order.
        Collections.sort(productList, new Comparator<ProductV3>() {
            @Override
            public int compare(ProductV3 productA, ProductV3 productB) {
                String titleA = productA.getTitle() == null ? "" : productA.getTitle();
                String titleB = productB.getTitle() == null ? "" : productB.getTitle();
                return titleA.compareTo(titleB);
            }
        });

        // 清理缓存数据
        singleList.clear();
        packageList.clear();
        removeListData();

        // Each favorite is replaced by its detail product when ProductHelper returns one. The
        // detail product takes the favorite's title (or getTitle4Trace when the title is null) and
        // its subtitle. Any exception is printed, and the favorite itself is kept.
        for (ProductV3 product : productList) {
            String id = product.getProductId();
            ProductV3 pV3 = null;
            try {
                pV3 = ProductHelper.obtain(this).getDetailProduct(id);
                pV3.setTitle(product.getTitle() == null ? product.getTitle4Trace() : product
                        .getTitle());
                pV3.setSubTitle(product.getSubTitle());

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A favorite with no detail product is first set to status 5. converteDownloadState
            // then sends 5 to its default branch, which returns 5 only if the product is neither
            // owned nor in a subscription, and 0 otherwise.
            if (pV3 == null) {
                product.setStatus(5);
            } else {
                product = pV3;
            }

            product.setStatus(converteDownloadState(product));

            if (product.isSingle()) {
                singleList.add(product);
            } else {
                packageList.add(product);
            }
        }

        // Every load resets the view to the singles tab.
        AdapterData headData = findAdapterDataById(ID_ITEM_HEADER);
        headData.isSingleSelected = true;
        // On later loads the loading row is already gone, so this lookup returns null and
        // data.remove(null) leaves data unchanged.
        AdapterData loadData = findAdapterDataById(ID_ITEM_LOADING);

        data.remove(loadData);

        updateListData();
        adapter.notifyDataSetChanged();
    }

    @UiThread
    private void selectListType(boolean isSingle) {
        AdapterData headData = findAdapterDataById(ID_ITEM_HEADER);
        if (headData.isSingleSelected == isSingle) {
            return;
        }
        headData.isSingleSelected = isSingle;

        removeListData();

        updateListData();
        adapter.notifyDataSetChanged();
    }

    @UiThread
    private void updateListData() {
        // Header and title lookups assume those rows exist, which holds once onResume has seeded
        // them.
        AdapterData headData = findAdapterDataById(ID_ITEM_HEADER);

        // selectedList becomes the same list object as singleList or packageList, not a copy.
        selectedList = (headData.isSingleSelected ? singleList : packageList);
        for (ProductV3 product : selectedList) {
            // The index gives the row id 1000 + index and a 1-based display number. For example,
            // the third product gets id 1002 and shows 3.
            int index = selectedList.indexOf(product);

            AdapterData itemData = AdapterData.createItemData(ID_BASE_FAVORITE_LIST + index,
                    (index + 1));
            itemData.product = product;

            data.add(itemData);
        }

        // The title row shows the size of the selected list through a format string resource.
        AdapterData titleData = findAdapterDataById(ID_ITEM_TITLE);
        if (headData.isSingleSelected) {
            titleData.title = getString(R.string.store_hot_title_single, singleList.size());
        } else {
            titleData.title = getString(R.string.store_hot_title_package, packageList.size());
        }
    }

    @UiThread
    private void removeListData() {
        // Rows are collected first and then removed with removeAll, so data is not changed while
        // it is being iterated, which would throw ConcurrentModificationException.
        List<AdapterData> removeList = new ArrayList<>();
        for (AdapterData adapterData : data) {
            if (adapterData.id >= ID_BASE_FAVORITE_LIST) {
                removeList.add(adapterData);
            }
        }
        if (removeList.isEmpty()) {
            return;
        }
        data.removeAll(removeList);
    }

    /**
     * Linear scan that returns null when no row has that id.
     */
    private AdapterData findAdapterDataById(long id) {
        for (AdapterData adapterData : data) {
            if (adapterData.id == id) {
                return adapterData;
            }
        }
        return null;
    }

    /**
     * Maps a raw download state to the state shown by DownloadProgressView: 2 becomes 1, 3 becomes
     * 2, 4 becomes 3, and any other value becomes 0.
     */
    private int converteDownloadState(int state) {
        switch (state) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Same mapping for a product's stored status, except that unmatched statuses become 5 when the
     * product is neither owned nor in a subscription. For example, status 0 on an unpurchased
     * product gives 5, and on an owned product gives 0.
     */
    private int converteDownloadState(ProductV3 product) {
        int state = 0;
        switch (product.getStatus()) {
            case 2:
                state = 1;
                break;
            case 3:
                state = 2;
                break;
            case 4:
                state = 3;
                break;
            default:
                boolean productOwn = product.isOwn();
                boolean productInSubscription = product.isInSubscription(this);
                if (!productOwn && !productInSubscription) {
                    state = 5;
                }
                break;
        }
        return state;
    }

    /**
     * One adapter row. viewType picks the layout and id is the stable id. Each row type fills only
     * its own fields: isSingleSelected for the header, title for the title row, and product and
     * number for items.
     */
    private static class AdapterData {
        static final int VIEW_TYPE_HEADER = 1;
        static final int VIEW_TYPE_TITLE = 2;
        static final int VIEW_TYPE_LOADING = 3;
        static final int VIEW_TYPE_ITEM = 4;

        int viewType;
        long id;
        boolean isSingleSelected;
        String title;
        String subTitle;
        ProductV3 product;
        int number;

        static AdapterData createHeaderData(long id) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_HEADER;
            adapterData.id = id;
            return adapterData;
        }

        static AdapterData createTitleData(long id) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_TITLE;
            adapterData.id = id;
            return adapterData;
        }

        static AdapterData createLoadingData(long id) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_LOADING;
            adapterData.id = id;
            return adapterData;
        }

        /**
         * number is the 1-based position shown beside the item.
         */
        static AdapterData createItemData(long id, int number) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_ITEM;
            adapterData.id = id;
            adapterData.number = number;
            return adapterData;
        }
    }

    /**
     * Renders data with stable ids, so RecyclerView can match rows across notifyDataSetChanged and
     * the divider decoration can identify the fixed rows.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        public ListAdapter() {
            setHasStableIds(true);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            LayoutInflater layoutInflater = getLayoutInflater();

            // The header's buttons are wired once, when its view is created. The single and
            // package buttons switch tabs through selectListType.
            switch (viewType) {
                case AdapterData.VIEW_TYPE_HEADER:
                    itemView = layoutInflater.inflate(R.layout.my_favorite_header_layout, parent,
                            false);
                    itemView.findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            // the download button has no action yet
                        }
                    });
                    itemView.findViewById(R.id.single_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            selectListType(true);
                        }
                    });
                    itemView.findViewById(R.id.package_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            selectListType(false);
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_TITLE:
                    itemView = layoutInflater.inflate(R.layout.my_favorite_title_layout, parent,
                            false);
                    break;
                case AdapterData.VIEW_TYPE_LOADING:
                    itemView = layoutInflater.inflate(R.layout.list_item_progressbar, parent,
                            false);
                    break;
                case AdapterData.VIEW_TYPE_ITEM:
                    itemView = layoutInflater.inflate(R.layout.my_favorite_item_layout, parent,
                            false);
                    break;
            }
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            AdapterData adapterData = data.get(position);

            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_HEADER:
                    // The two buttons always show opposite selected states, taken from the
                    // header's flag.
                    holder.singleButton.setSelected(adapterData.isSingleSelected);
                    holder.packageButton.setSelected(!adapterData.isSingleSelected);
                    break;
                case AdapterData.VIEW_TYPE_TITLE:
                    holder.titleText.setText(adapterData.title);
                    break;
                // Binding the loading row starts the fetch. This happens each time the row is
                // bound, which can be more than once before the results arrive.
                case AdapterData.VIEW_TYPE_LOADING:
                    loadFavoriteList();
                    break;
                case AdapterData.VIEW_TYPE_ITEM:

                    holder.numberText.setText(String.valueOf(adapterData.number));
                    holder.titleText.setText(adapterData.product.getTitle());
                    holder.subTitleText.setText(adapterData.product.getSubTitle());
                    // Status and progress are read from the product, which the broadcast receiver
                    // updates in place.
                    int state = adapterData.product.getStatus();
                    holder.mDownloadProgressView.setStatus(state);
                    holder.mDownloadProgressView.setmProgress(adapterData.product.getProgress());

                    final ProductV3 productV3 = adapterData.product;

                    // A single that is not owned, with status 3, gets the message and text at
                    // alpha 50 when the user is not a VIP. With any other status, with ownership,
                    // with VIP or for a package, the row stays fully opaque and the message is
                    // hidden.
                    boolean supporteDownload = true;
                    if (!user.isInVipSubscription(getApplicationContext()) && !adapterData.product.isOwn()
                            && adapterData.product.isSingle()) {
                        if (adapterData.product.getStatus() == 3) {

                            supporteDownload = false;// 表示为非法下载产品

                        }

                    }

                    if (supporteDownload) {
                        holder.mTv_isvip.setVisibility(View.INVISIBLE);
                        holder.numberText.setTextColor(Color.argb(255, 0, 0, 0));
                        holder.titleText.setTextColor(Color.argb(255, 0, 0, 0));
                        holder.subTitleText.setTextColor(Color.argb(255, 0, 0, 0));
                    } else {
                        holder.mTv_isvip.setText(R.string.isvip_fianl_message);
                        holder.mTv_isvip.setVisibility(View.VISIBLE);
                        holder.mTv_isvip.setTextColor(Color.argb(50, 200, 0, 0));
                        holder.numberText.setTextColor(Color.argb(50, 0, 0, 0));
                        holder.titleText.setTextColor(Color.argb(50, 0, 0, 0));
                        holder.subTitleText.setTextColor(Color.argb(50, 0, 0, 0));
                    }

                    // Listeners are set again on every bind because holders are recycled. Each
                    // listener captures this row's product and progress view.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);

                            itemClicked(view, productV3, holder.mDownloadProgressView);

                        }

                    });

                    holder.itemView.findViewById(R.id.more_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);

                            showPop(view, productV3, holder.mDownloadProgressView);
                        }
                    });
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).viewType;
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }

        /**
         * Only the views for the given type are looked up and the rest stay null. The loading type
         * holds none.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            TextView subTitleText;
            Button singleButton;
            Button packageButton;
            TextView numberText;
            TextView mTv_isvip;
            ImageView mIv_more;
            DownloadProgressView mDownloadProgressView;

            public MyViewHolder(View itemView, int viewType) {
                super(itemView);

                switch (viewType) {
                    case AdapterData.VIEW_TYPE_HEADER:
                        singleButton = (Button) itemView.findViewById(R.id.single_button);
                        packageButton = (Button) itemView.findViewById(R.id.package_button);
                        break;
                    case AdapterData.VIEW_TYPE_TITLE:
                        titleText = (TextView) itemView.findViewById(R.id.title_text);
                        break;
                    case AdapterData.VIEW_TYPE_ITEM:
                        titleText = (TextView) itemView.findViewById(R.id.title_text);
                        subTitleText = (TextView) itemView.findViewById(R.id.sub_title_text);
                        numberText = (TextView) itemView.findViewById(R.id.number_text);
                        mTv_isvip = (TextView) itemView.findViewById(R.id.tv_isvip);
                        mDownloadProgressView = (DownloadProgressView) itemView
                                .findViewById(R.id.downProgressView);
                        mIv_more = (ImageView) itemView.findViewById(R.id.more_button);
                        break;
                }
            }

        }

        /**
         * Opens the product detail page unless the product is owned and the user is a VIP. Only
         * then does a package open its content list, or a single act on its download view's state.
         */
        private void itemClicked(View view, ProductV3 product, DownloadProgressView downProView) {
            boolean productOwn = product.isOwn();
            //是否是VIP用户
            boolean isVip = user.isInVipSubscription(getApplicationContext());

            if (!productOwn || !isVip) {
                //没有购买，跳转详情页

                Intent intent = ProductCardUtils.gotoProductDetail(
                        view.getContext().getApplicationContext(), product);
                view.getContext().startActivity(intent);

            } else {
                if (product.isPackage()) {

                    ArrayList<String> ids = null;
                    try {
                        String singleIds = product.getSingleIds();
                        // singleIds is a comma-separated list, so "a,b,c" gives [a, b, c]. If
                        // reading or splitting fails, for instance on a null value, the ids from
                        // getSingles are used instead.
                        String[] idsArray = singleIds.split(",");
                        ids = new ArrayList<String>(Arrays.asList(idsArray));
                    } catch (Exception e) {
                        // fall back to the ids of the package's singles
                        ids = new ArrayList<String>();
                        List<ProductV3> singles = product.getSingles();
                        for (ProductV3 productv3 : singles) {
                            ids.add(productv3.getProductId());
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putStringArrayListExtra("package_single_productIds", ids);

                    // The single product ids travel to DownloadPackageContentActivity under the
                    // extra key "package_single_productIds".
                    intent.setClass(MyFavoriteActivity.this, DownloadPackageContentActivity.class);
                    startActivity(intent);
                } else {
                    // Acts on the progress view's current state. States 0 and 2 share one branch
                    // that starts a download only when the network is available, and does nothing
                    // offline. State 1 pauses, state 3 opens the player on this single at index 0,
                    // and any other state does nothing.
                    switch (downProView.getCurrentState()) {
                        case 0:

                        case 2:
                            if (AppUtils
                                    .isNetworkAvailable(GartetorApplication.getApp())) {
                                downProView.start();
                                downProView.waiting();
                                startDownload(product);
                            }
                            break;
                        case 1:
                            //正在下载
                            downProView.stop();
                            pauseDownload(product);
                            break;
                        case 3:
                            //文件已下载
                            Intent intent = ProductCardUtils.getPlayerIntent(MyFavoriteActivity.this,
                                    new ArrayList<String>(Arrays.asList(product.getProductId())), 0);
                            startActivity(intent);
                            break;
                    }
                }
            }
        }

        /**
         * Builds and shows the overflow menu for one product row.
         */
        private void showPop(View view, final ProductV3 product, final DownloadProgressView downProView) {
            final PopupMenu menu = new PopupMenu(MyFavoriteActivity.this, view);
            if (AppUtils.isSamsung()) {
                menu.getMenuInflater().inflate(R.menu.product_action_samsung_menu, menu.getMenu());
            } else {
                menu.getMenuInflater().inflate(R.menu.product_action_menu, menu.getMenu());
            }
            // Forces menu icons by reflection on the PopupMenu's internal helper. If any step
            // fails, the stack trace is printed and the menu still shows, without icons.
            try {
                Field mField = menu.getClass().getDeclaredField("mPopup");
                mField.setAccessible(true);
                Object mPopupHelper = mField.get(menu);
                Class<?> supPopHelper = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                Method mMethod = supPopHelper.getDeclaredMethod("setForceShowIcon", new Class[]{boolean.class});
                mMethod.setAccessible(true);
                mMethod.invoke(mPopupHelper, new Object[]{Boolean.valueOf(true)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The add-to-collection and remove-from-play-list entries are always dropped here.
            // Delete stays only for products with status 3.
            menu.getMenu().removeItem(R.id.add_to_collection);
            menu.getMenu().removeItem(R.id.remove_from_play_list);
            if (product.getStatus() != 3) {
                menu.getMenu().removeItem(R.id.delete);
            }

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                @Instrumented
                public boolean onMenuItemClick(MenuItem item) {
                    VdsAgent.onMenuItemClick(this, item);

                    switch (item.getItemId()) {
                        case R.id.remove_from_collection:
                            ProductCardUtils.addToCollection(MyFavoriteActivity.this, product);// add to collection
                            break;
                        case R.id.add_to_play_list:
                            ProductCardUtils.addToPlayList(MyFavoriteActivity.this, product);// add to play list
                            break;
                        case R.id.delete:
                            delete(product);// delete
                            // After a delete request, the progress view is reset to 0 at once,
                            // without waiting for a broadcast.
                            downProView.setStatus(0);
                            break;
                        case R.id.share:
                            ShareEntity shareEntity = null;
                            // The share type is 2 for packages and 1 for singles.
                            shareEntity = new ShareEntity(UserUtils.getUser(MyFavoriteActivity.this).getNickName(),
                                    product.isPackage() ? 2 : 1, product.getProductId(),
                                    product.getTitle(), product.getDescription(),
                                    product.getCover());
                            UShareUtiles.showShareDialog(
                                    MyFavoriteActivity.this, shareEntity,
                                    new UShareUtiles.CustomShareListener(MyFavoriteActivity.this))
                                    .open(UShareUtiles.getShareBoardConfig(MyFavoriteActivity.this));
                            break;
                        default:
                            break;
                    }

                    // The click result is reported to VdsAgent, and returning false marks the item
                    // click as not consumed.
                    VdsAgent.handleClickResult(Boolean.valueOf(false));
                    return false;
                }
            });

            // menu is always a PopupMenu here, so the VdsAgent branch is the one taken.
            if (menu instanceof PopupMenu) {
                VdsAgent.showPopupMenu(menu);
            } else {
                menu.show();
            }
        }

    }

    /**
     * Sends a pause command for this product id to DownloadService through the application
     * context.
     */
    private void pauseDownload(ProductV3 product) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("gartetor_download_action_pause");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        GartetorApplication.getApp().startService(intent);
    }

    /**
     * Sends a start command to DownloadService with the product id and product type as extras.
     */
    private void startDownload(ProductV3 product) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("gartetor_download_action_start");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }

    /**
     * Sends a delete command with the same two extras as a start. The caller resets the row's
     * progress view itself.
     */
    private void delete(ProductV3 product) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.setAction("gartetor_download_action_delete");
        intent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        intent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(intent);
    }


}
