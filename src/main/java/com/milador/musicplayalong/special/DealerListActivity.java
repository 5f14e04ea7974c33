/*
 * Shows a city-filtered dealer list in a RecyclerView whose rows all live in the single list data:
 * a header, dealer items, loader rows and a footer. A spinner row is put in on start, and binding
 * it fetches the first page info. That info rebuilds the rows as header, page-one dealers, an
 * optional page-two loader and a footer. Binding a page loader fetches that page for the header's
 * selected city and swaps the loader for those dealers, adding a next loader while more remain.
 * Choosing a city clears everything between header and footer and inserts a page-one loader, so
 * the same bind-driven paging reloads the list.
 */
package com.milador.musicplayalong.special;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.Dealer;
import com.milador.musicplayalong.common.appmodel.entity3.DealerCity;
import com.milador.musicplayalong.common.appmodel.entity3.DealerDataSet;
import com.milador.musicplayalong.common.appmodel.entity3.DealerInfo;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class DealerListActivity extends GartetorActivity {

    /**
     * Fixed stable ids for the one-off rows; getItemId returns them, and several methods find rows
     * by comparing against them.
     */
    static final long ID_ITEM_LOADING = 1;
    static final long ID_ITEM_HEADER = 2;
    static final long ID_ITEM_FOOTER = 3;
    static final long ID_ITEM_PAGE_LOADING = 4;
    /**
     * Dealer rows get this offset plus their index in the fetched list, so the third dealer of a
     * page gets id 1002 and stays clear of the ids 1 to 4 above.
     */
    static final long ID_BASE_LIST = 1000;

    private RecyclerView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, "", true, null);

        setContentView(R.layout.dealer_list_layout);

        listView = ((RecyclerView) findViewById(R.id.list_view));
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        //ItemDecoration
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Layout position indexes data directly, because the adapter renders data in order
                // with no offset.
                int viewPosition = parent.getLayoutManager().getPosition(view);
                AdapterData adapterData = data.get(viewPosition);
                // The first-load spinner and the footer get no divider space; page loader rows and
                // all other rows keep the default divider offset.
                if (adapterData.id == ID_ITEM_LOADING) {
                    outRect.setEmpty();
                }
                else if (adapterData.id == ID_ITEM_FOOTER) {
                    outRect.setEmpty();
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.horizontal_divider_div2_1dp));
        listView.addItemDecoration(itemDecoration);

        //ListAdapter
        listView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        //控制显示loading
        if (data.isEmpty()) {
            // Added only when data is empty, so coming back to the activity after a load keeps the
            // rows already shown; binding this row is what later calls loadData.
            data.add(AdapterData.createLoadingData(ID_ITEM_LOADING));
        }
    }

    /**
     * 加载Dealer分页信息（包含dealer列表,dealer城市列表等）
     */
    private void loadData() {
        // Each DealerInfo delivered to this subscriber goes to onLoadData, which replaces every
        // row.
        Subscriber subscriber = new RxUtils.ResponseSubscriber<DealerInfo>(this) {
            @Override
            public void onResponseNext(DealerInfo dealerInfo) {
                onLoadData(dealerInfo);
            }
        };
        subscribe(AppModelManager.shared().asyncFetchDealerPageInfo(), subscriber);
    }

    /**
     * Rebuilds data from scratch: header from the city list, one item per dealer, a page-2 loader
     * when the first page holds fewer dealers than the total count, then the footer. For example,
     * 20 dealers against a count of 45 adds the loader. The title step checks each level of the
     * custom action bar view, so a missing title view just skips it.
     */
    @UiThread
    private void onLoadData(DealerInfo dealerInfo) {
        //Title
        if (getActionBar() != null
                && getActionBar().getCustomView() != null
                && getActionBar().getCustomView().findViewById(android.R.id.title) != null) {

            ((TextView) getActionBar().getCustomView().findViewById(android.R.id.title))
                    .setText(dealerInfo.getTitle());
        }
        //Header
        data.clear();
        data.add(AdapterData.createHeaderData(ID_ITEM_HEADER, dealerInfo.getCityList()));
        //Items
        for (Dealer dealer : dealerInfo.getDealerDataSet().getDealerList()) {
            // indexOf gives the dealer's position in the page list, so ids run 1000, 1001 and so
            // on in list order.
            int pos = dealerInfo.getDealerDataSet().getDealerList().indexOf(dealer);
            data.add(AdapterData.createItemData(pos + ID_BASE_LIST, dealer));
        }
        //Footer: 存在还有下一页的数据
        if (dealerInfo.getDealerDataSet().getDealerList().size() < dealerInfo.getDealerDataSet().getCount()) {
            //from PAGE 2
            data.add(AdapterData.createLoadingData(ID_ITEM_PAGE_LOADING, 2));
        }
        //Footer: Message
        data.add(AdapterData.createFooterData(ID_ITEM_FOOTER, dealerInfo.getFooterText(), dealerInfo.getFooterTel()));
        //Push
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Stores the choice on the header row, drops every row but header and footer, and puts a
     * page-1 loader at index 1, which assumes the header sits at index 0. Binding that loader
     * fetches the new city's first page; responses for loaders removed here find no row and are
     * ignored in onLoadDealerList.
     */
    @UiThread
    private void onCitySelected(int selectedIndex) {
        AdapterData adapterHeaderData = findAdapterDataById(ID_ITEM_HEADER);
        adapterHeaderData.selectedCityIndex = selectedIndex;
        clearListData();
        data.add(1, AdapterData.createLoadingData(ID_ITEM_PAGE_LOADING, 1));

        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 加载该城市对应的Dealer列表当中的某一页
     */
    private void loadDealerListByPage(AdapterData adapterData) {

        AdapterData adapterHeaderData = findAdapterDataById(ID_ITEM_HEADER);
        // The city id comes from the header's current selection, so the page is fetched for
        // whichever city is chosen when the loader is bound.
        String cityId = adapterHeaderData.cityList.get(adapterHeaderData.selectedCityIndex).getCityId();
        Subscriber subscriber = new RxUtils.ResponseSubscriber<DealerDataSet>(this) {
            @Override
            public void onResponseNext(DealerDataSet dealerDataSet) {
                onLoadDealerList(adapterData, dealerDataSet);
            }
        };
        // adapterData.page is 1 after a city change, and 2 or more when the loader came from
        // onLoadData or onLoadDealerList.
        subscribe(AppModelManager.shared().asyncFetchDealerPage(cityId, adapterData.page), subscriber);
    }

    /**
     * The loader row marks where the page's dealers go: they replace it at its own index, and a
     * loader for page + 1 goes right after them while the dealer rows stay below the total count.
     */
    @UiThread
    private void onLoadDealerList(AdapterData adapterData, DealerDataSet dealerDataSet) {
        // indexOf relies on equals, which AdapterData does not override, so this finds this exact
        // loader object rather than another row sharing the same id.
        int index = data.indexOf(adapterData);
        if (index < 0) {
            // The loader row is gone (city changed or already filled), so this page is stale.
            return;
        }
        data.remove(adapterData);

        List<AdapterData> newData = new ArrayList<>();
        for (Dealer dealer : dealerDataSet.getDealerList()) {
            newData.add(AdapterData.createItemData(dealerDataSet.getDealerList().indexOf(dealer) + ID_BASE_LIST, dealer));
        }
        // Once these rows go in, data is header, dealer rows and footer with the loader gone, so
        // size minus 2 below counts dealer rows. With 40 rows (size 42) and a count of 45, a
        // page-3 loader follows; at 45 rows the test 45 < 45 fails and paging stops.
        data.addAll(index, newData);

        //有下一页
        if (data.size() - 2 < dealerDataSet.getCount()) {
            // keep the next-page loader before the footer
            data.add(index + newData.size(), AdapterData.createLoadingData(ID_ITEM_PAGE_LOADING, adapterData.page + 1));
        }

        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Keeps only the rows whose id is the header or footer id, removing dealer items and loader
     * rows alike; rows are collected first and removed after, so data is not changed while it is
     * iterated.
     */
    private void clearListData() {
        //移除所有dealer item
        List<AdapterData> toRemoveData = new ArrayList<>();
        for (AdapterData adapterData : data) {
            if (adapterData.id != ID_ITEM_HEADER && adapterData.id != ID_ITEM_FOOTER) {
                toRemoveData.add(adapterData);
            }
        }
        data.removeAll(toRemoveData);
    }

    /**
     * Returns the first row with the given id, or a fresh AdapterData when none matches, so
     * callers always get a non-null row whose fields may be unset (null lists and strings, index
     * 0).
     */
    private AdapterData findAdapterDataById(long id) {
        AdapterData result = new AdapterData();
        for (AdapterData adapterData : data) {
            if (adapterData.id == id) {
                result = adapterData;
                break;
            }
        }
        return result;
    }

    /**
     * With telephony, ACTION_DIAL opens the dialer with the number filled in but does not place
     * the call. Without telephony, a dialog shows the number, and its confirm button has no
     * listener and only closes it.
     */
    private void callByPhone(String telNumber) {
        PackageManager packageManager = getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            //能打电话
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + telNumber));
            startActivity(dialIntent);
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(telNumber);
            dialogBuilder.setNeutralButton(R.string.global_button_confirm, null);
            // dialogBuilder is a non-null AlertDialog.Builder here, so this test is false and the
            // builder goes to VdsAgent.showAlertDialogBuilder.
            if (!(dialogBuilder instanceof AlertDialog.Builder)) {
                dialogBuilder.show();
            } else {
                VdsAgent.showAlertDialogBuilder(dialogBuilder);
            }
        }
    }

    /**
     * Sole source of rows for the adapter and the item decoration; once loaded, the header comes
     * first and the footer last, and onCitySelected relies on that order.
     */
    private List<AdapterData> data = new ArrayList<>();

    /**
     * Renders data directly: view type, item id and count all come from the row at each position.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {

        public ListAdapter() {
            super();
            // Ids come from AdapterData.id through getItemId below.
            setHasStableIds(true);
        }

        /**
         * Looks up only the views of its own view type and leaves the rest null; the loading row
         * holds none.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;         //城市名、经销商名、Footer
            //For ViewTag Item
            TextView addressView;
            TextView telephoneView;
            TextView musicView;
            TextView distanceView;
            View flagshipView;
            ImageView coverView;
            View telephoneButton;

            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                switch (viewType) {
                    case AdapterData.VIEW_TYPE_LOADING:
                        break;
                    case AdapterData.VIEW_TYPE_HEADER:
                        titleView = (TextView) itemView.findViewById(R.id.city_text);
                        break;
                    case AdapterData.VIEW_TYPE_LIST_ITEM:
                        titleView = (TextView) itemView.findViewById(R.id.name_text);
                        addressView = (TextView) itemView.findViewById(R.id.address_text);
                        telephoneView = (TextView) itemView.findViewById(R.id.telephone_text);
                        musicView = (TextView) itemView.findViewById(R.id.music_text);
                        distanceView = (TextView) itemView.findViewById(R.id.distance_text);
                        flagshipView = itemView.findViewById(R.id.flagship);
                        coverView = (ImageView) itemView.findViewById(R.id.cover_image);
                        telephoneButton = itemView.findViewById(R.id.telephone_button);
                        break;
                    case AdapterData.VIEW_TYPE_FOOTER:
                        titleView = (TextView) itemView.findViewById(R.id.message);
                        break;
                }
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    itemView = inflater.inflate(R.layout.list_item_progressbar_w1, parent, false);
                    break;
                case AdapterData.VIEW_TYPE_HEADER:
                    itemView = inflater.inflate(R.layout.dealer_list_header_layout, parent, false);
                    // Listeners are set once when a view is created, so they read state at click
                    // time (the header row, the footer row or the button's tag) instead of
                    // capturing a position.
                    itemView.findViewById(R.id.city_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            //事件跟踪
                            VdsAgent.onClick(this, v);
                            AdapterData adapterHeaderData = findAdapterDataById(ID_ITEM_HEADER);
                            // Names follow the order of cityList, so the position checked in the
                            // dialog is also an index into cityList.
                            String[] cityNameList = new String[adapterHeaderData.cityList.size()];
                            for (DealerCity city : adapterHeaderData.cityList) {
                                cityNameList[adapterHeaderData.cityList.indexOf(city)] = city.getCityName();
                            }
                            // The current city is pre-checked, and the item listener is null, so
                            // nothing changes until the positive button is pressed.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DealerListActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                                    .setSingleChoiceItems(cityNameList, adapterHeaderData.selectedCityIndex, null)
                                    .setPositiveButton(R.string.global_button_confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        @Instrumented
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            VdsAgent.onClick(this, dialogInterface, i);
                                            // getCheckedItemPosition reads the chosen radio item
                                            // from the dialog's list view and passes it on as the
                                            // new city index.
                                            onCitySelected(((AlertDialog) dialogInterface).getListView().getCheckedItemPosition());
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.global_button_cancel, null);
                            if (!(dialogBuilder instanceof AlertDialog.Builder)) {
                                dialogBuilder.show();
                            } else {
                                VdsAgent.showAlertDialogBuilder(dialogBuilder);
                            }
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_LIST_ITEM:
                    itemView = inflater.inflate(R.layout.dealer_list_item_layout, parent, false);
                    itemView.findViewById(R.id.telephone_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            //事件跟踪
                            VdsAgent.onClick(this, v);
                            // The tag holds the dealer's phone; it is set on every bind because
                            // holders are reused across dealers.
                            callByPhone(((String) v.getTag()));
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_FOOTER:
                    itemView = inflater.inflate(R.layout.dealer_list_footer_layout, parent, false);
                    itemView.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            //事件跟踪
                            VdsAgent.onClick(this, v);
                            AdapterData adapterFooterData = findAdapterDataById(ID_ITEM_FOOTER);
                            // An empty or null footer phone does nothing, which also covers the
                            // fresh row returned when no footer exists.
                            if (!TextUtils.isEmpty(adapterFooterData.footerTel)) {
                                callByPhone(adapterFooterData.footerTel);
                            }
                        }
                    });
                    break;
            }
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Binding is what starts loading: the first-load spinner calls loadData, and a page
            // loader calls loadDealerListByPage with itself, so a loader row coming into view
            // drives paging.
            AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    if (adapterData.id == ID_ITEM_LOADING) {
                        //请求数据
                        loadData();
                    } else if (adapterData.id == ID_ITEM_PAGE_LOADING) {
                        //请求数据
                        loadDealerListByPage(adapterData);
                    }
                    break;
                case AdapterData.VIEW_TYPE_HEADER:
                    // cityList needs at least one city, because this reads the selected index,
                    // which is 0 when no city is marked selected.
                    holder.titleView.setText(adapterData.cityList.get(adapterData.selectedCityIndex).getCityName());
                    break;
                case AdapterData.VIEW_TYPE_LIST_ITEM:
                    holder.titleView.setText(adapterData.dealer.getName());
                    holder.addressView.setText(adapterData.dealer.getAddress());
                    holder.telephoneView.setText(adapterData.dealer.getTelphone());
                    holder.musicView.setText(adapterData.dealer.getMusicDescription());
                    holder.distanceView.setText(adapterData.dealer.getDistance());
                    // The flagship badge shows only when the flag string equals "1"; null or any
                    // other value hides it.
                    holder.flagshipView.setVisibility(TextUtils.equals(adapterData.dealer.getFlagShip(), "1") ? View.VISIBLE : View.GONE);
                    GartetorUtils.bindCoverImageToImageView(adapterData.dealer.getCover(), holder.coverView, true);
                    holder.telephoneButton.setTag(adapterData.dealer.getTelphone());
                    break;
                case AdapterData.VIEW_TYPE_FOOTER:
                    holder.titleView.setText(adapterData.footerText);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).viewType;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }


    }

    /**
     * One row of the list. viewType says which fields are set: cityList and selectedCityIndex for
     * the header, dealer for items, footerText and footerTel for the footer, and page for page
     * loaders.
     */
    private static class AdapterData {
        static final int VIEW_TYPE_LOADING = 1;
        static final int VIEW_TYPE_HEADER = 2;
        static final int VIEW_TYPE_LIST_ITEM = 3;
        static final int VIEW_TYPE_FOOTER = 4;

        long id;
        int viewType;
        //header
        List<DealerCity> cityList;
        int selectedCityIndex;
        //footer
        String footerText;
        String footerTel;
        //item
        Dealer dealer;
        //next page
        int page;

        /**
         * Builds the first-load spinner; page stays 0 because loadData does not read it.
         */
        static AdapterData createLoadingData(long id) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_LOADING;
            adapterData.id = id;
            return adapterData;
        }

        static AdapterData createLoadingData(long id, int page) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_LOADING;
            adapterData.id = id;
            adapterData.page = page;
            return adapterData;
        }

        /**
         * selectedCityIndex becomes the index of the first city flagged as selected, or stays 0
         * when none is flagged.
         */
        static AdapterData createHeaderData(long id, List<DealerCity> cityList) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_HEADER;
            adapterData.id = id;
            adapterData.cityList = cityList;
            for (DealerCity city : cityList) {
                if (city.isSelected()) {
                    adapterData.selectedCityIndex = cityList.indexOf(city);
                    break;
                }
            }
            return adapterData;
        }

        /**
         * The shown text is part1 with part2 appended directly, and part2 alone is kept as the
         * number the footer dials.
         */
        static AdapterData createFooterData(long id, String part1, String part2) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_FOOTER;
            adapterData.id = id;
            adapterData.footerText = part1 + part2;
            adapterData.footerTel = part2;
            return adapterData;
        }

        static AdapterData createItemData(long id, Dealer dealer) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_LIST_ITEM;
            adapterData.id = id;
            adapterData.dealer = dealer;
            return adapterData;
        }
    }
}
