/*
 * Shows a titled section as a vertical list of up to five products, each row with a title, a
 * section name and an optional VIP tag, plus a header more button. setListData truncates the
 * products, maps them into AdapterData rows with stable ids and refreshes the adapter, which binds
 * rows from that shared data list. A row tap is resolved from its view to its id and then to its
 * index in data. Row taps and the more button both report through the OnClickListener, together
 * with the list id set by setListId.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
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
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class FeatureSectionList2View extends LinearLayout {
    private static final int ID_ITEM_MORE = 1;
    /**
     * First stable id for product rows. Row i gets ID_ITEM_LIST_BASE + i, e.g. 1000 to 1004 for
     * five products.
     */
    private static final int ID_ITEM_LIST_BASE = 1000;

    private TextView titleView;
    private ImageView moreButton;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter adapter;
    /**
     * Rows shared by the adapter, the divider decoration and click handling. They are cleared and
     * refilled on each setListData.
     */
    private List<AdapterData> data = new ArrayList<>();
    private OnClickListener clickListener;
    private long listId;


    public FeatureSectionList2View(Context context) {
        super(context);
        init(context);
    }

    public FeatureSectionList2View(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, init stops here, and the child views and the more-button listener
        // are never set up.
        if (inflater == null) {
            return;
        }
        inflater.inflate(R.layout.feature_section_list_2_view, this, true);

        RecyclerView sectionListView = (RecyclerView) findViewById(R.id.section_list_view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        sectionListView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        sectionListView.setAdapter(adapter);
        // No divider below the "more" item.
        sectionListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Looks up the row in data by its adapter position, so data must match what the
                // adapter currently shows.
                int pos = parent.getLayoutManager().getPosition(view);
                if (data.get(pos).viewType == AdapterData.VIEW_TYPE_MORE_BUTTON) {
                    outRect.setEmpty();
                    return;
                }
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
        ((DividerItemDecoration)sectionListView.getItemDecorationAt(0)).setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.horizontal_divider_div2_1dp));


        AppUtils.isDebuggable(context);


        titleView = (TextView)findViewById(R.id.section_title);
        moreButton = (ImageView)findViewById(R.id.more_button);
        // The header more button reports only the list id.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (clickListener != null) {
                    clickListener.onMoreClick(listId);
                }
            }
        });
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    /**
     * itemList must be non-null, because size() is called first. Lists longer than five are cut to
     * a subList view of the first five, so eight products give five rows with ids 1000 to 1004.
     * showMore only toggles the header button's visibility.
     */
    public void setListData(List<ProductV3> itemList, boolean showMore) {
        if (itemList.size() > 5) {
            itemList = itemList.subList(0, 5);
        }

        data.clear();
        List<AdapterData> mappedList = AdapterData.createDataList(ID_ITEM_LIST_BASE, itemList);
        if (!mappedList.isEmpty()) {
            data.addAll(mappedList);
        }
        if (!showMore) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A linear search for the row with the given id. Returns null when no row matches.
     */
    private AdapterData findDataById(long id) {
        for (AdapterData adapterData : data) {
            if (adapterData.id == id)
                return adapterData;
        }
        return null;
    }


    /**
     * Flattened row model, built either from a product or as a more-button row. viewType picks the
     * layout, and id feeds getItemId.
     */
    private static final class AdapterData {
        static final int VIEW_TYPE_ITEM = 1;
        static final int VIEW_TYPE_MORE_BUTTON = 2;

        String title;
        String operateText;
        boolean isVipProduct;

        int viewType;
        long id;

        /**
         * Returns an empty list for null input. Each id is idBase plus the index that indexOf
         * finds for the product.
         */
        static List<AdapterData> createDataList(long idBase, List<ProductV3> productList) {
            List<AdapterData> resultList = new ArrayList<>();

            if (productList == null) {
                return resultList;
            }

            for (ProductV3 product : productList) {
                AdapterData data = new AdapterData();
                data.viewType = VIEW_TYPE_ITEM;
                data.id = idBase + productList.indexOf(product);
                data.title = product.getTitle();
                data.operateText = product.getSectionName();
                data.isVipProduct = product.isVIPProduct();

                resultList.add(data);
            }

            return resultList;
        }

        /**
         * Sets only viewType and id. The text fields stay null, because more-button rows bind
         * nothing.
         */
        static AdapterData createMoreButtonItem(long id) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_MORE_BUTTON;
            data.id = id;

            return data;
        }
    }

    /**
     * In onClick, position is the row's index in data, which matches the product's index in the
     * truncated list passed to setListData.
     */
    public interface OnClickListener {
        void onClick(long listId, int position);
        void onMoreClick(long listId);
    }





    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> {
        class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private TextView operateText;
            private View vipTagView;

            /**
             * Child views are looked up only for product rows. More-button holders leave them
             * null, which is fine because onBindViewHolder binds only VIEW_TYPE_ITEM rows.
             */
            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == AdapterData.VIEW_TYPE_ITEM) {
                    titleView = (TextView) itemView.findViewById(R.id.title_view);
                    operateText = (TextView) itemView.findViewById(R.id.operate_text);
                    vipTagView = itemView.findViewById(R.id.vip_tag);
                }
            }
        }



        public ListAdapter() {
            // Stable ids let RecyclerView keep row identity across notifyDataSetChanged. They come
            // from AdapterData.id, so ids within data must not repeat.
            this.setHasStableIds(true);
        }

        @Override
        public ListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = null;

            switch (viewType) {
                case AdapterData.VIEW_TYPE_ITEM:
                    itemView = inflater.inflate(R.layout.feature_section_product_view_2, parent, false);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            if (clickListener == null) {
                                return;
                            }

                            // Converts the tapped view to its adapter position, then to its stable
                            // id, then to its row and that row's index in data, which is the value
                            // the listener receives.
                            int pos = layoutManager.getPosition(view);
                            long itemId = adapter.getItemId(pos);
                            AdapterData data = findDataById(itemId);

                            clickListener.onClick(listId, FeatureSectionList2View.this.data.indexOf(data));
                        }
                    });
                    break;

                case AdapterData.VIEW_TYPE_MORE_BUTTON:
                    itemView = inflater.inflate(R.layout.feature_section_more_2, parent, false);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            if (clickListener == null) {
                                return;
                            }
                            clickListener.onMoreClick(listId);
                        }
                    });
                    break;

                default:
                    break;
            }


            return new ListAdapter.MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(ListAdapter.MyViewHolder holder, int position) {
            AdapterData d = data.get(position);

            if (d.viewType == AdapterData.VIEW_TYPE_ITEM) {
                holder.titleView.setText(d.title);
                holder.operateText.setText(d.operateText);
                // GONE hides the VIP tag without leaving space for it in the row.
                holder.vipTagView.setVisibility(d.isVipProduct ? VISIBLE : GONE);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The row's own viewType chooses between the product layout and the more-button layout
            // in onCreateViewHolder.
            return data.get(position).viewType;
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }
    }
}
