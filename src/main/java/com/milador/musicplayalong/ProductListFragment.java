/*
 * Shows a given list of products in a grid under the activity's title bar. The profile, title,
 * list and listener come in through newInstance and are kept on the instance. On each resume the
 * title bar is shown, the view is padded below it, and a fresh ProductListViewAdapter is built on
 * the next pass of the handler. Resume also settles a pending cash purchase recorded in
 * SharedPrefManager, reporting a success to the listener once.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class ProductListFragment extends Fragment {

    private static final String TAG = "ProductListFragment";
    private Handler mHandler;
    private Tracker mTracker;
    private TitleBarView mTitleBar;
    private List<Product> mProductList;
    private ProductFragment.OnActionListener mListener;
    private UserProfile mProfile;
    private String mTitle;

    public static ProductListFragment newInstance(UserProfile profile,
                                                  String title,
                                                  List<Product> productList,
                                                  ProductFragment.OnActionListener listener) {
        ProductListFragment fragment = new ProductListFragment();
        fragment.setProfile(profile);
        fragment.setTitle(title);
        fragment.setProductList(productList);
        fragment.setListener(listener);

        return fragment;
    }

    private void setProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setTitle(String title) {
        mTitle = title;
    }

    private void setProductList(List<Product> productList) {
        mProductList = productList;
    }

    private void setListener(ProductFragment.OnActionListener listener) {
        mListener = listener;
    }

    /**
     * The empty public constructor is what Android calls when it recreates a fragment; in that
     * case the fields newInstance would set stay null.
     */
    public ProductListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_list, container, false);
    }

    /**
     * A null list leaves the grid as it is.
     */
    private void update(final List<Product> list) {
        if (list != null) updateProductList(list);
    }

    private void updateProductList(List<Product> list) {
        GridView listview = (GridView) getView().findViewById(R.id.product_list);
        // Each call makes a new adapter, so the grid is rebuilt from the list on every resume.
        ProductListViewAdapter adapter = new ProductListViewAdapter(getActivity(), list, mProfile, mListener);
        listview.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTitleBar is looked up in onActivityCreated, which runs before onResume. The top padding
        // keeps the grid from sitting under the bar.
        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(mTitle);
            getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
        }

        // Posting to the handler made in onCreate fills the grid only after onResume has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                update(mProductList);
            }
        });

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (null != analyticManager) {
            analyticManager.sendScreenNameWithGA("ProductListFragment");
            analyticManager.onResume(this);
        }

        SharedPrefManager prefManager = SharedPrefManager.shared();
        // The success flag is cleared before the listener is told, so one completed purchase is
        // reported only once. The buying flag is cleared whether or not it succeeded.
        if (prefManager != null && prefManager.isBuyingProductByCash()) {
            if (mListener != null && prefManager.isBuyProductByCashSuccessfully()) {
                prefManager.setBuyProductByCashSuccess(false);
                mListener.onProductAction(null, 17);
            }

            // We can complete this transaction
            SharedPrefManager.shared().setBuyProductByCash(false);
        }

    }

    @Override
    public void onPause() {
        // Analytics are paused before the base class handles onPause.
        AnalyticManager analyticManager = AnalyticManager.shared();
        if (null != analyticManager) {
            analyticManager.onPause(this);
        }

        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the fragment holds no listener, and the cash-purchase check in onResume
        // skips its callback while mListener is null.
        mListener = null;
    }
}
