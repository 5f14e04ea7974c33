/*
 * Shows one artist's products in a grid list with a name label above it. Most lifecycle calls are
 * passed on to a ProductStoreFragmentHelper, which also supplies the adapter's product button
 * listener. Loading runs as a chain: loadEntity finds the artist, onLoadedEntity stores it and
 * builds parameters, loadListData fetches products and hands them back after a delay, and
 * onLoadedListData fills the adapter and label. While the fragment is resumed, a handler is
 * registered with the shared ProductManager to receive product change and download progress
 * events.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.content.Intent;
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
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.Artist;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ListFragment;
import com.milador.musicplayalong.common.appwidget.ProductStoreFragment;
import com.milador.musicplayalong.common.appwidget.ProductStoreFragmentHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ListLayoutFilter;
import com.milador.musicplayalong.product.ProductListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArtistProductsFragmentV3 extends ListFragment<Artist, ProductV3> implements ProductStoreFragment {
    private RecyclerView listView;
    /**
     * Read from resources in onCreateView before the layout manager is built; the span lookup
     * reads the same field, so the footer's width always matches the column count.
     */
    private int LIST_COLUMN_NUMBER = 1;// 默认1列
    private GridLayoutManager listLayoutManager;
    private ProductListAdapter adapter;
    /**
     * Starts empty so the adapter has a list before loading ends; onLoadedListData swaps in the
     * loaded list.
     */
    private List<ProductV3> data = new ArrayList<>();
    private TextView labelText;
    private Artist artist;
    private ListLayoutFilter listFilter;

    private ProductStoreFragmentHelper fragmentHelper;

    /**
     * Both callbacks are synchronized on this handler instance, so change and progress events
     * never run at the same time. Each product in a change event goes to updateProductView; a null
     * list is ignored.
     */
    private ProductManager.SimpleProductDataHandlerV3 productDataHandler = new ProductManager.SimpleProductDataHandlerV3() {
        @Override
        public synchronized void onProductChanged(List<ProductV3> products) {
            if (products != null) {
                for (ProductV3 p : products) {
                    updateProductView(p);
                }
            }
        }
        @Override
        public synchronized void onProductDownloadingProgressChanged(String productId, long receivedBytes, long totalBytes) {
            onProductDownloading(productId, receivedBytes, totalBytes);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The helper receives the activity and this fragment before any later lifecycle call is
        // forwarded to it.
        fragmentHelper = ProductStoreFragmentHelper.obtain();
        fragmentHelper.onAttach(activity, this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentHelper = ProductStoreFragmentHelper.obtain();// after onAttach
        fragmentHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fragmentHelper.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fragmentHelper.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        fragmentHelper.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result before the base class does.
        fragmentHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        final ProductManager manager = ProductManager.shared();
        // The null check skips registration when no shared manager exists; the helper is still
        // resumed.
        if (manager != null) {
            manager.registerOnProductChangedListenerV3(productDataHandler);
            manager.registerOnProductDownloadListenerV3(productDataHandler);
        }
        fragmentHelper.onResume();
    }

    @Override
    public void onPause() {
        // Unregisters the same handler registered in onResume, so product events arrive only
        // between onResume and onPause.
        final ProductManager manager = ProductManager.shared();
        if (manager != null) {
            manager.unregisterOnProductChangedListenerV3(productDataHandler);
            manager.unregisterOnProductDownloadListenerV3(productDataHandler);
        }
        fragmentHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onVisibleToUserChanged(boolean isVisibleToUser) {
        // Skips forwarding while no helper has been assigned.
        if (fragmentHelper != null) {
            fragmentHelper.onVisibleToUserChanged(isVisibleToUser);
        }
    }

    @Override
    public void onDestroyView() {
        fragmentHelper.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        fragmentHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        fragmentHelper.onDetach();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
        View v = inflater.inflate(R.layout.list_layout_v3, container, false);
        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        // With a column count of 3, each product takes 1 span, so three share a row, while the
        // footer returns 3 and fills its own row.
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the footer spans the full row
                return listView.getAdapter().getItemViewType(position) == ProductListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
            }
        });
        listView.setLayoutManager(listLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter();
        listView.setAdapter(adapter);
        // Hands the empty initial list to the adapter so it has data before loading finishes.
        adapter.setProductList(data);

        adapter.setProductButtonListener(fragmentHelper.getProductButtonListener());

        View labelView = v.findViewById(R.id.label_area);
        labelView.setVisibility(View.VISIBLE);
        labelText = (TextView) v.findViewById(R.id.label_text);

        return v;
    }

    @Override
    public void updateProductView(ProductV3 newProduct) {
    }

    @Override
    public void onProductDownloading(String productId, long receivedBytes, long totalBytes) {

    }


    private void updateViews() {
        // Needs artist to be set; onLoadedEntity assigns it before list loading starts, so it is
        // set by the time list data arrives.
        labelText.setText(artist.getArtistName());
    }

    //region 加载实体对象
    @Override
    protected void loadEntity(String entityId) {
        // Searches the list returned by getTestArtistList by id; the id compared is getEntityId(),
        // not the entityId argument. If nothing matches, artist stays null and null is passed on.
        List<Artist> artists = StoreArtistFragmentV3.getTestArtistList(20, "");
        Artist artist = null;
        for (Artist a : artists) {
            if (a.getArtistId().equals(getEntityId())) {
                artist = a;
                break;
            }
        }
        onLoadedEntity(artist);
    }

    @Override
    protected void onLoadedEntity(Artist entity) {
        this.artist = entity;
        LoadDataParamBuilder<Artist> builder = new LoadDataParamBuilder<>();
        // Only the currently checked filter id is sent, so filters always holds exactly one
        // element.
        builder.setEntity(entity).setTabName(getTabTitle()).setFilters(new String[]{listFilter.getCheckedItemId()});
        loadListData(builder.build());
    }
    //endregion

    @Override
    protected void loadListData(final LoadDataParameters params) {
        Log.i(getClass().getSimpleName(), "loadProducts params:" + params);

        // Assumes params.entity is an Artist; the products are listed for that artist's id.
        final String artId = ((Artist) params.entity).getArtistId();
        // The product list is built at once on the calling thread; only its delivery is delayed.
        final List<ProductV3> ps = GartetorUtils.getTestProductList(params.filters[0], 101, artId);
        // The Handler uses the calling thread's Looper, so after 1000 ms the progress is closed
        // and the list is delivered on that same thread, with the tab name as its key.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeProgress();
                onLoadedListData(params.tabName, ps);
            }
        }, 1000);
    }

    @Override
    protected void onLoadedListData(String key, List<ProductV3> data) {
        super.onLoadedListData(key, data);
        // The field is replaced by the loaded list, not merged, so a later load drops earlier
        // products.
        this.data = data;
        adapter.setProductList(data);

        // Refreshes the label after the adapter so both show the same artist.
        updateViews();
    }

    @Override
    protected void onLoadedListFailure(String key, String reason) {
        // Only the base class handles failure; the list and label keep their previous contents.
        super.onLoadedListFailure(key, reason);
    }

}
