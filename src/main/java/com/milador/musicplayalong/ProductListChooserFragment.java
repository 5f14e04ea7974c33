/*
 * Lets the user pick downloaded products to add to a play list. The download list is fetched on
 * resume into mData, which the data provider also holds, and taps on rows come back to
 * mClickListener. Tapping a single flips its selection. Tapping any other type points the provider
 * at that product's children, and back() points it at mData again. Selection lives on the
 * ProductData objects themselves, so getStatusString and apply walk mData and each book's children
 * to count or collect the selected singles, wherever they were picked.
 */
package com.milador.musicplayalong;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.milador.musicplayalong.commons.AnalyticManager;

import java.util.ArrayList;
import java.util.List;

public class ProductListChooserFragment extends ListChooserFragment {

    private final static String TAG = "ProductListChooserFragment";
    private List<AbstractDataProvider.Data> mData = new ArrayList<>();
    private ProductListDataProvider mProvider;
    private ProductListChooserAdapter mAdapter;
    private String mStatusFormatString;
    private PlayList mPlayList;
    private View.OnClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {

            switch (view.getId()) {
                case R.id.product_list_edit_item: {
                    // The tapped row's ProductData is read from the view's tag rather than looked
                    // up by position.
                    ProductData data = (ProductData) view.getTag();
                    // Single products toggle selection; books open their sub list
                    if (Product.TYPE_SINGLE.equals(data.getProduct().getProductType())) {
                        data.setSelected(!data.isSelected());
                        updateViews();
                        mAdapter.notifyDataSetChanged();

                    }
                    else {
                        mIsSubList = true;
                        mProvider.setData(data.getDataList());
                        // Saved after the provider switches but before notifyDataSetChanged, while
                        // the view still shows the parent list, so back() can return to that
                        // scroll position.
                        saveRecyclerViewState();
                        mAdapter.notifyDataSetChanged();
                        mTitleString = data.getProduct().getTitle();
                        updateViews();
                        resetSearchWidget();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Fields are assigned straight onto the instance rather than through arguments. The chooser
     * turns status text on and the create action off.
     */
    public static ProductListChooserFragment newInstance(PlayList playList,
                                                         UserProfile profile,
                                                         ProductFragment.OnActionListener listener) {
        ProductListChooserFragment fragment = new ProductListChooserFragment();
        fragment.mPlayList = playList;
        fragment.mProfile = profile;
        fragment.mListener = listener;
        fragment.mHandler = new Handler();
        fragment.mIsStatusTextEnabled = true;
        fragment.mIsCreateEnabled = false;

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read here once the fragment is attached; getStatusString formats with it and needs it to
        // be set.
        mStatusFormatString = getString(R.string.play_list_status_text);
    }

    @Override
    protected String getStatusString() {
        String statusString = "";
        if (mIsStatusTextEnabled) {
            int playListCount = mPlayList.getDataCount();
            int selectedCount = 0;

            // Counts across the whole tree, not just the list on screen: top-level singles by
            // their own flag and books by each child's flag, so picks made inside a sub list still
            // count after back(). A book's own flag is not counted.
            for (AbstractDataProvider.Data d : mData) {
                ProductData data = (ProductData) d;
                if (Product.TYPE_SINGLE.equals(data.getProduct().getProductType())) {
                    if (data.isSelected()) selectedCount++;
                }
                else {
                    for (AbstractDataProvider.Data dd : data.getDataList()) {
                        if (dd.isSelected()) selectedCount++;
                    }
                }
            }

            // The arguments are the play list size, the selected count, their sum and the title;
            // for example 4 items and 3 picks give 4, 3, 7 and the title.
            statusString = String.format(mStatusFormatString,
                    playListCount,
                    selectedCount,
                    playListCount + selectedCount,
                    mPlayList.getTitle());
        }

        return statusString;
    }

    @Override
    protected SpannableString getSpannableStatusString() {
        String statusString = getStatusString();
        // Only the first occurrence of the title is coloured white; if the title is not found, the
        // text is returned unstyled.
        int titleStringIndex = statusString.indexOf(mPlayList.getTitle());
        SpannableString styledString = new SpannableString(statusString);
        if (titleStringIndex != -1) {
            styledString.setSpan(new ForegroundColorSpan(Color.WHITE), titleStringIndex, mPlayList.getTitle().length() + titleStringIndex, 0);
        }

        return styledString;
    }

    @Override
    protected AbstractDataProvider getDataProvider() {
        // Created lazily and also reached through createAdapter, so the adapter and this fragment
        // share one provider, which starts out holding the mData list itself.
        if (mProvider == null) {
            mProvider = new ProductListDataProvider(mData);
            mProvider.setData(mData);
        }
        return mProvider;
    }

    @Override
    protected ListChooserAdapter createAdapter() {
        mAdapter = new ProductListChooserAdapter((ProductListDataProvider) getDataProvider(), mClickListener);
        return mAdapter;
    }

    @Override
    protected void apply() {
        // Collects IDs the same way getStatusString counts them, then hands the whole batch to the
        // play list in one add call.
        List<String> selectedData = new ArrayList<>();
        for (AbstractDataProvider.Data d : mData) {
            ProductData pd = (ProductData) d;
            if (Product.TYPE_SINGLE.equals(pd.getProduct().getProductType())) {
                if (pd.isSelected()) selectedData.add(pd.getProduct().getProductID());
            }
            else {
                for (AbstractDataProvider.Data dd : pd.getDataList()) {
                    ProductData pdd = (ProductData) dd;
                    if (pdd.isSelected()) selectedData.add(pdd.getProduct().getProductID());
                }
            }
        }
        mPlayList.add(selectedData);
        updateSearchHistory();
        resetSearchWidget();
    }

    @Override
    protected void back() {
        // Only leaves a sub list; at the top level this does nothing.
        if (mIsSubList) {
            mIsSubList = false;
            // setData also drops any filter backup the provider held for the sub list.
            mProvider.setData(mData);
            mAdapter.notifyDataSetChanged();
            restoreRecyclerViewState();
            mTitleString = getString(R.string.play_list_product_chooser_title);
            updateViews();
            resetSearchWidget();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (null != analyticManager) {
            analyticManager.sendScreenNameWithGA("ProductListChooserFragment");
            analyticManager.onResume(this);
        }

        // Fetched only while mData is empty, so coming back to this screen keeps earlier
        // selections. An error leaves mData empty, so the next resume fetches again.
        if (mData.size() == 0) {
            mIsSubList = false;
            mTitleString = getString(R.string.play_list_product_chooser_title);
            mProfile.getMyDownloadList(getActivity(), new UserProfile.OnDataReadyListener() {
                @Override
                public void onDataReady(Object object) {
                    List<Product> productList = (List<Product>) object;
                    // Each product is wrapped in a new ProductData, replacing anything already in
                    // mData, and the provider is pointed back at mData.
                    mData.clear();
                    for (Product product : productList) {
                        ProductData productData = new ProductData(product);
                        mData.add(productData);
                    }
                    mProvider.setData(mData);
                    mAdapter.notifyDataSetChanged();

                    updateViews();
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }

    }

}
