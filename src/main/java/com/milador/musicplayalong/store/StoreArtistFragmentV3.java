/*
 * Shows artist names in a RecyclerView grid; tapping one opens ProductListActivityV3 for that
 * artist. The data is built locally: createLoadDataParameters stores a fixed six-entry category
 * list and resets the selection to 0, and loadListData builds 20 artists for the first filter and
 * delivers them after a one-second delay. onLoadedListData replaces the list, notifies the adapter
 * and refreshes the title count. While resumed inside GartetorHomeActivity, an instrument-menu
 * change shows a progress dialog and reloads.
 */
package com.milador.musicplayalong.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Artist;
import com.milador.musicplayalong.common.appmodel.entity3.ArtistCategory;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appwidget.ListFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ListLayoutFilter;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class StoreArtistFragmentV3 extends ListFragment<Object, Artist> {
    /**
     * Replaced in onCreateView by the column-count resource and read by the span lookup.
     */
    private int LIST_COLUMN_NUMBER = 1;
    private GridLayoutManager listLayoutManager;
    private RecyclerView listView;
    /**
     * ArtistAdapter reads this field directly on every call, so replacing the reference in
     * onLoadedListData is enough, followed by a notify.
     */
    private List<Artist> data = new ArrayList<Artist>();
    private TextView title;
    private String titleFormat;
    private ArtistAdapter adapter;
    private int selectedCategory;
    private ListLayoutFilter listFilter;
    private List<ArtistCategory> categoryList = new ArrayList<>();


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {// items of view type 3 span the whole row
                return listView.getAdapter().getItemViewType(position) == 3 ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ArtistAdapter();
        listView.setAdapter(adapter);
        title = (TextView) v.findViewById(R.id.title_text);
        titleFormat = getString(R.string.store_artist_title);
        // Called once title and titleFormat are set, so the title shows 0 until data arrives.
        updateViews();
        return v;
    }

    private void updateViews() {
        // After a load of 20 artists the format receives 20.
        title.setText(String.format(titleFormat, data.size()));
        if (listFilter != null) {
            // Refreshes the filter's items and highlighted index from categoryList and
            // selectedCategory whenever a filter is present.
            listFilter.setData(ListLayoutFilter.getArtistCategoryFilterItem(categoryList), selectedCategory);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }


    }

    @Override
    protected LoadDataParameters createLoadDataParameters(Object entity, String... filter) {

        // The call below stores the list in the categoryList field and resets the selection to 0,
        // so each build selects the first category.
        List<ArtistCategory> categories = getTestArtistCategory();
        onLoadedArtistCategoryFilterItem(categories);

        LoadDataParamBuilder<Object> builder = new LoadDataParamBuilder<Object>();
        builder.setTabName(getTabTitle());
        // selectedCategory must be a valid index into categories. Here it is always 0 in a list
        // of six, which gives "all".
        builder.setFilters(new String[] {categories.get(selectedCategory).getArtistCategoryId()});
        return builder.build();
    }


    @Override
    protected void onLoadedListData(String tabName, List<Artist> data) {
        super.onLoadedListData(tabName, data);
        this.data = data;

        // The whole list may be a new object, so a full refresh is used instead of item-level
        // notifies.
        adapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    protected void onLoadedListFailure(String tabName, String errorMsg) {
        super.onLoadedListFailure(tabName, errorMsg);
    }

    private void onLoadedArtistCategoryFilterItem(List<ArtistCategory> list) {
        categoryList = list;
        // Every new category list restarts at the first entry, keeping the index within range.
        selectedCategory = 0;
    }

    private class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.MyViewHolder> implements View.OnClickListener {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;

            public MyViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.name);
            }
        }

        @Instrumented
        @Override
        public void onClick(View view) {
            VdsAgent.onClick(this,view);
            // The tag is set to the row's Artist in onBindViewHolder, which is how this shared
            // listener knows which row was tapped.
            Artist item = (Artist) view.getTag();
            String clickId = item.getArtistId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getActivity(), ProductListActivityV3.class);
            // The artist id and the artist-products index constant are passed as extras for
            // ProductListActivityV3.
            intent.putExtra("extra_id", clickId);
            intent.putExtra("extra_title", ProductListActivityV3.INDEX_ARTIST_PRODUCTS);
            startActivity(intent);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_artist_item_view, parent, false);
            MyViewHolder vh = new MyViewHolder(v);
            // One listener serves all rows; the per-row tag tells them apart.
            v.setOnClickListener(this);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.nameView.setText(data.get(position).getArtistName());
            holder.itemView.setTag(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }


    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            //reload data
            Log.i("ARTIST", "onInstrumentChangedListener ......" + selectedInstrument);
            ProgressDialog progressDialog = GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
            // The dialog is attached with no task; the delayed runnable in loadListData calls
            // closeProgress.
            handleProgress((AsyncTask) null, progressDialog);
            loadListData(createLoadDataParameters(getEntity()));
        }

        @Override
        public void onInstrumentPrepared() {

        }
    };

    @Override
    protected void loadListData(LoadDataParameters<Object> params) {
        // Requires non-null params with at least one filter; createLoadDataParameters always
        // supplies exactly one.
        final  List<Artist> aList = getTestArtistList(20, params.filters[0]);


        // The Handler binds to the calling thread's looper; after 1000 ms it closes progress and
        // delivers the list under the current tab title.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeProgress();
                onLoadedListData(getTabTitle(),aList);
            }
        },1000L);
    }

    /**
     * Ids run from "0" to count-1, while names count from 1: with category "all" and i = 0, the
     * artist has id "0" and name "all Artist 1".
     */
    public static List<Artist> getTestArtistList(int count, String category) {
        List<Artist> list = new ArrayList<Artist>();
        for (int i = 0; i < count; i++) {
            Artist artist = new Artist();
            artist.setArtistId(""+ i);
            artist.setArtistName(category + " Artist " + (i + 1));
            list.add(artist);
        }
        return list;
    }

    /**
     * Returns six categories in a fixed order, and index 0 is "all", which is what a reset
     * selection of 0 picks.
     */
    public static List<ArtistCategory> getTestArtistCategory () {
        List<ArtistCategory> itemList = new ArrayList<ArtistCategory>();
        ArtistCategory item = new ArtistCategory();
        item.setArtistCategoryId("all");
        item.setArtistCategoryName("All");
        itemList.add(item);
        ArtistCategory item1 = new ArtistCategory();
        item1.setArtistCategoryId("hot");
        item1.setArtistCategoryName("Hot");
        itemList.add(item1);
        ArtistCategory item2 = new ArtistCategory();
        item2 .setArtistCategoryId("china");
        item2 .setArtistCategoryName("China");
        itemList.add(item2);
        ArtistCategory item3= new ArtistCategory();
        item3.setArtistCategoryId("hk");
        item3.setArtistCategoryName("HK TW");
        itemList.add(item3);
        ArtistCategory item4 = new ArtistCategory();
        item4.setArtistCategoryId("jp");
        item4.setArtistCategoryName("JP KO");
        itemList.add(item4);
        ArtistCategory item5 = new ArtistCategory();
        item5.setArtistCategoryId("uk");
        item5.setArtistCategoryName("UK");
        itemList.add(item5);

        return itemList;
    }
}
