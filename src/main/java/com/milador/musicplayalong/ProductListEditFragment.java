/*
 * Shows the products of one play list so the user can open, play, reorder and delete them. On
 * every resume the download list is fetched. filterData cuts it down to products in the play list,
 * sortData orders it with the play list as comparator, and it is shown through the provider, which
 * shares mData. Tapping a book points the provider at its children, and back() returns it to
 * mData. onDelete and saveData write changes back to the play list by walking mData and each
 * book's children, so work done inside a sub list is picked up too.
 */
package com.milador.musicplayalong;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.milador.musicplayalong.commons.AnalyticManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductListEditFragment extends ListEditFragment {

    private final static String TAG = "PlayListEditFragment";
    private List<AbstractDataProvider.Data> mData = new ArrayList<>();
    private ProductListDataProvider mProvider;
    private ProductListEditAdapter mAdapter;
    private PlayList mPlayList;
    private View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The tapped row's ProductData comes from the tag the adapter sets in
            // onBindViewHolder.
            ProductData data = (ProductData) view.getTag();
            // Outside edit mode a single acts only when paused or in the device; other statuses
            // and all edit-mode taps do nothing here.
            if (Product.TYPE_SINGLE.equals(data.getProduct().getProductType())) {
                if (!mAdapter.isEditMode()) {
                    int status = mProfile.getProductStatus(data.getProduct());
                    switch (status) {
                        case UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE: {
                            mProfile.resumeDownload(data.getProduct());
                            updateSearchHistory();
                            break;
                        }
                        case UserProfile.PRODUCT_STATUS_IN_DEVICE: {
                            mListener.onProductAction(data.getProduct(), ProductFragment.ACTION_PLAY);
                            updateSearchHistory();
                            break;
                        }
                    }
                }
            }
            else {
                // Books open as a sub list in both modes; the scroll state is saved before
                // notifyDataSetChanged so back() can return to the same position.
                mIsSubList = true;
                mProvider.setData(data.getDataList());
                saveRecyclerViewState();
                mAdapter.notifyDataSetChanged();
                mTitleString = data.getProduct().getTitle();
                updateViews();
            }

            // Runs after every tap, including taps that change nothing.
            resetSearchWidget();
        }
    };

    /**
     * The play list, profile and listener are set directly on the instance, not put into
     * arguments.
     */
    public static ProductListEditFragment newInstance(PlayList playlist,
                                                      UserProfile profile,
                                                      ProductFragment.OnActionListener listener) {
        ProductListEditFragment fragment = new ProductListEditFragment();
        fragment.mProfile = profile;
        fragment.mListener = listener;
        fragment.mHandler = new Handler();
        fragment.mPlayList = playlist;

        return fragment;
    }

    @Override
    protected AbstractDataProvider getDataProvider() {
        if (mProvider == null) {
            mProvider = new ProductListDataProvider(mData);
        }
        return mProvider;
    }

    @Override
    protected ListEditAdapter createAdapter() {
        mAdapter = new ProductListEditAdapter((ProductListDataProvider) getDataProvider(), mClickListener, mProfile);
        return mAdapter;
    }

    @Override
    protected void onDelete() {
        // Removes from the play list the ID of each selected top-level single and each selected
        // child of a book, before the base class does its own delete. A book's own flag is not
        // checked.
        for (AbstractDataProvider.Data data : mData) {
            ProductData pd = (ProductData) data;
            if (Product.TYPE_SINGLE.equals(pd.getProduct().getProductType())) {
                if (data.isSelected()) mPlayList.remove(pd.getProduct().getProductID());
            }
            else {
                for (AbstractDataProvider.Data dd : pd.getDataList()) {
                    ProductData pdd = (ProductData) dd;
                    if (pdd.isSelected()) mPlayList.remove(pdd.getProduct().getProductID());
                }
            }
        }

        super.onDelete();
    }

    @Override
    protected void saveData() {
        // Rebuilds the play list from the current order, with each book's children flattened where
        // the book sits. For example, S1, then book B with C1 and C2, then S2 gives S1, C1, C2,
        // S2.
        List<String> productIds = new ArrayList<>();
        for (AbstractDataProvider.Data d : mData) {
            ProductData pd = (ProductData) d;
            if (Product.TYPE_SINGLE.equals(pd.getProduct().getProductType())) {
                productIds.add(pd.getProduct().getProductID());
            }
            else {
                for (AbstractDataProvider.Data dd : ((ProductData) d).getDataList()) {
                    ProductData pdd = (ProductData) dd;
                    productIds.add(pdd.getProduct().getProductID());
                }
            }
        }
        mPlayList.setDataList(productIds);
    }

    @Override
    protected void back() {
        if (mIsSubList) {
            mIsSubList = false;
            // Restoring mData also clears any filter backup in the provider, and the title goes
            // back to the play list's.
            mProvider.setData(mData);
            mAdapter.notifyDataSetChanged();
            restoreRecyclerViewState();
            mTitleString = mPlayList.getTitle();
            updateViews();
            resetSearchWidget();
        }
    }

    @Override
    protected void onCreateClick() {
        mListener.onProductAction(mPlayList, ProductFragment.ACTION_CHOOSE_PRODUCT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a restored view these fields are left as they were.
        if (savedInstanceState == null) {
            mEmptyBackgroundDescription = getString(R.string.play_list_product_empty_background_indicator);
            mIsSubList = false;
            mTitleString = mPlayList.getTitle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (null != analyticManager) {
            analyticManager.sendScreenNameWithGA("PlayListEditFragment");
            analyticManager.onResume(this);
        }

        // Fetched on every resume, so the list reflects the play list's current contents each time
        // the screen comes back. Filtering runs before sorting, so the comparator only sees items
        // that stay.
        mProfile.getMyDownloadList(getActivity(), new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object object) {
                List<Product> productList = (List<Product>) object;
                mData.clear();
                for (Product product : productList) {
                    ProductData productData = new ProductData(product);
                    mData.add(productData);
                }
                filterData(mData);
                sortData(mData);
                mProvider.setData(mData);
                mAdapter.notifyDataSetChanged();

                updateViews();
            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    private void sortData(List<AbstractDataProvider.Data> dataList) {
        // mPlayList serves as the comparator, so the top level and each package's children are put
        // in the order it defines.
        Collections.sort(dataList, mPlayList);
        for (AbstractDataProvider.Data d : dataList) {
            ProductData pd = (ProductData) d;
            if (Product.TYPE_PACKAGE.equals(pd.getProduct().getProductType())) {
                Collections.sort(((ProductData) d).getDataList(), mPlayList);
            }
        }
    }

    // Keeps only products in the play list; drops books left without any
    private void filterData(List<AbstractDataProvider.Data> dataList) {
        // Removals are gathered and applied after the loop, because changing the list inside its
        // own for-each loop would break the iteration.
        List<AbstractDataProvider.Data> removeList = new ArrayList<>();
        for (AbstractDataProvider.Data d : dataList) {
            ProductData pd = (ProductData) d;
            if (Product.TYPE_SINGLE.equals(pd.getProduct().getProductType())) {
                if (!mPlayList.contains(pd.getProduct().getProductID())) removeList.add(d);
            }
            else {
                // Book children are filtered in place by recursion. For example, a book with A and
                // B where only B is in the play list keeps just B, and a book with neither is
                // dropped.
                List<AbstractDataProvider.Data> subList = ((ProductData) d).getDataList();
                filterData(subList);
                if (subList.size() == 0) removeList.add(d);
            }
        }
        dataList.removeAll(removeList);
    }
}
