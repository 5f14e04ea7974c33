/*
 * Shows the complete search results for one keyword and one section, both taken from the launching
 * intent, in a RecyclerView. The list is backed by the flat `data` list of AdapterData rows: a
 * header with a single/packaged toggle, then either a loading row or one row per product. Binding
 * the loading row calls loadSearchResult, which picks a manager query from the section and the
 * toggle. SearchResultHandler passes the result to the UI thread, where onLoadSearchResult swaps
 * the loading row for product rows and refills productList, which item clicks index by row id.
 * Flipping the toggle puts a loading row back, so the next bind fetches again.
 */
package com.milador.musicplayalong.search;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers must put both KEY_KEYWORD and KEY_SECTION in the intent, otherwise onResume leaves the
 * list empty.
 */
public class MoreSearchActivity extends GartetorActivity {
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_SECTION = "section";

    /**
     * Header and loading rows use fixed ids, and product rows use ID_BASE_LIST plus their index in
     * productList, so product ids start at 1000 and never collide with 1 or 2; the adapter's
     * stable ids rely on this.
     */
    private static final long ID_ITEM_HEADER = 1;
    private static final long ID_ITEM_LOADING = 2;
    private static final long ID_BASE_LIST = 1000;

    private String keyword;
    private int section;
    /**
     * Adapter rows in display order: the header first, then either the loading row or the product
     * rows.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * Parallels the product rows: the row with id 1003 maps to productList.get(3).
     */
    private List<ProductV3> productList = new ArrayList<>();
    /**
     * Set when a result arrives while the activity is paused, so that onResume knows to fetch
     * again.
     */
    private boolean resultDropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_search_layout);
        keyword = getIntent().getStringExtra(KEY_KEYWORD);
        // The -1 default makes a missing section fail the range check in onResume.
        section = getIntent().getIntExtra(KEY_SECTION, -1);

        String actionbarTitle = getString(section == 0 ? R.string.search_more_actionbar_title_my_product : R.string.search_more_actionbar_title_store);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, actionbarTitle, true, null);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Uses the adapter's stable ids to give header and loading rows zero offsets,
                // while product rows keep the default divider spacing.
                long id = parent.getChildItemId(view);
                if (id != ID_ITEM_HEADER && id != ID_ITEM_LOADING)
                    super.getItemOffsets(outRect, view, parent, state);
                else
                    outRect.setEmpty();
            }
        };
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.horizontal_divider_div2_1dp));
        listView.addItemDecoration(dividerItemDecoration);

        // The adapter reads `data` directly and nothing is fetched yet; the first request starts
        // when the loading row added in onResume is bound.
        listView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty keyword or a section outside 0..5 returns before any row is added, so the list
        // stays empty and nothing is requested.
        if (TextUtils.isEmpty(this.keyword) || this.section < 0 || this.section > 5) {
            return;
        }

        // `data` is empty only on the first resume; later resumes keep the existing rows and the
        // header's toggle state. Sections 1 and 3 start on singles and the rest start on packaged.
        if (data.isEmpty()) {
            boolean isSingleSelected = (this.section == 1 || this.section == 3);
            data.add(AdapterData.createHeaderData(ID_ITEM_HEADER, isSingleSelected));
            data.add(AdapterData.createLoadingData(ID_ITEM_LOADING));
        }

        // The loading row is still in the list, but it may already be bound on screen and not be
        // bound again, so the fetch is started explicitly here.
        if (resultDropped) {
            resultDropped = false;
            loadSearchResult();
        }
    }

    /**
     * Every call builds a new ModelApi whose results go to SearchResultHandler. Section 0 asks for
     * users by name without using the toggle, and filters by the toggle later. Sections 1 and 2
     * use the getAllSearched queries, sections 3 and 4 the searchAll queries, each split by the
     * header toggle.
     */
    private void loadSearchResult() {
        ModelApi.ModelApiBuilder modelApiBuilder = modelApiBuilder();
        modelApiBuilder.setPostResultListener(new SearchResultHandler());
        ModelApi modelApi = modelApiBuilder.create();
        modelApi.start(new TaskRunner<SearchResultV3>() {
            @Override
            public void run(final ModelApi modelApi, TaskResultListener<SearchResultV3> taskResultListener) {
                // Assumes the header row exists, which holds once onResume has filled `data`.
                AdapterData dataHeader = findAdapterDataById(ID_ITEM_HEADER);
                switch (section) {
                    case 0:
                        AppModelManager.shared().getAllSearchedUsersByName(keyword, taskResultListener);
                        break;

                    case 1:
                    case 2:
                        if (dataHeader.isSingleSelected) {
                            AppModelManager.shared().getAllSearchedSinglesByName(keyword, taskResultListener);
                        } else {
                            AppModelManager.shared().getAllSearchedPackagedsByName(keyword, taskResultListener);
                        }
                        break;

                    case 3:
                    case 4:
                        if (dataHeader.isSingleSelected) {
                            AppModelManager.shared().searchAllSinglesByName(keyword, taskResultListener);
                        } else {
                            AppModelManager.shared().searchAllPackagedsByName(keyword, taskResultListener);
                        }
                        break;
                }
            }
        });
    }

    @UiThread
    private void onLoadSearchResult(SearchResultV3 result) {
        // A result that arrives while the activity is not resumed is dropped. The loading row then
        // stays in the list, and onResume starts the fetch again.
        if (!resumed) {
            resultDropped = true;
            return;
        }

        // Both kinds of rows go first, so the header is the only row left before the new product
        // rows are appended.
        removeLoadingData();
        removeListData();

        AdapterData dataHeader = findAdapterDataById(ID_ITEM_HEADER);

        productList.clear();
        // Example for section 0: given my products [A single, B packaged] with singles selected,
        // productList becomes [A] and gets one row with id 1000.
        switch (section) {
            case 0:
                for (ProductV3 product : result.getMyProducts()) {
                    if (dataHeader.isSingleSelected == product.isSingle()) {
                        productList.add(product);
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                // Only the contents of sectionProducts are copied into the productList field.
                List<ProductV3> sectionProducts = null;
                if (dataHeader.isSingleSelected) {
                    sectionProducts = result.getSingles();
                } else {
                    sectionProducts = result.getPackageds();
                }
                if (sectionProducts != null)
                    this.productList.addAll(sectionProducts);
                break;
        }

        // productList now holds the filtered or copied products.
        data.addAll(AdapterData.createListData(ID_BASE_LIST, productList));

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        // A full refresh, because rows were both removed and added.
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing if the tapped button is already selected. Otherwise it flips the header flag,
     * drops the product rows and appends a loading row; binding that row starts a new fetch for
     * the chosen type.
     */
    @UiThread
    private void selectListType(boolean isSingle) {
        AdapterData dataHeader = findAdapterDataById(ID_ITEM_HEADER);
        if (dataHeader.isSingleSelected == isSingle) {
            return;
        }

        dataHeader.isSingleSelected = isSingle;
        removeListData();
        data.add(AdapterData.createLoadingData(ID_ITEM_LOADING));

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the first row with the id, or null when none matches.
     */
    private AdapterData findAdapterDataById(long id) {
        AdapterData item = null;
        for (AdapterData adapterData : data) {
            if (adapterData.id == id) {
                item = adapterData;
                break;
            }
        }
        return item;
    }

    @UiThread
    private void removeLoadingData() {
        AdapterData dataLoading = findAdapterDataById(ID_ITEM_LOADING);
        if (dataLoading != null) {
            data.remove(dataLoading);
        }
    }

    @UiThread
    private void removeListData() {
        List<AdapterData> removingDataList = new ArrayList<>();
        for (AdapterData adapterData : data) {
            // Every id at or above ID_BASE_LIST is a product row, so this drops all of them and
            // keeps the header and loading rows.
            if (adapterData.id >= ID_BASE_LIST) {
                removingDataList.add(adapterData);
            }
        }
        if (removingDataList.isEmpty())
            return;
        data.removeAll(removingDataList);
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
        public class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Only the fields for the holder's view type are looked up; the others stay null, and
             * loading holders set none.
             */
            Button singleButton;
            Button packageButton;
            private ViewGroup tagListView;
            private ImageView coverImageView;
            private TextView titleView;
            private TextView priceView;

            public MyViewHolder(View view, int viewType) {
                super(view);
                switch (viewType) {
                    case AdapterData.VIEW_TYPE_HEADER:
                        singleButton = (Button) view.findViewById(R.id.single_button);
                        packageButton = (Button) view.findViewById(R.id.package_button);
                        break;
                    case AdapterData.VIEW_TYPE_ITEM:
                        titleView = (TextView) view.findViewById(R.id.title_view);
                        priceView = (TextView) view.findViewById(R.id.price_view);
                        tagListView = (ViewGroup) view.findViewById(R.id.tag_list);
                        coverImageView = (ImageView) view.findViewById(R.id.cover_view);
                        break;
                }
            }
        }

        public ListAdapter() {
            // Needed so that getChildItemId in the divider and getItemId in the click handler
            // return the AdapterData ids.
            setHasStableIds(true);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            View view = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_HEADER:
                    view = inflater.inflate(R.layout.more_search_header_layout, viewGroup, false);
                    // Each toggle button calls selectListType with its own type; the header is
                    // bound from the flag, so the selection shows after the refresh.
                    view.findViewById(R.id.single_button).setOnClickListener(new View.OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            selectListType(true);
                        }
                    });
                    view.findViewById(R.id.package_button).setOnClickListener(new View.OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            selectListType(false);
                        }
                    });
                    break;

                case AdapterData.VIEW_TYPE_LOADING:
                    view = inflater.inflate(R.layout.list_item_progressbar_w1, viewGroup, false);
                    break;

                case AdapterData.VIEW_TYPE_ITEM:
                    view = inflater.inflate(R.layout.search_result_product_view, viewGroup, false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            // Maps the tapped view to its adapter position, then to its row id,
                            // then to a productList index. Example: with rows [header, 1000, 1001,
                            // 1002], position 3 gives id 1002 and index 2.
                            RecyclerView recyclerView = ((RecyclerView)findViewById(R.id.list_view));
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                            int childAdapterPosition = layoutManager.getPosition(v);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            long id = adapter.getItemId(childAdapterPosition);
                            ProductV3 productV3 = productList.get((int) (id - ID_BASE_LIST));
                            // The detail intent is built with the application context but started
                            // from this activity.
                            Intent nextIntent = ProductCardUtils.gotoProductDetail(v.getContext().getApplicationContext(), productV3);
                            startActivity(nextIntent);
                        }
                    });
                    break;
            }
            return new MyViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, int position) {
            AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_HEADER:
                    viewHolder.singleButton.setSelected(adapterData.isSingleSelected);
                    viewHolder.packageButton.setSelected(!adapterData.isSingleSelected);
                    break;

                case AdapterData.VIEW_TYPE_LOADING:
                    // Every bind of the loading row starts a request, so a toggle or a rebind of
                    // that row sends a new query.
                    loadSearchResult();
                    break;

                case AdapterData.VIEW_TYPE_ITEM:
                    viewHolder.titleView.setText(adapterData.title);
                    viewHolder.priceView.setText(adapterData.price);
                    // Recycled holders still carry the previous product's tag views, so they are
                    // cleared before the new tags are bound.
                    viewHolder.tagListView.removeAllViews();

                    GartetorUtils.bindCoverImageToImageView(adapterData.coverUrl, viewHolder.coverImageView, adapterData.isSingle);
                    GartetorUtils.bindCategoryTagList(adapterData.categoryList, viewHolder.tagListView);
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
    }

    /**
     * One holder type for all three kinds of row; only the fields used by its viewType are set.
     */
    private static final class AdapterData {
        static final int VIEW_TYPE_HEADER = 1;
        static final int VIEW_TYPE_LOADING = 2;
        static final int VIEW_TYPE_ITEM = 3;
        int viewType;
        /**
         * Used only on the header row, where selectListType changes it in place.
         */
        boolean isSingleSelected;
        long id;
        String title;
        String price;
        String coverUrl;
        List<CategoryTag> categoryList;
        boolean isSingle;

        static AdapterData createHeaderData(long id, boolean isSingleSelected) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_HEADER;
            data.id = id;
            data.isSingleSelected = isSingleSelected;
            return data;
        }

        static AdapterData createLoadingData(long id) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_LOADING;
            data.id = id;
            return data;
        }

        /**
         * Builds item rows whose ids follow list order, so three products get ids 1000, 1001 and
         * 1002 when baseId is ID_BASE_LIST.
         */
        static List<AdapterData> createListData(long baseId, @NonNull List<ProductV3> list) {
            List<AdapterData> returnList = new ArrayList<>();
            for (ProductV3 productV3 : list) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_ITEM;
                data.id = list.indexOf(productV3) + baseId;

                data.title = productV3.getTitle();
                data.price = productV3.getPriceLabel();
                data.coverUrl = productV3.getCover();
                data.categoryList = productV3.getCategoryTagList();
                data.isSingle = productV3.isSingle();

                returnList.add(data);
            }
            return returnList;
        }
    }

    /**
     * Delivers search results to the UI thread and shows a no-network toast where a request came
     * back empty or was retried.
     */
    private class SearchResultHandler implements ModelApi.PostResultListener<SearchResultV3>, ModelApi.OnRetryListener {
        @Override
        public boolean postResult(final ModelApi modelApi, String description, final SearchResultV3 result) {
            if (result != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is updated first, then the progress is closed; a paused
                        // activity only records the dropped result.
                        onLoadSearchResult(result);

                        modelApi.closeProgress();

                        // The toast appears only when all three counts are zero and no network is
                        // available; an empty result while online just shows an empty list.
                        if (result == null ||
                                result.getMyProductsCount() == 0 && result.getSinglesCount() == 0 && result.getPackagedsCount() == 0) {
                            // Network issue
                            if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
                                GartetorUtils.showNoNetworkToast(MoreSearchActivity.this);
                            }
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public boolean onApiRetry(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            modelApi.closeProgress();
            GartetorUtils.showNoNetworkToast(MoreSearchActivity.this);
            return true;
        }
    }

}
