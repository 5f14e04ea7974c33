/*
 * Shows the transaction history as a paged list, with a loading row at the end of data standing in
 * for the next page. Binding that loading row posts a request for its page. When the page arrives,
 * onLoadHistory removes the row by page number and appends the records, plus a new loading row for
 * the following page if the reported total is not yet reached. The resumed flag discards replies
 * that land while paused, and onResume asks again for the page of a trailing loading row. At most
 * one loading row exists and it is always last, since one is added only to an empty list or at the
 * tail of a fresh page after the old one was removed.
 */
package com.milador.musicplayalong.redeem;

import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.appmodel.entity3.TransOrder;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.TransactionItemView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;

public class TransactionHistoryActivity extends GartetorActivity {

    /**
     * True between onResume and onPause; onLoadHistory drops replies while it is false.
     */
    private boolean resumed;
    /**
     * Rows backing ListAdapter: records in arrival order followed by at most one loading row.
     */
    private List<AdapterData> data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.mine_item_transaction_history), true, null);
        setContentView(R.layout.transaction_history_layout);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this,R.drawable.horizontal_divider_g_1dp));
        listView.addItemDecoration(itemDecoration);
        listView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        if (data.isEmpty()) {
            // Nothing else is needed for the first page, because binding this row requests page 1.
            data.add(AdapterData.createLoadingData(1));
        } else {
            // A trailing loading row means its page is still unanswered, possibly because the
            // reply was dropped while paused, so that page is asked for again; when the last row
            // is a record nothing is loaded.
            AdapterData last = data.get(data.size() - 1);
            if (last.viewType == AdapterData.VIEW_TYPE_LOADING)
                loadHistory(last.pageNumber);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    private void loadHistory(final int pageNumber) {
        Observable<PackedData<ResultPage<List<TransOrder>>>> observable = AppModelManager.shared().asyncFetchTransHistory(pageNumber);
        subscribe(observable, new RxUtils.ResponseSubscriber<ResultPage<List<TransOrder>>>(this) {
            @Override
            public void onResponseNext(ResultPage<List<TransOrder>> rp) {
                onLoadHistory(pageNumber, rp);
            }
        });
    }

    @UiThread
    private void onLoadHistory(final int pageNumber, final ResultPage<List<TransOrder>> rp) {
        // Results arriving while paused are dropped and the placeholder stays in place; onResume
        // requests its page again.
        if (!resumed)
            return;

        // The loading row for this page is removed first; -1 means an earlier reply for the same
        // page already removed it, so a duplicate request from a rebind or from onResume is
        // ignored here.
        int position = removeLoading(pageNumber);
        if (position == -1)
            return;

        // A null page leaves the list without a loading row, so no further page is requested.
        if (rp == null)
            return;

        List<AdapterData> more = AdapterData.createListData(rp.getData());
        // An empty page also ends paging, since no loading row is added.
        if (!more.isEmpty()) {
            // data.size() now counts only records because the placeholder is gone: with a total of
            // 25, 10 records shown and 10 new ones, 25 > 20 adds a loading row for the next page;
            // with 15 new ones, 25 > 25 fails and paging stops.
            if (rp.getDataTotal() > data.size() + more.size())
                more.add(AdapterData.createLoadingData(pageNumber + 1));

            data.addAll(more);
            RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
            RecyclerView.Adapter adapter = listView.getAdapter();
            // position was the placeholder's index, and because that row was last it equals the
            // size before addAll, which is exactly where addAll appends.
            adapter.notifyItemRangeInserted(position, more.size());
        }
    }

    @UiThread
    private int removeLoading(int pageNumber) {
        // Linear scan for the loading row whose pageNumber matches; if none matches, the result is
        // -1 and nothing is removed.
        int position = -1;
        Iterator<AdapterData> it = data.iterator();
        while (it.hasNext()) {
            AdapterData adapterData = it.next();
            if (adapterData.viewType != AdapterData.VIEW_TYPE_LOADING)
                continue;

            if (adapterData.pageNumber != pageNumber)
                continue;

            position = data.indexOf(adapterData);
            break;
        }

        if (position == -1)
            return position;

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        RecyclerView.Adapter adapter = listView.getAdapter();
        data.remove(position);
        // Notified right after removal so the adapter's count matches data before onLoadHistory
        // inserts the new rows.
        adapter.notifyItemRemoved(position);
        return position;
    }

    private final static class AdapterData {

        final static int VIEW_TYPE_LOADING = 1;
        final static int VIEW_TYPE_RECORD = 2;

        int viewType;
        String imageUrl;
        String title;
        String date;
        int pageNumber;
        long id;
        String sn;
        String status;
        String comment;
        String value;

        static AdapterData createLoadingData(int pageNumber) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_LOADING;
            data.pageNumber = pageNumber;
            return data;
        }

        static List<AdapterData> createListData(final List<TransOrder> list) {
            List<AdapterData> data = new ArrayList<>();
            if (list == null)
                return data;

            for (final TransOrder item : list) {
                AdapterData adapterData = new AdapterData();
                adapterData.viewType = VIEW_TYPE_RECORD;
                // Position of the item within this page's list only, so ids repeat across pages.
                adapterData.id = list.indexOf(item);
                adapterData.imageUrl = item.getImageUrl();
                adapterData.title = item.getTitle();
                adapterData.date = item.getOrderDate();
                adapterData.sn = item.getOrderNumber();
                adapterData.status = item.getStatus();
                adapterData.comment = item.getDescription();
                adapterData.value = item.getPrice();
                data.add(adapterData);
            }

            return data;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        /**
         * The view types are AdapterData's two constants: record rows use a TransactionItemView
         * built in code, loading rows the progress bar layout.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_progressbar, parent, false);
                    break;
                case AdapterData.VIEW_TYPE_RECORD:
                    view = new TransactionItemView(parent.getContext());
                    break;
            }
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    // Deferred through getMainHandler so the request starts after the current bind
                    // pass; each new bind of a loading row, such as after a scroll, sends another
                    // request, and removeLoading discards the extra reply.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadHistory(adapterData.pageNumber);
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_RECORD:
                    TransactionItemView historyView = (TransactionItemView) holder.itemView;
                    historyView.setTitle(adapterData.title);
                    historyView.setDate(adapterData.date);
                    historyView.setSn(adapterData.sn);
                    historyView.setStatusText(adapterData.status);
                    historyView.setComment(adapterData.comment);
                    historyView.setValue(adapterData.value);
                    // Both the in-progress and the empty-URL cases fall back to the default
                    // loading image.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.img_default_loading)
                            .showImageForEmptyUri(R.drawable.img_default_loading)
                            .build();
                    ImageLoaderManager.getInstance(TransactionHistoryActivity.this).displayImage(adapterData.imageUrl, holder.imageView, options);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returns VIEW_TYPE_LOADING or VIEW_TYPE_RECORD, which onCreateViewHolder switches on.
            return data.get(position).viewType;

        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                // Looked up for both row types; only record rows read it in onBindViewHolder.
                imageView = (ImageView) view.findViewById(R.id.image_view);
            }
        }
    }
}
