/*
 * Shows a grid of the user's products with a count and one button that downloads or pauses all of
 * them. An optional mode covers songs just received through a redeem. The product list comes from
 * the profile, or in redeem mode from the redeem view model's song package, converted into
 * ProductListVM objects. While the fragment is resumed, a task on mHandler re-reads each product's
 * status every second and sets the button's label and enabled state. Clicks act on the flags from
 * the last check through the ProductFragment listener. setFromRedeem must be called before
 * onCreateView for the redeem layout to apply.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.entity.SongPackage;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {
    private static final String TAG = "HistoryFragment";
    private Handler mHandler;
    /**
     * Interval in milliseconds between status refreshes by mUpdateTask.
     */
    private static final int UPDATE_DURATION = 1000;
    private ProductFragment.OnActionListener mListener;
    private static final int POSITION_MY_DOWNLOAD = 0;
    private static final int POSITION_HISTORY = 1;
    private UserProfile mProfile;
    private List<Product> mProductList;
    private TitleBarView mTitleBar;
    private Tracker mTracker;
	/**
	 * Set by updateStatus. mDownloadable is true when any product is in history or paused, and
	 * mDownloading is true when any product is downloading; both can be true at once.
	 */
	private boolean mDownloadable;
    private boolean mDownloading;
    private Button mDownloadButton;
    private boolean isFromRedeem;

    public void setFromRedeem(boolean isFromRedeem) {

        this.isFromRedeem = isFromRedeem;
    }

    private MainController controller;

    public void setMainController(MainController controller) {
        this.controller = controller;
    }

    public static HistoryFragment newInstance(UserProfile profile, ProductFragment.OnActionListener listener) {
        HistoryFragment fragment = new HistoryFragment();
        fragment.setUserProfile(profile);
        fragment.setListener(listener);
        return fragment;
    }

    private void setUserProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setListener(ProductFragment.OnActionListener listener) {
        mListener = listener;
    }

    /**
     * Refreshes the button and then schedules itself again, so it runs every UPDATE_DURATION ms
     * until onPause removes it.
     */
    private Runnable mUpdateTask = new Runnable() {

        @Override
        public void run() {
            update();
            mHandler.postDelayed(mUpdateTask, UPDATE_DURATION);
        }
    };
    private TextView redeemedDownloadAll;
    private TextView forwardToHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView;
        // Without a profile no view is created; startHistory then returns early because getView is
        // null.
        if (mProfile == null) {
            rootView = null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);

            mProductList = mProfile.getMyProductList();

            // Redeem mode hides the normal download-all area and shows the redeemed summary. When
            // the redeem view model holds a package with products, those products replace the
            // profile's list. The count shown stays 0 when there is no package or no product list.
            if (isFromRedeem) {
                rootView.findViewById(R.id.his_download_all).setVisibility(View.GONE);

                rootView.findViewById(R.id.his_redeemed_desc).setVisibility(View.VISIBLE);
                TextView redeemInfo = (TextView) rootView.findViewById(R.id.his_redeemed_desc).findViewById(android.R.id.text1);

                AppModelManager aMgr = AppModelManager.shared();
                if (aMgr != null && aMgr.getRedeemVM() != null) {
                    SongPackage songPackage = aMgr.getRedeemVM().getSongPackage();
                    int songCount = 0;
                    if (songPackage != null) {
                        if (songPackage.getProducts() != null) {
                            songCount = songPackage.getProducts().size();
                            mProductList = convertToProductList(mProfile, songPackage.getProducts());
                        }
                    }
                    if (redeemInfo != null) {
                        redeemInfo.setText(getString(R.string.redeem_desc_redeemed_songs_desc, songCount));
                    }
                }
                redeemedDownloadAll = (TextView) rootView.findViewById(R.id.his_redeemed_desc).findViewById(android.R.id.text2);
                // Sends the list in its current order, unlike the main button below, which sends a
                // reversed copy.
                redeemedDownloadAll.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // download all
                            mListener.onProductAction(mProductList, ProductFragment.ACTION_DOWNLOAD_ALL);
                        }
                    }
                }));

                forwardToHistory = (TextView) rootView.findViewById(android.R.id.button2);
                forwardToHistory.setVisibility(View.VISIBLE);
                forwardToHistory.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // controller is set only through setMainController; without it the tap
                        // does nothing.
                        if (controller != null) {
                            controller.startHistoryPage(true);
                        }
                    }
                }));

            }

            mDownloadButton = (Button) rootView.findViewById(R.id.download_all);
            mDownloadButton.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// Acts on the flags from the last update tick, which can be up to one second
                	// old. Downloadable wins over downloading, so with one paused and one
                	// downloading product the tap starts a download of all. The list is copied
                	// before it is reversed, so mProductList keeps its order; for example, [A, B,
                	// C] is sent as [C, B, A]. With neither flag set, the tap only resets the
                	// button to a disabled Download all.
                	if (mDownloadable) {
                        final List<Product> rList = new ArrayList<Product>();
                		for (final Product p : mProductList) {
                            rList.add(p);
                		}
                        Collections.reverse(rList);
                        // download all
                        mListener.onProductAction(rList, ProductFragment.ACTION_DOWNLOAD_ALL);
                	} else if (mDownloading) {
                        // pause all
                		mListener.onProductAction(mProductList, ProductFragment.ACTION_PAUSE_ALL);
                	} else {
	                    mDownloadButton.setText(getActivity().getText(R.string.download_all_button));
	                    mDownloadButton.setEnabled(false);
                	}
                }
            }));
        }

        return rootView;
    }

    /**
     * Turns each appmodel entity into a ProductListVM by writing it out as JSON with Gson and
     * reading it back as a JSONObject. The view model therefore sees the field names Gson
     * produced. Null entities, empty JSON and JSON that fails to parse are skipped. Each view
     * model is also put into the profile's product map under the entity's product id.
     */
    private List<Product> convertToProductList(UserProfile userProfile, List<com.milador.musicplayalong.commons.appmodel.entity.Product> products) {
        JSONObject jsonObj;
        List<Product> m = new ArrayList<Product>();
        for (com.milador.musicplayalong.commons.appmodel.entity.Product entity : products) {
            if (entity != null) {
                final Gson gson = new Gson();
                final String json = gson.toJson(entity);
                if (TextUtils.isEmpty(json)) {
                    continue;
                }
                jsonObj = null;
                try {
                    jsonObj = new JSONObject(json);
                } catch (JSONException jsone) {
                    Log.e(this.getClass().getSimpleName(), "" + jsone, jsone);
                } finally {
                    // After a JSONException, jsonObj stays null, so the finally block adds nothing
                    // for that entity.
                    if (jsonObj != null) {
                        com.milador.musicplayalong.ProductListVM vm = new com.milador.musicplayalong.ProductListVM(jsonObj);
                        m.add(vm);
                        if (userProfile != null) {
                            if (userProfile.getMyProductMap() != null) {
                                userProfile.getMyProductMap().put(entity.getProductId(), vm);
                            }
                        }
                    }
                }
            }
        }
        return m;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTitleBar != null) {
            mTitleBar.show();
            View view = getView();
            if (view != null) {
                view.setPadding(0, mTitleBar.getHeight(), 0, 0);
            }

            if (isFromRedeem) {
                mTitleBar.setTitle(getString(R.string.redeem_title_success));
            }
        }

        // Posted so that the title and grid are set up after this callback returns. Redeem mode
        // keeps the redeem success title instead of the history title.
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                if (!isFromRedeem) {
	                updateTitle();
                }
                startHistory();
            }
        });

        // Removing first makes sure only one refresh chain is scheduled.
        mHandler.removeCallbacks(mUpdateTask);
        mHandler.post(mUpdateTask);

        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.sendScreenNameWithGA("HistoryFragment");
            analyticManager.onResume(this);
        }
    }

    @Override
    public void onPause() {
        AnalyticManager analyticManager = AnalyticManager.shared();
        if (analyticManager != null) {
            analyticManager.onPause(this);
        }

        super.onPause();

        mHandler.removeCallbacks(mUpdateTask);
    }

    @Override
    public void onDetach() {
        // The listener and controller are dropped on detach only in redeem mode; otherwise they
        // stay held.
        if (isFromRedeem) {
            if (mListener != null) {
                mListener = null;

            }
            if (controller != null) {
                controller = null;
            }
        }
        super.onDetach();

    }

    private void updateTitle() {
        mTitleBar.setTitle(getString(R.string.history_title));
    }

    private void startHistory() {
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView == null) {
            return;
        }

        // all_items_text is a format string that takes the product count; for example, 12 products
        // puts 12 into its text.
        String formatStr = getString(R.string.all_items_text);
        TextView allItems = (TextView) rootView.findViewById(R.id.all_items_text);
        allItems.setText(String.format(formatStr, mProductList.size()));

        GridView listView = (GridView) rootView.findViewById(R.id.product_list);
        // A new adapter is built on every resume from the current list, profile and listener.
        ProductListViewAdapter adapter = new ProductListViewAdapter(getActivity(),
                mProductList, mProfile, mListener);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}

    /**
     * Both flags start false and are only ever set to true here. Statuses other than in-history,
     * paused or downloading leave them unchanged. For example, statuses [IN_HISTORY, DOWNLOADING]
     * set both flags, so update shows an enabled Download all.
     */
    private void updateStatus() {
        mDownloading = false;
        mDownloadable = false;
        for (final Product p : mProductList) {
        	switch (mProfile.getProductStatus(p)) {
            case UserProfile.PRODUCT_STATUS_IN_HISTORY:
	        case UserProfile.PRODUCT_STATUS_DOWNLOAD_PAUSE:
	            mDownloadable = true;
	            break;
	        case UserProfile.PRODUCT_STATUS_DOWNLOADING:
	            mDownloading = true;
	            break;
	        }
        }
    }

    private void update() {
        if (mDownloadButton == null) {
            return;
        }
        updateStatus();

        // The button shows an enabled Download all when anything can be downloaded, otherwise an
        // enabled Pause all while something downloads, otherwise a disabled Download all.
        if (mDownloadable) {
            mDownloadButton.setText(getActivity().getText(R.string.download_all_button));
            mDownloadButton.setEnabled(true);
        } else if (mDownloading) {
            mDownloadButton.setText(getActivity().getText(R.string.pause_all_button));
            mDownloadButton.setEnabled(true);
        } else {
            mDownloadButton.setText(getActivity().getText(R.string.download_all_button));
            mDownloadButton.setEnabled(false);
        }
    }
}
