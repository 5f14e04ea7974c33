/*
 * Shows the songs of a redeemed package taken from the shared AppModelManager's redeem view model,
 * with buttons to download them all and to open the history page. onCreateView converts the
 * package's entity products into ProductListVM items through a Gson-to-JSONObject round trip,
 * registers each one in the profile's product map and wires the buttons. onResume then posts
 * startHistory, which fills the grid with mProductList and returns early when there is no view.
 * Listener and MainController are dropped in onDetach, and analytics is told of each resume and
 * pause.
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
import android.widget.GridView;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.entity.SongPackage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemMusicFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = "RedeemMusicFragment";
	
	public static RedeemMusicFragment newInstance(UserProfile profile, ProductFragment.OnActionListener listener) {
		RedeemMusicFragment fragment = new RedeemMusicFragment();
		fragment.setUserProfile(profile);
		fragment.setListener(listener);
		return fragment;
	}
	
	// The user profile.
	private UserProfile mProfile;
	
	// The listener handles user actions.
	private ProductFragment.OnActionListener mListener;
	
	/**
	 * Counts every entity product, null entries included, so it can be larger than mProductList
	 * when conversion skips entries.
	 */
	private int mProductCount;
	
	private TitleBarView mTitleBar;
	private Handler mHandler;
	/**
	 * Stays null when the package or its product list is missing; download-all then does nothing,
	 * and the grid adapter is given null.
	 */
	private List<Product> mProductList;
	
	private TextView forwardToHistory;
	private TextView redeemedDownloadAll;
	
	private MainController controller;
	
	public void setMainController(MainController controller){
		this.controller = controller;
	}
	
	private void setUserProfile(UserProfile profile) {
		mProfile = profile;
	}
	
	private void setListener(ProductFragment.OnActionListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning null leaves the fragment without a view; onResume still runs, but startHistory
		// exits because getView is null.
		if (mProfile == null) {
			return null;
		}
		
		View rootView = inflater.inflate(R.layout.fragment_redeem_music, container, false);
		AppModelManager aMgr = AppModelManager.shared();

		if (aMgr == null || aMgr.getRedeemVM() == null) {
			return null;
		}

		// Set songs description.
		SongPackage songPackage = aMgr.getRedeemVM().getSongPackage();
		if (songPackage != null && songPackage.getProducts() != null) {
			mProductCount = songPackage.getProducts().size();
			mProductList = convertToProductList(mProfile, songPackage.getProducts());
		}

		TextView hisSubText = (TextView) rootView.findViewById(R.id.his_redeemed_desc).findViewById(android.R.id.text1);
		if (hisSubText != null) {
			// The count fills the redeem_desc_redeemed_songs_desc format and is 0 when the package
			// had no product list.
			hisSubText.setText(getString(R.string.redeem_desc_redeemed_songs_desc, mProductCount));
		}

		// Set buttons listeners.
		redeemedDownloadAll = (TextView) rootView.findViewById(R.id.button3);
		redeemedDownloadAll.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null && mProductList != null) {
					// A copy is reversed so that download-all gets the reversed order while the
					// my-download view still gets mProductList in its own order.
					List<Product> rList = new ArrayList<Product>();
					for (Product p : mProductList) {
						rList.add(p);
					}
					Collections.reverse(rList);
					// One click fires two actions in this order: download-all with the reversed
					// copy, then the my-download view with the original list. For example, [A, B,
					// C] gives the download [C, B, A] and the view [A, B, C].
					mListener.onProductAction(rList, ProductFragment.ACTION_DOWNLOAD_ALL);
					mListener.onProductAction(mProductList, ProductFragment.ACTION_VIEW_MY_DOWNLOAD);
				}
			}
		}));

		forwardToHistory = (TextView) rootView.findViewById(android.R.id.button2);
		
		// Forced visible whatever the layout's default is.
		forwardToHistory.setVisibility(View.VISIBLE);
		forwardToHistory.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a controller, whether never set or cleared in onDetach, the click does
				// nothing.
				if(controller!=null){
					controller.startHistoryPage(true);
				}
			}
		}));
		return rootView;
	}
	
	/**
	 * Convert the entity products to a Product list
	 * 
	 * @param userProfile
	 *            the user profile whose product map is updated.
	 * @param products
	 *            the entity products.
	 * @return the Product list.
	 */
	private List<Product> convertToProductList(UserProfile userProfile, List<com.milador.musicplayalong.commons.appmodel.entity.Product> products) {
		// Each non-null entity is serialized with Gson and parsed back into a JSONObject that
		// ProductListVM reads. Entries whose JSON fails to parse are logged and skipped, so the
		// result can be shorter than the input and keeps the input order.
		List<Product> result = new ArrayList<Product>();
		for (com.milador.musicplayalong.commons.appmodel.entity.Product p : products) {
			if (p == null) {
				continue;
			}
			Gson gson = new Gson();
			String json = gson.toJson(p);

			if (TextUtils.isEmpty(json)) {
				continue;
			}

			JSONObject jsonObj = null;

			try {
				jsonObj = new JSONObject(json);

				if (jsonObj != null) {
					ProductListVM product = new ProductListVM(jsonObj);
					result.add(product);

					if (userProfile != null && userProfile.getMyProductMap() != null) {
						// Keyed by product id, so for duplicate ids the last converted product
						// replaces earlier ones in the profile's map.
						userProfile.getMyProductMap().put(p.getProductId(), product);
					}
				}
			} catch (JSONException jsone) {
				Log.e(this.getClass().getSimpleName(), jsone + "", jsone);
			}
		}

		return result;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mTitleBar != null) {
			mTitleBar.show();
			if (getView() != null) {
				getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
			}
			mTitleBar.setTitle(getString(R.string.redeem_title_success));
		}
		
		// Posted so the grid is filled after onResume returns; a new adapter over the same
		// mProductList is built on every resume.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startHistory();
			}
		});

		// GUI log
		AnalyticManager analyticManager = AnalyticManager.shared();

		if (analyticManager != null) {
			analyticManager.sendScreenNameWithGA("HistoryFragment");
			analyticManager.onResume(this);
		}
	}
	
	@Override
	public void onPause() {
		// GUI log
		AnalyticManager analyticManager = AnalyticManager.shared();

		if (analyticManager != null) {
			analyticManager.onPause(this);
		}

		// Analytics pause is reported before the superclass call, while in onResume it follows
		// super.
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		if (mListener != null) {
			mListener = null;
		}
		
		if(controller != null){
			controller = null;
		}

		super.onDetach();
	}
	
	private void startHistory() {
		if (getView() == null) {
			return;
		}
		// Assumes the root view contains product_list and that it is a GridView.
		GridView listView = (GridView) ((ViewGroup) getView()).findViewById(R.id.product_list);
		ProductListViewAdapter adapter = new ProductListViewAdapter(getActivity(), mProductList, mProfile, mListener);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}
}
