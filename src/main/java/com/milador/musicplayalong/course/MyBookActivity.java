/*
 * Shows the books of one grade, taken from the "grade_data" intent extra, as a numbered vertical
 * list whose rows show each book's download state and follow download broadcasts. onCreate sets
 * the title from the grade and builds the list, and loadProduct turns each book into an
 * AdapterData holding an OwnProduct and, lazily, a ProductViewBean. On a row's first bind the bean
 * is filled from ProductHelper's stored status and progress. After that the receiver replaces it
 * on progress, start, finish and failure broadcasts, and the row's stop, waiting and delete
 * callbacks change it in place. The receiver is registered in onStart and released in onDestroy.
 */
package com.milador.musicplayalong.course;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.Book;
import com.milador.musicplayalong.common.appmodel.entity3.Grade;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.special.MyProductViewV2;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 课本列表界面
 */
public class MyBookActivity extends GartetorActivity {
    private RecyclerView mListView;
    private Grade mGrade;
    private ListAdapter mAdapter;
    /**
     * Row models in display order. An index here equals the adapter position, so
     * getNotifyPosition's result can go straight to notifyItemChanged.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * Registered locally for four download actions. Each broadcast names its product by
     * "extra_product_id", and the handler rewrites that row's bean before asking the adapter to
     * redraw it.
     */
    public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            String id = intent.getStringExtra("extra_product_id");
            // Broadcasts for products that are not in this list are ignored.
            AdapterData adapteData = getAdapteData(id);
            if (adapteData == null) {
                return;
            }
            // A row that has not been bound yet has no bean, so it starts from status 0 with zero
            // progress and the switch below can read and update it.
            if (adapteData.mProductViewBean == null)
                adapteData.mProductViewBean = new MyProductViewV2.ProductViewBean(0, 0);
            switch (intent.getAction()) {
                case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
                    // Progress broadcasts are dropped while the status is 2, the value the row's
                    // onStop callback sets, so a stopped row is not switched back to status 1.
                    if (adapteData.mProductViewBean.getCurrent_status() == 2) {
                        return;
                    }
                    int progress = intent.getIntExtra("extra_progress", 0);
                    // Each progress update replaces the bean. For example, extra_progress 40 gives
                    // status 1 with progress 40, and a missing extra counts as 0.
                    adapteData.mProductViewBean = new MyProductViewV2.ProductViewBean(1, progress);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH": {
                    // A finish sets status 3 with progress 0. A failure resets the row to 0 and 0,
                    // and a start sets status 1 with progress 0.
                    adapteData.mProductViewBean = new MyProductViewV2.ProductViewBean(3, 0);
                }
                break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE": {
                    adapteData.mProductViewBean = new MyProductViewV2.ProductViewBean(0, 0);
                }
                break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                    adapteData.mProductViewBean = new MyProductViewV2.ProductViewBean(1, 0);
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DELETE_SUCCESS": {
                    adapteData.mProductViewBean.setCurrent_status(0);

                }
                break;

            }
            if (mAdapter == null) {
                return;
            }
            // Redraws only the matching row when its index is found; otherwise the whole list is
            // redrawn.
            int notifyPosition = getNotifyPosition(id);
            if (notifyPosition != -1)
                mAdapter.notifyItemChanged(notifyPosition);
            else
                mAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Linear scan that returns the first row whose product id equals id, or -1 when none does.
     */
    private int getNotifyPosition(String id) {
        for (int i = 0; i < data.size(); i++) {
            AdapterData item = data.get(i);
            if (item.ownProduct.getProductID().equals(id))
                return i;
        }
        return -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The isRegistered check stops repeated onStart calls, such as when returning from another
        // screen, from registering twice. The receiver then stays registered through onStop until
        // onDestroy.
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
        // The grade is dereferenced right away for the title, so the activity expects "grade_data"
        // to be present. loadProduct reads the same extra again.
        mGrade = getIntent().getParcelableExtra("grade_data");
        ActionBarHelper.getGartetorActionBarSingleLineTitle(this, activityHelper, mGrade.getGradeName(), true, null);
        setContentView(R.layout.my_book_list_layout);
        mListView = (RecyclerView) findViewById(R.id.list_view);
        // Tells RecyclerView that its own size does not depend on the adapter contents, so row
        // updates need no full relayout.
        mListView.setHasFixedSize(true);

        LinearLayoutManager layoutManger = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mListView.setLayoutManager(layoutManger);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration) itemDecoration).setDrawable(getResources().getDrawable(R.drawable.horizontal_divider_div1_1dp));
        mListView.addItemDecoration(itemDecoration);
        // The adapter is created before loadProduct so that the notifyDataSetChanged in
        // onLoadedCourses has an adapter to refresh.
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        loadProduct();
    }

    private void loadProduct() {
        Grade grade = getIntent().getParcelableExtra("grade_data");
        List<Book> books = grade.getBooks();
        onLoadedCourses(books);
    }

    private void onLoadedCourses(List<Book> books) {
        // Appends rather than replaces, so each call adds one row per book to whatever is already
        // listed.
        data.addAll(AdapterData.createBookListData(books));
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Returns null when the adapter has not been created or no row has this product id, and the
     * receiver treats null as a product not in this list.
     */
    private AdapterData getAdapteData(String productId) {
        if (mAdapter == null || data == null) {
            return null;
        }
        for (int i = 0; i < data.size(); i++) {
            AdapterData temp = data.get(i);
            if (temp.ownProduct != null && temp.ownProduct.getProductID().equals(productId))
                return temp;
        }
        return null;
    }

    // Maps a ProductHelper download status to the status used by MyProductViewV2
    private int converteDownloadState(int statue) {
        // For example, a stored status of 7 becomes 2, and any status not listed, such as 0,
        // becomes 0.
        switch (statue) {
            case 1: {
                return 4;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 3;
            }
            case 7: {
                return 2;
            }
            default:
                return 0;
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout's root must be a MyProductViewV2, because it is cast and used directly as
            // the row view.
            MyProductViewV2 view = (MyProductViewV2) LayoutInflater.from(parent.getContext()).inflate(R.layout.my_product_view_v2, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final AdapterData adapterData = data.get(position);
            OwnProduct ownProduct = adapterData.ownProduct;
            MyProductViewV2 productView = (MyProductViewV2) holder.itemView;
            productView.bindProduct(ownProduct);
            // Rows are numbered from 1, so position 0 shows index 1.
            productView.setIndex(position + 1);

            // The stored download state is queried only on a row's first bind, and later binds
            // reuse the bean kept current by the receiver and callbacks. For example, stored
            // status 2 with progress 30 becomes bean status 1 with progress 30.
            if (adapterData.mProductViewBean == null) {
                int productDownloadStatus = ProductHelper.obtain(MyBookActivity.this).getProductDownloadStatus(ownProduct.getProductID());
                int productDownloadProgress = ProductHelper.obtain(MyBookActivity.this).getProductDownloadProgress(ownProduct.getProductID());
                adapterData.mProductViewBean = new MyProductViewV2.ProductViewBean(converteDownloadState(productDownloadStatus), productDownloadProgress);
            }
            productView.setProductViewBean(adapterData.mProductViewBean);
            // A new listener is attached on each bind and replaces the one from the view's
            // previous row, so callbacks update the bean of the row shown now.
            productView.setDownLoadStateListner(new MyProductViewV2.DownLoadStateListner() {
                @Override
                public void onStop() {
                    // Only the status changes here and the adapter is not notified. Progress
                    // broadcasts are ignored while the status stays 2.
                    adapterData.mProductViewBean.setCurrent_status(2);

                }

                @Override
                public void waiting() {
                    adapterData.mProductViewBean.setCurrent_status(4);
                }

                @Override
                public void onDelete() {
                    adapterData.mProductViewBean.setCurrent_status(0);
                    // position is the value captured at bind time. It still matches the row
                    // because data is only filled once by onLoadedCourses and no rows are
                    // inserted, moved or removed.
                    mAdapter.notifyItemChanged(position);

                }
            });


        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            // Reports the click to the GrowingIO agent and does nothing else.
            VdsAgent.onClick(this, v);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Pairs a book, converted to an OwnProduct, with its display bean. The bean stays null until
     * the row is first bound or a broadcast for its product arrives.
     */
    private static class AdapterData {
        MyProductViewV2.ProductViewBean mProductViewBean;
        OwnProduct ownProduct;


        /**
         * A null book list gives an empty list. Each book becomes an OwnProduct of type "2"
         * carrying the book's lesson name, product id and song list.
         */
        static List<AdapterData> createBookListData(List<Book> data) {
            List<AdapterData> result = new ArrayList<>();
            if (data == null)
                return result;
            for (Book mBook : data) {
                AdapterData temp = new AdapterData();
                OwnProduct ownProduct = new OwnProduct();
                ownProduct.setTitle(mBook.getLessonName());
                ownProduct.setProductID(mBook.getProductId());
                ownProduct.setProductType("2");
                ownProduct.setIds(mBook.getSongList());
                temp.ownProduct = ownProduct;
                result.add(temp);
            }
            return result;
        }
    }
}
