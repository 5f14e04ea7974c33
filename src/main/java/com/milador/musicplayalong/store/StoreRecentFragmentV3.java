/*
 * Shows the recent store products in a grid, with a type filter above it and a footer below it
 * that holds a redeem button, a terms-and-privacy link and the region name. Loading runs from
 * loadProductList through FeatchDataHandler into onLoadedProductList. When the network fetch
 * throws, returns null or carries neither list, toGetCacheData starts a second fetch whose result
 * CachedDataHandler passes to the same method. The data list is shared with the adapter, and each
 * non-null load replaces it. onResume reloads on every resume and attaches the filter and
 * instrument listeners, and onPause detaches them, so no reload is triggered while the fragment is
 * paused.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ProductListFilterView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the filter's listener for type changes and as the click listener for the footer's redeem
 * button.
 */
public class StoreRecentFragmentV3 extends ProductFragment implements
		ProductListFilterView.OnCheckedChangeListener, View.OnClickListener {

	private RecyclerView listView;
	private GridLayoutManager listLayoutManager;
	/**
	 * Replaced in onCreateView by the column-count resource before the layout manager is built.
	 * The span lookup reads it, so with 3 columns the footer takes span 3 and each product takes
	 * span 1.
	 */
	private int LIST_COLUMN_NUMBER = 1;
	private ProductListFilterView listFilter;

	private TextView title;
	private String titleFormatSingle, titleFormatPackage;
	private ProductListAdapter adapter;

	/**
	 * Starts as an empty list so that updateViews, called from onViewCreated, can format a count
	 * of 0 before the first load arrives.
	 */
	private List<ProductV3> data = new ArrayList<>();

	private int selectedFilterItem;

	/**
	 * An instrument switch reloads the list with the current filter string, or with "1" when the
	 * filter view is not set.
	 */
	private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {

		@Override
		public void onInstrumentChanged(MusicStore selectedInstrument) {
			ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
			if (listFilter != null)
				criteria.setFilter(listFilter.getSelectedTypeString());
			else
				criteria.setFilter("1");

			loadProductList(criteria);
		}

		@Override
		public void onInstrumentPrepared() {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be read before the GridLayoutManager is created, because both the grid and the span
		// lookup use it.
		LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);

		View v = inflater.inflate(R.layout.list_layout_v3, container,false);
		
		listView = (RecyclerView) v.findViewById(R.id.list_view);
		listLayoutManager = new GridLayoutManager(container.getContext(),LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
        listLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// the footer spans the whole row
				return listView.getAdapter().getItemViewType(position) == ProductListAdapter.VIEW_TYPE_FOOTER ? LIST_COLUMN_NUMBER : 1;
			}
		});
		listView.setLayoutManager(listLayoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());
		adapter = new ProductListAdapter();
		listView.setAdapter(adapter);
		adapter.setProductList(data);
		adapter.setProductButtonListener(getProductController());
		

		title = (TextView) v.findViewById(R.id.title_text);
		titleFormatSingle = getString(R.string.store_recent_title_single);
		titleFormatPackage = getString(R.string.store_recent_title_package);

		// init listFilter
		listFilter = (ProductListFilterView) v
				.findViewById(R.id.product_list_filter);
		listFilter.setVisibility(View.VISIBLE);
		listFilter.enabledSortingList(false);

		// setup bottom
		View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
		footer.findViewById(R.id.redeem_button).setOnClickListener(this);

		TextView termsView = (TextView) footer.findViewById(R.id.service_notice);
		// The string resource takes the policy URL as a format argument; Html.fromHtml turns its
		// markup into spans, and LinkMovementMethod makes those links clickable.
		String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url,
				GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(),R.string.pattern_policies,getString(R.string.global_terms_n_privacy_policy)));
		
		termsView.setText(Html.fromHtml(termsPolicy));
		termsView.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView regionText = (TextView) footer.findViewById(R.id.region_text);
		adapter.setFooterView(footer);

		SharedPrefManager prefManager = SharedPrefManager.shared();
		regionText.setText(getString(R.string.store_hot_footer_country, prefManager.getPositionName()));
		return v;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
		case R.id.redeem_button:
			// The view's context is cast to Activity, so the button must sit in a view tree whose
			// context is an Activity.
			ActivityStartupHelper.startRedeemActivity((Activity) view.getContext(), null);
			break;
		}
	}

	@Override
	public void onCheckedChanged(int checkedId) {
		// Any filter change reloads the whole list with the newly selected type string.
		this.selectedFilterItem = checkedId;
		ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
		if (listFilter != null)
			criteria.setFilter(listFilter.getSelectedTypeString());
		else
			criteria.setFilter("1");
		loadProductList(criteria);
	}

	@Override
	public void onSortingChanged(int checkedId) {
	}

	@Override
	public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Sets the title right after the view is created, so it shows a count before any fetch has
		// finished.
		updateViews();
	}

	private void updateViews() {
		// The format depends on whether the filter has "single" selected, and the current list
		// size is inserted into it, so 12 loaded items give that format filled with 12.
		String titleFormat = listFilter.isSingleSelected() ? titleFormatSingle
				: titleFormatPackage;
		title.setText(String.format(titleFormat, data.size()));
	}

	/**
	 * Finds the first item whose product id matches by a linear scan, replaces it at that position
	 * and refreshes only that row; an id not in the list is ignored.
	 */
	private void updateProductView(ProductV3 newProduct) {
		int index = -1;
		for (ProductV3 p : data) {
			if (p.getProductId().equals(newProduct.getProductId())) {
				index = data.indexOf(p);
				break;
			}
		}

		if (index != -1) {
			data.set(index, newProduct);
			adapter.notifyItemChanged(index);
		}
	}

	/**
	 * Handles both the fetch result and fetch exceptions; every failure path closes the progress
	 * and falls back to the cached fetch.
	 */
	private class FeatchDataHandler implements
			ModelApi.PostResultListener<StoreProducts>, ModelApi.PostExceptionListener {

		@Override
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
				MusicPlayAlongManager manager, Throwable problem) {
			modelApi.closeProgress();
			toGetCacheData();
			return true;
		}

		@Override
		public boolean postResult(ModelApi modelApi, String action,
				StoreProducts result) {

			if (result != null) {
				// Singles are preferred; packages are used only when the singles list is null.
				List<ProductV3> products = result.getSingles();
				if (products == null)
					products = result.getPackages();

				if (products == null) {
					modelApi.closeProgress();
					toGetCacheData();
					return true;
				} else {
					onLoadedProductList(products);
					modelApi.closeProgress();
				}
			} else {
				modelApi.closeProgress();
				toGetCacheData();
			}

			return true;
		}

		/**
		 * Chooses between packages and singles with the same rule as loadProductList, so the
		 * cached list matches the selected filter.
		 */
		private void toGetCacheData() {
			String pType;
			if (listFilter != null)
				pType = listFilter.getSelectedTypeString();
			else
				pType = "1";
			// Builds a separate ModelApi whose results go to CachedDataHandler instead of back to
			// this handler, so a bad cached result does not start another fallback.
			ModelApi api = StoreRecentFragmentV3.this.modelApiBuilder().setPostResultListener(
					new CachedDataHandler()).create();

			if (TextUtils.equals(pType, "2")) {
				api.start(new TaskRunner<List<ProductV3>>() {
					@Override
					public void run(ModelApi api,
							TaskResultListener<List<ProductV3>> resultAdapter) {
						api.showProgress(AppModelManager.shared().getStoreRecentPackages(null, resultAdapter));
					}
				});
			} else {
				api.start(new TaskRunner<List<ProductV3>>() {
					@Override
					public void run(ModelApi api,
							TaskResultListener<List<ProductV3>> resultAdapter) {
						api.showProgress(AppModelManager.shared().getStoreRecentSingles(null, resultAdapter));
					}
				});
			}
		}
	}

	private class CachedDataHandler implements
			ModelApi.PostResultListener<List<ProductV3>> {

		@Override
		public boolean postResult(ModelApi modelApi, String action,
				List<ProductV3> result) {
			// A null cached result leaves the previous list on screen, because onLoadedProductList
			// skips null.
			onLoadedProductList(result);
			modelApi.closeProgress();
			return true;
		}
	}

	@Override
	protected void loadProductList(ProductController.ProductListCriteria criteria) {

		String pType = criteria.getFilter();
		ModelApi api = modelApiBuilder().setPostResultListener(
				new FeatchDataHandler()).create();

		// Only the exact string "2" fetches packages; "1" and any other value fetch singles.
		if (TextUtils.equals(pType, "2")) {
			api.start(new TaskRunner<StoreProducts>() {
				@Override
				public void run(ModelApi api,
						TaskResultListener<StoreProducts> resultAdapter) {
					api.showProgress(AppModelManager.shared().asyncFeatchStoreRecentPackages(null, resultAdapter));
				}
			});
		} else {
			api.start(new TaskRunner<StoreProducts>() {
				@Override
				public void run(ModelApi api,
						TaskResultListener<StoreProducts> resultAdapter) {
					api.showProgress(AppModelManager.shared().asyncFeatchStoreRecentSingles(null, resultAdapter));
				}
			});
		}
	}

	/**
	 * A null list is skipped, so data and the adapter keep their previous list.
	 */
	@Override
	protected void onLoadedProductList(List<ProductV3> list) {
		if (list != null) {
			data = list;
			adapter.setProductList(data);
			updateViews();
			// Jumps back to the top because the whole list has just been replaced.
			listLayoutManager.scrollToPosition(0);
		}
	}

	@Override
	protected void onProductDownloadingProgressChanged(String productId,
			long position, long size) {
		if (data != null) {
			for (ProductV3 p : data) {
				if (p == null || !p.getProductId().equals(productId))
					continue;

				// Progress is compared in tenths: going from 34 to 38 stays in bucket 3, so no
				// redraw happens; going from 38 to 41 moves from bucket 3 to bucket 4, so the row
				// is refreshed.
				int currentProgress = p.getProgressPercent();
				p.setDownloadingPosition(position);
				p.setDownloadingSize(size);
				int newProgress = p.getProgressPercent();

				// refresh the item only when the progress moves to another tenth
				if (newProgress / 10 != currentProgress / 10) {
					// indexOf returns the first position that equals p.
					adapter.notifyItemChanged(data.indexOf(p));
				}
				break;
			}
		}
	}

	@Override
	protected void onProductChanged(List<ProductV3> products) {
		if (products != null) {
			// Each changed product is matched against the list separately.
			for (ProductV3 p : products)
				updateProductView(p);
		}
	}

	@Override
	protected void onModelApiException(ModelApi modelApi, int errCode,
			String errMessage) {
		// Only the progress is closed; the list keeps what it last showed.
		modelApi.closeProgress();
	}

	@Override
	protected void onModelApiException(ModelApi modelApi, int errCode,
			String errMessage, List<PackedData.ExceptionPair> pairs) {
		modelApi.closeProgress();
	}

	@Override
	public void onPause() {
		// Detached before pausing so that filter changes while paused cannot start loads; onResume
		// attaches it again.
		listFilter.setOnCheckedChangeListener(null);
		if (getActivity() instanceof GartetorHomeActivity) {
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// frist load.
		ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
		if (listFilter != null)
			criteria.setFilter(listFilter.getSelectedTypeString());
		else
			criteria.setFilter("1");
		loadProductList(criteria);

		if (getActivity() instanceof GartetorHomeActivity) {
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.addOnInstrumentMenuChangedListener(menuChangedListener);
		}

		// Attached last, after the initial load has been started.
		listFilter.setOnCheckedChangeListener(this);
	}
}
