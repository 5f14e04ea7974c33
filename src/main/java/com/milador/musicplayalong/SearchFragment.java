/*
 * Shows the result of a search: a status line plus at most five packages and five products from
 * the Search given to newInstance, where each row opens its product through a
 * ProductFragment.OnActionListener. onCreateView inflates an empty layout. onResume posts update,
 * so the lists are filled after the view exists and rebuilt on every resume. When a list has more
 * than five items, its "all" text and icon hand the whole list to the listener. onResume also
 * shows the title bar, reports analytics and consumes a cash-purchase result kept in
 * SharedPrefManager.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.api.Search;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class SearchFragment extends Fragment {
	private static final String TAG = "SearchFragment";

	private UserProfile mProfile;
	private Search mSearch;

	private TitleBarView mTitleBar;

	/**
	 * Receives every row click and "all" click, and is also handed to each row view through
	 * setProduct; cleared in onDetach.
	 */
	private ProductFragment.OnActionListener mListener;

	private Handler mHandler;

	private Tracker mTracker;

	/**
	 * Profile, search and listener are kept in fields rather than in the arguments Bundle, so they
	 * exist only on instances built here.
	 */
	public static SearchFragment newInstance(UserProfile profile, Search search,
			ProductFragment.OnActionListener listener) {
		SearchFragment searchFragment = new SearchFragment();
		searchFragment.setProfile(profile);
		searchFragment.setSearch(search);
		searchFragment.setListener(listener);
		return searchFragment;
	}

	private void setProfile(UserProfile profile) {
		this.mProfile = profile;
	}

	private void setSearch(Search search) {
		this.mSearch = search;
	}

	private void setListener(ProductFragment.OnActionListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getActivity()
				.getApplication();
		this.mTracker = application.getDefaultTracker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);

		// The typeface gives the two "all" icons their Font Awesome glyphs; update fills the lists
		// later.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(),
				"fontawesome-webfont.ttf");

		TextView packageAllIcon = (TextView) rootView
				.findViewById(R.id.package_all_icon);
		packageAllIcon.setTypeface(font);

		TextView productAllIcon = (TextView) rootView
				.findViewById(R.id.product_all_icon);
		productAllIcon.setTypeface(font);

		return rootView;
	}
	
	/**
	 * A null search leaves the layout as inflated. The three helpers find their views through
	 * getView(), so this may run only while the view exists.
	 */
	private void update(Search search) {
		if (search != null) {			
			updateSearchResultStatus(search);
			updatePackageList(search);
			updateProductList(search);
		}
	}
	
	private void updateSearchResultStatus(Search search) {
		TextView resultStatus = (TextView) getView().findViewById(R.id.search_result_status);
		// Status "0" hides the line, and "1", "2" and "3" each append their own suffix to the
		// shared no-data text. Any other value leaves the text and visibility as inflated.
		if ("0".equals(search.getResultStatus())) {
	    	// Hide search result status
	    	resultStatus.setVisibility(View.GONE);
	    } else if ("1".equals(search.getResultStatus())) {
	    	resultStatus.setText(getString(R.string.search_no_data) + getString(R.string.search_no_data_1));
	    } else if ("2".equals(search.getResultStatus())) {
	    	resultStatus.setText(getString(R.string.search_no_data) + getString(R.string.search_no_data_2));
	    } else if ("3".equals(search.getResultStatus())) {
	    	resultStatus.setText(getString(R.string.search_no_data) + getString(R.string.search_no_data_3));
	    }
	}
	
	private void updatePackageList(final Search search) {
		LinearLayout container = (LinearLayout) getView().findViewById(R.id.package_list);
		// Clearing first keeps the rebuild on each resume from stacking duplicate rows.
		container.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final List<Product> list = search.getPackageList();
		
		View title = getView().findViewById(R.id.package_title);
		View all = getView().findViewById(R.id.package_all);
		View allIcon = getView().findViewById(R.id.package_all_icon);
		View area = getView().findViewById(R.id.package_all_area);
		
        // The layout depends on size. An empty list hides the title, the "all" area and the
        // container. One to five items hide only the "all" area. More than five wire both the
        // "all" text and its icon to the full list; for example, 8 packages give 5 rows, and "all"
        // passes all 8.
        if (list.size() <= 0) {
        	title.setVisibility(View.GONE);
        	area.setVisibility(View.GONE);
        	container.setVisibility(View.GONE);
        } else if (list.size() <= 5) {
        	area.setVisibility(View.GONE);
		} else {
			all.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onProductAction(list, ProductFragment.ACTION_VIEW_PACKAGE_LIST);
				}
			}));
			
			allIcon.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onProductAction(list, ProductFragment.ACTION_VIEW_PACKAGE_LIST);
				}
			}));
		}
		
		// Only the first five items become rows, the same count above which the "all" link is
		// offered.
		int count = 0;
		for (Product product : list) {
			if(count >= 5)
				break;
			// Inflating with a null parent ignores the root layout params from the XML; the row
			// gets the container's default params when addView attaches it.
			ProductPackageListItemView productView = (ProductPackageListItemView) inflater.inflate(R.layout.product_package_list_item, null);
			productView.setProduct(this.mProfile, product, this.mListener);
			// The product is stored as the tag so the click handler reads the clicked row's own
			// product from the view.
			productView.setTag(product);
			productView.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Product product = (Product) v.getTag();
					mListener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT);
				}
			}));
			container.addView(productView);
			
			count++;
		}
	}
	
	/**
	 * Follows the same size rules as updatePackageList on search.getProductList(), with
	 * product-list action codes and an analytics event on each row click.
	 */
	private void updateProductList(final Search search) {
		LinearLayout container = (LinearLayout) getView().findViewById(R.id.product_list);
		container.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final List<Product> list = search.getProductList();
		
		View title = getView().findViewById(R.id.product_title);
		View all = getView().findViewById(R.id.product_all);
		View allIcon = getView().findViewById(R.id.product_all_icon);
		View area = getView().findViewById(R.id.product_all_area);
		
        if (list.size() <= 0) {
        	title.setVisibility(View.GONE);
        	area.setVisibility(View.GONE);
        	container.setVisibility(View.GONE);
        } else if (list.size() <= 5) {
        	area.setVisibility(View.GONE);
		} else {
			all.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onProductAction(list, ProductFragment.ACTION_VIEW_PRODUCT_LIST);
				}
			}));
			
			allIcon.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mListener.onProductAction(list, ProductFragment.ACTION_VIEW_PRODUCT_LIST);
				}
			}));
		}
        
        int count = 0;
        for (Product product : list) {
			if(count >= 5)
				break;
			ProductPackageListItemView productView = (ProductPackageListItemView) inflater.inflate(R.layout.product_package_list_item, null);
			productView.setProduct(this.mProfile, product, this.mListener);
			productView.setTag(product);
			productView.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Product product = (Product) v.getTag();
					AnalyticManager analyticManager = AnalyticManager.shared();
					// The label follows the product type: TYPE_SINGLE gives "Single Detail",
					// TYPE_PACKAGE gives "Package Detail", and any other type leaves it null. The
					// event is sent only when AnalyticManager.shared() returns a manager.
					String label = null;
    				if (TextUtils.equals(product.getProductType(), Product.TYPE_SINGLE)) {
    					label = "Single Detail";
    				} else if (TextUtils.equals(product.getProductType(), Product.TYPE_PACKAGE)) {
    					label = "Package Detail";
    				}
					if (analyticManager != null) {
						analyticManager.sendEventWithGA(label, "pagefrom", "search_result");
					}
					mListener.onProductAction(product, ProductFragment.ACTION_VIEW_PRODUCT);
				}
			}));
			container.addView(productView);

			count++;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mTitleBar != null) {
			mTitleBar.show();
			mTitleBar.setTitle(getResources().getString(R.string.search_title));
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
		}
		
		// The post runs update after onResume returns, on a later main-loop turn, once getView()
		// is available. Every resume rebuilds both lists from the same stored Search.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				update(SearchFragment.this.mSearch);
			}
		});

		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.sendScreenNameWithGA("SearchFragment");
			analyticManager.onResume(this);
		}
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		if (prefManager != null) {			
	    	// On each resume where the cash-purchase flag is set, that flag is cleared. The
	    	// success flag is consumed, and the listener called with a null product and action 17,
	    	// only when a listener is attached; without one, the success flag stays set.
	    	if (prefManager.isBuyingProductByCash()) {
	    		if (mListener != null) {
	    			if (prefManager.isBuyProductByCashSuccessfully()) {
	    				prefManager.setBuyProductByCashSuccess(false);
	    				
	    				mListener.onProductAction(null, 17);
	    			}
				}
	    		SharedPrefManager.shared().setBuyProductByCash(false);
	    	}
		}
	}

	@Override
	public void onPause() {
		AnalyticManager analyticManager = AnalyticManager.shared();
		if (analyticManager != null) {
			analyticManager.onPause(this);
		}

		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looked up in the activity rather than in this fragment's view; onResume uses it only
		// when found.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Clearing the listener here ensures the fragment no longer holds the host's listener once
		// detached.
		mListener = null;
	}
}
