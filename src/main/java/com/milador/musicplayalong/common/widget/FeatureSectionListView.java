/*
 * Shows a titled, horizontally scrolling row of product cards, optionally ending with a "more"
 * card, and reports taps to one listener. Callers set the list id, title and listener, then pass
 * products to setListData, which rebuilds the shared data list of AdapterData rows and refreshes
 * the adapter. The adapter reads that same list for counts, view types, stable ids and binding.
 * The click handlers map a tapped view back to its row through layoutManager and findDataById
 * before calling the listener with listId.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class FeatureSectionListView extends LinearLayout {
    /**
     * Receives taps from this row; listId is whatever setListId last stored, and index is the
     * tapped product's position in the list passed to setListData.
     */
    public interface OnClickListener {
        void onClick(long listId, int index);
        void onMoreClick(long listId);
    }

    /**
     * Product rows get ids from ID_ITEM_LIST_BASE upward, so they never equal this id, which keeps
     * the adapter's stable ids distinct.
     */
    private static final int ID_ITEM_MORE = 1;
    private static final int ID_ITEM_LIST_BASE = 1000;

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    private TextView titleView;

    private OnClickListener clickListener;

    private long listId;

    private List<AdapterData> data = new ArrayList<>();

    public FeatureSectionListView(Context context) {
        super(context);
        init(context);
    }

    public FeatureSectionListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors run this: it inflates the section layout into this view and wires a
     * horizontal RecyclerView to ListAdapter. If no inflater is available it returns early,
     * leaving titleView, layoutManager and adapter null.
     */
    private void init(Context context) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null)
            return;

        inflater.inflate(R.layout.feature_section_list_view,this,true);

        RecyclerView myRecyclerView = (RecyclerView)findViewById(R.id.section_list_view);
        layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        myRecyclerView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        myRecyclerView.setAdapter(adapter);
        myRecyclerView.addItemDecoration(new SpaceDividerDecoration(30.0f, 12.0f, 30.0f));

        AppUtils.isDebuggable(getContext());

        titleView = (TextView) findViewById(R.id.section_title);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Replaces all rows: products first, in their given order, then the more card when showMore is
     * true. Example: three products with showMore give ids 1000, 1001, 1002 and 1, four rows in
     * all. A null product list yields no product rows.
     */
    public void setListData(List<ProductV3> products,boolean showMore) {
        data.clear();

        List<AdapterData> adapterDataList = AdapterData.createDataList(ID_ITEM_LIST_BASE,products);
        if(!adapterDataList.isEmpty())
            data.addAll(adapterDataList);

        if(showMore)
            data.add(AdapterData.createMoreButtonItem(ID_ITEM_MORE));

        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search over the rows by stable id; returns null if no row has that id.
     */
    private AdapterData findDataById(long id) {
        for(AdapterData data:data) {
            if(data.id == id)
                return data;
        }

        return null;
    }

    private class ListAdapter extends android.support.v7.widget.RecyclerView.Adapter<ListAdapter.MyViewHolder>{

        public ListAdapter() {
            // Stable ids come from AdapterData.id, so the RecyclerView can match rows across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_ITEM:
                    view = inflater.inflate(R.layout.feature_section_product_view,parent,false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if(clickListener == null)
                                return;

                            // Resolves the tapped card to a row: adapter position, then its stable
                            // id, then the row, then that row's index in data. Because product
                            // rows come first, the index equals the product's position in the list
                            // given to setListData; for the third product, position 2 gives id
                            // 1002 and index 2.
                            int position = layoutManager.getPosition(v);
                            long id = adapter.getItemId(position);
                            AdapterData data = findDataById(id);
                            clickListener.onClick(listId,FeatureSectionListView.this.data.indexOf(data));
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_MORE_BUTTON:
                    view = inflater.inflate(R.layout.feature_section_more,parent,false);
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if(clickListener == null)
                                return;

                            clickListener.onMoreClick(listId);
                        }
                    });
                    break;
            }

            // The view type is passed on so the holder looks up card children only for product
            // rows.
            return new MyViewHolder(view,viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            AdapterData data = FeatureSectionListView.this.data.get(position);
            // The more card has no content to bind, and its holder fields stay null.
            if(data.viewType == AdapterData.VIEW_TYPE_ITEM) {
                holder.titleView.setText(data.title);
                holder.priceView.setText(data.priceLabel);
                holder.vipTagView.setVisibility(data.isVipProduct ? View.VISIBLE : View.GONE);
                GartetorUtils.bindCoverImageToImageView(data.coverUrl, holder.coverView, data.isSingle);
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

        class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView coverView;
            private TextView titleView;
            private TextView priceView;
            private View vipTagView;

            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                if(viewType == AdapterData.VIEW_TYPE_ITEM) {
                    coverView = (ImageView)itemView.findViewById(R.id.cover_view);
                    titleView = (TextView)itemView.findViewById(R.id.title_view);
                    priceView = (TextView)itemView.findViewById(R.id.price_view);
                    vipTagView = itemView.findViewById(R.id.vip_tag);
                }
            }
        }
    }

    private static final class AdapterData {

        static final int VIEW_TYPE_ITEM = 1;
        static final int VIEW_TYPE_MORE_BUTTON = 2;

        int viewType;
        long id;
        boolean isSingle;
        boolean isVipProduct;
        String title;
        String priceLabel;
        String coverUrl;

        static AdapterData createMoreButtonItem(long id) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_MORE_BUTTON;
            data.id = id;

            return data;
        }

        /**
         * Builds one VIEW_TYPE_ITEM row per product, copying the fields the card shows, with the
         * id set to idBase plus the product's index from indexOf. Returns an empty list for null
         * products.
         */
        static List<AdapterData> createDataList(long idBase, List<ProductV3> products) {
            List<AdapterData> dataList = new ArrayList<>();
            if(products == null)
                return dataList;

            for (ProductV3 productV3:products) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_ITEM;
                data.id = idBase + products.indexOf(productV3);
                data.title = productV3.getTitle();
                data.priceLabel = productV3.getPriceLabel();
                data.coverUrl = productV3.getCover();
                data.isSingle = productV3.isSingle();
                data.isVipProduct = productV3.isVIPProduct();
                dataList.add(data);
            }

            return dataList;
        }
    }
}
