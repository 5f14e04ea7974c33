/*
 * Shows a paged list of products for one section or song list, which keeps loading as it scrolls,
 * and opens a product's detail screen on tap. The list is backed by data, which mixes product rows
 * with one loading row tagged with the next page number. Binding that loading row calls
 * loadDataListByPage, and the response reaches onLoadDataList through onProductResult.
 * onLoadDataList swaps the loading row for the page's products and, while more remain, adds a new
 * loading row for the following page. onStart seeds the first loading row for page 1.
 */
package com.milador.musicplayalong.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ResultPage;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.common.widget.ImageLoaderScrollControlListener;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.List;

public class ProductListActivity extends ProductActivity {

    private static final String TAG = "ProductListActivity";

    public static final String KEY_SECTION_ID = "section_id";

    public static final String KEY_ACTION_BAR_TITLE = "action_bar_title";

    /**
     * Adapter over the activity's data list; it is also the click listener for the touch view of
     * every product row.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // The tag is the product that onBindViewHolder stored on the touch view, so only
            // product rows reach here.
            ProductV3 product = (ProductV3) view.getTag();
            Intent intent = ProductCardUtils.gotoProductDetail(ProductListActivity.this, product.getProductId(), false);
            ProductListActivity.this.startActivity(intent);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView priceView;
            private ViewGroup tagListView;
            private ImageView coverImageView;
            private View touchView;

            public MyViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.title_view);
                priceView = (TextView) view.findViewById(R.id.price_view);
                tagListView = (ViewGroup) view.findViewById(R.id.tag_list);
                coverImageView = (ImageView) view.findViewById(R.id.cover_view);
                touchView = view.findViewById(R.id.touch_view);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    view = inflater.inflate(R.layout.list_item_progressbar, parent, false);
                    break;
                case AdapterData.VIEW_TYPE_PRODUCT:
                    view = inflater.inflate(R.layout.search_result_product_view, parent, false);
                    // Clicks go to the adapter, not the holder; the product is read from the
                    // view's tag when the click happens.
                    view.findViewById(R.id.touch_view).setOnClickListener(this);
                    break;
                default:
                    break;
            }

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_LOADING:
                    // Binding a loading row is what fetches its page; the request is queued on the
                    // main handler instead of being started inside the bind call.
                    getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadDataListByPage(adapterData.pageNumber);
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_PRODUCT:
                    ProductV3 product = adapterData.product;
                    holder.titleView.setText(product.getTitle());
                    holder.priceView.setText(product.getPriceLabel());

                    // Rows are recycled, so the tags of the previous product are removed before
                    // the new ones are added.
                    holder.tagListView.removeAllViews();

                    List<CategoryTag> categoryTagList = product.getCategoryTagList();
                    if (categoryTagList != null && !categoryTagList.isEmpty()) {
                        for (CategoryTag categoryTag : categoryTagList) {
                            TextView textView = (TextView) LayoutInflater.from(holder.tagListView.getContext()).inflate(R.layout.product_tag_view, holder.tagListView, false);
                            textView.setText(categoryTag.getName());

                            String hexColor = categoryTag.getHexColor();
                            // Expands three-digit shorthand by doubling each digit before parsing,
                            // so #a3f becomes #aa33ff.
                            if (hexColor.length() == 4 && hexColor.startsWith("#")) {
                                hexColor = "#"
                                        + hexColor.substring(1, 2) + hexColor.substring(1, 2)
                                        + hexColor.substring(2, 3) + hexColor.substring(2, 3)
                                        + hexColor.substring(3, 4) + hexColor.substring(3, 4);
                            }

                            int color = Color.parseColor(hexColor);
                            GartetorUtils.setBackgroundDrawableColor(textView, color);
                            // GartetorUtils.getContrastColor chooses between opaque dark grey
                            // 0xFF444444 and white for the text on this background color.
                            textView.setTextColor(GartetorUtils.getContrastColor(color, 0xFF444444, 0xFFFFFFFF));

                            holder.tagListView.addView(textView);
                        }
                    }
                    // Single products show the cover as loaded; all other products get a shadow
                    // added in a loader pre-processing step.
                    if (product.isSingle()) {
                        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.img_default_loading)
                                .build();
                        ImageLoaderManager.getInstance(ProductListActivity.this).displayImage(product.getCover(), holder.coverImageView, displayImageOptions);
                    } else {
                        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .preProcessor(new BitmapProcessor() {
                                    @Override
                                    public Bitmap process(Bitmap bitmap) {
                                        Bitmap shadowBitmap = CoverView.addShadow(bitmap);
                                        // Only the shadowed copy goes back to the loader; the
                                        // decoded source is recycled here unless it is that copy.
                                        if (shadowBitmap != bitmap) {
                                            bitmap.recycle();
                                        }
                                        return shadowBitmap;
                                    }
                                })
                                .showImageOnLoading(R.drawable.img_default_loading)
                                .build();
                        ImageLoaderManager.getInstance(ProductListActivity.this).displayImage(product.getCover(), holder.coverImageView, displayImageOptions);
                    }

                    // onClick reads this tag back to open the product.
                    holder.touchView.setTag(product);
                    break;
                default:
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
    }

    /**
     * One row of the list: a product row carries product, and a loading row carries the page it
     * will fetch. Product rows keep pageNumber at 0 and pages start at 1, so a page lookup in
     * onLoadDataList only matches loading rows.
     */
    private static class AdapterData {
        static final int VIEW_TYPE_LOADING = 1;
        static final int VIEW_TYPE_PRODUCT = 2;

        int viewType;
        int pageNumber;
        ProductV3 product;

        static AdapterData createLoadingData(int pageNumber) {
            AdapterData adapterData = new AdapterData();
            adapterData.viewType = VIEW_TYPE_LOADING;
            adapterData.pageNumber = pageNumber;
            return adapterData;
        }

        /**
         * A null page yields an empty list, which onLoadDataList treats as the end of the data.
         */
        static List<AdapterData> createProductListData(List<ProductV3> products) {
            List<AdapterData> dataList = new ArrayList<>();
            if (products == null) {
                return dataList;
            }

            for (ProductV3 item : products) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_PRODUCT;
                data.product = item;

                dataList.add(data);
            }
            return dataList;
        }
    }

    /**
     * Shared by the adapter, the span lookup and the page loader; onStart and the posted result
     * handler change it on the main thread.
     */
    private List<AdapterData> data = new ArrayList<>();

    private GartetorActionBar actionBar;
    private String sectionId;
    /**
     * Set in onCreate from the intent URI; it switches loadDataListByPage to the song-list query.
     */
    private boolean doGetSongList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to a fixed string resource when the caller passes no title.
        String actionBarTitle = getIntent().getStringExtra(KEY_ACTION_BAR_TITLE);
        if (actionBarTitle == null) {
            actionBarTitle = getString(R.string.my_package_content_actionbar_title);
        }

        actionBar = ActionBarHelper.getGartetorActionBar(this, activityHelper, actionBarTitle, true, null);

        setContentView(R.layout.product_list_layout);

        // 평판에 따라서 리스트 이채 유형 설정 현재 평판=2줄, 폰=1줄
        final int spanCount = AppUtils.isTablet(this) ? 2 : 1;

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        // Loading rows span the full width so the progress bar sits on its own line; product rows
        // take one column.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    return data.get(position).viewType == AdapterData.VIEW_TYPE_LOADING ? spanCount : 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return 1;
            }
        });

        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new ProductListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.horizontal_divider_g_05dp), ContextCompat.getDrawable(this, R.drawable.vertical_divider_g_05dp)));
        listView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getApplicationContext());

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(listView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);
        fastScroller.addOnScrollListener(new ImageLoaderScrollControlListener());

        // The section id comes from the extra. Under the condition below, an intent URI replaces
        // it with the URI's last path segment, and a URI containing songlist selects the song-list
        // query.
        sectionId = getIntent().getStringExtra(KEY_SECTION_ID);
        if (sectionId == null || !TextUtils.isEmpty(sectionId)) {
            Uri data = getIntent().getData();
            if (data != null) {
                sectionId = data.getLastPathSegment();
                String path = data.toString();
                if (path != null && path.contains("songlist")) {
                    doGetSongList = true;
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Seeds page 1 only when the list is empty, so rows already loaded are kept when the
        // activity starts again.
        if (data.isEmpty()) {
            data.add(AdapterData.createLoadingData(1));
        }
    }

    private void loadDataListByPage(int pageNumber) {
        // Without a section id no request is made, and the loading row stays where it is.
        if (TextUtils.isEmpty(sectionId)) {
            return;
        }

        // Both queries take the same id and page number and feed the same result handler.
        if (!doGetSongList) {
            subscribe(AppModelManager.shared().asyncProductsBySectionId(sectionId, pageNumber),
                    new RxUtils.ResponseSubscriber<ResultPage<List<ProductV3>>>(this) {
                        @Override
                        public void onResponseNext(ResultPage<List<ProductV3>> data) {
                            onProductResult(data);
                        }
                    });
        } else {
            subscribe(AppModelManager.shared().asyncProductsBySongListId(sectionId, pageNumber),
                    new RxUtils.ResponseSubscriber<ResultPage<List<ProductV3>>>(this) {
                        @Override
                        public void onResponseNext(ResultPage<List<ProductV3>> data) {
                            onProductResult(data);
                        }
                    });
        }
    }

    private void onProductResult(final ResultPage<List<ProductV3>> resultPage) {
        // A non-empty title from the response replaces the action bar title, provided the center
        // area holds a TextView.
        if (actionBar != null && !TextUtils.isEmpty(resultPage.getTitle())) {
            View v = actionBar.getCenterAreaView(android.R.id.title);
            if (v instanceof TextView) {
                TextView titleView = (TextView) v;
                titleView.setText(resultPage.getTitle());
            }
        }

        // The list update is posted to the main handler because onLoadDataList changes data and
        // notifies the adapter.
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                onLoadDataList(resultPage.getPageNumber(), resultPage.getData(), resultPage.getDataTotal());
            }
        });
    }

    @UiThread
    private void onLoadDataList(int pageNumber, List<ProductV3> list, int total) {
        int adapterPosition = -1;

        AdapterData foundData = null;
        // Looks for the loading row of this page; the first match wins.
        for (AdapterData adapterData : data) {
            if (adapterData.pageNumber == pageNumber) {
                foundData = adapterData;
                break;
            }
        }
        if (foundData != null) {
            adapterPosition = data.indexOf(foundData);
        }

        // When no loading row matches the page, for example because a response for it was already
        // handled, the list is left untouched.
        if (adapterPosition == -1) {
            return;
        }

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        RecyclerView.Adapter adapter = listView.getAdapter();

        // 데이터를 지우고 노티파이한다.
        data.remove(adapterPosition);
        adapter.notifyItemRemoved(adapterPosition);

        // 추가할 데이터를 만든다.
        List<AdapterData> dataList = AdapterData.createProductListData(list);

        // An empty page removes the loading row without adding a new one, which ends paging.
        if (!dataList.isEmpty()) {
            // 로딩바를 추가한다.
            if (total > (data.size() + dataList.size())) {
                // A new loading row is added only while the list would still hold fewer rows than
                // total. With 20 products listed, a page of 20 and a total of 50, 40 < 50, so page
                // + 1 gets a loading row; with a total of 40 it does not.
                dataList.add(AdapterData.createLoadingData(pageNumber + 1));
            }

            // 데이터 아이템을 추가한다.
            data.addAll(adapterPosition, dataList);
            // The products, plus any new loading row, take the place of the removed loading row.
            adapter.notifyItemRangeInserted(adapterPosition, dataList.size());
        }
    }
}
