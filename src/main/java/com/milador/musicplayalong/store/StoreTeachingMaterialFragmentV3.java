/*
 * Shows the store's teaching materials in a grid with the same footer as the other store lists and
 * a title that shows the item count. A null data list marks the list as needing a load: onResume
 * fetches only when data is null. Instrument or product changes that arrive while the fragment is
 * paused set data to null instead of updating views. The instrument listener is registered from
 * onCreate until onDestroy, so the resumed flag decides whether a change reloads at once or waits
 * for onResume. Fetching uses the same network-then-cache fallback through FetchDataHandler and
 * CachedDataHandler, with a progress indicator drawn over the fragment's own view.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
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
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class StoreTeachingMaterialFragmentV3 extends ProductFragment implements
		View.OnClickListener {

	private RecyclerView listView;
	private GridLayoutManager listLayoutManager;
	private int LIST_COLUMN_NUMBER = 1;

	private TextView title;
	private ProductListAdapter adapter;

	/**
	 * Null until the first load and again whenever a change arrives while paused;
	 * onLoadedProductList always sets a non-null list.
	 */
	private List<ProductV3> data;
	/**
	 * True only between onResume and onPause.
	 */
	private boolean resumed;

	private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {

		@Override
		public void onInstrumentChanged(MusicStore selectedInstrument) {
			// reload now when visible, otherwise drop the data so onResume reloads it
			if (resumed) {
				loadProductList(getProductController().obtainProductListCriteria());
			} else
				data = null;
		}

		@Override
		public void onInstrumentPrepared() {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole life rather than only while resumed, which is why
		// the listener checks resumed.
		if (getActivity() instanceof GartetorHomeActivity) {
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.addOnInstrumentMenuChangedListener(menuChangedListener);
		}
	}

	@Override
	public void onDestroy() {
		if (getActivity() instanceof GartetorHomeActivity) {
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
		View v = inflater.inflate(R.layout.list_layout_v3,container, false);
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
        // On the first creation data is still null here, so the adapter receives null until a load
        // arrives.
        adapter.setProductList(data);
        adapter.setProductButtonListener(getProductController());
        // Image loading is paused while the list is dragged or settling and resumed once it is
        // idle.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				switch (newState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					ImageLoader.getInstance().resume();
					break;
				case RecyclerView.SCROLL_STATE_DRAGGING:
				case RecyclerView.SCROLL_STATE_SETTLING:
					ImageLoader.getInstance().pause();
					break;
				default:
					break;
				}
			}
		});

		title = (TextView) v.findViewById(R.id.title_text);

		// setup bottom
		View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
		footer.findViewById(R.id.redeem_button).setOnClickListener(this);

		TextView termsView = (TextView) footer.findViewById(R.id.service_notice);
		String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url,
				GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(),R.string.pattern_policies,getString(R.string.global_terms_n_privacy_policy)));

		termsView.setText(Html.fromHtml(termsPolicy));
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView regionText = (TextView) footer.findViewById(R.id.region_text);
		adapter.setFooterView(footer);
		
		SharedPrefManager prefManager = SharedPrefManager.shared();
		regionText.setText(getString(R.string.store_hot_footer_country,prefManager.getPositionName()));

		// The title shows 0 while data is null.
		updateViews();
		return v;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
			case R.id.redeem_button:
				// Passes a fixed label string as the second argument, where the recent-products
				// fragment passes null.
				ActivityStartupHelper.startRedeemActivity((Activity) view.getContext(),"商店-教材");
				break;
		}
	}
	
	 @Override 
	 protected void onProductChanged(List<ProductV3> products) {
		if (data != null && products != null) {
			// Keys are positions in data. Every position whose id matches a changed product is
			// recorded, and if the same id appears twice in products, the later entry wins at that
			// key.
			SparseArray<ProductV3> changeList = new SparseArray<ProductV3>();
			for (ProductV3 newProduct : products) {
				for (ProductV3 p : data) {
					if (p.getProductId().equals(newProduct.getProductId())) {
						changeList.put(data.indexOf(p), newProduct);
					}
				}
			}

			// When visible, only the matched rows are replaced and refreshed. When paused, the
			// list is dropped so that onResume fetches it fresh.
			if (changeList.size() > 0) {
				if (resumed) {
					for (int i = 0; i < changeList.size(); i++) {
						// SparseArray iterates its keys in ascending order, so rows are updated
						// from top to bottom.
						int index = changeList.keyAt(i);
						data.set(index, changeList.get(index));
						adapter.notifyItemChanged(index);
					}
				} else {
					data = null;
				}
			}
		}
	 }
	 
	@Override
	protected void onProductDownloadingProgressChanged(String productId,
			long position, long size) {
		if (data != null) {
			for (ProductV3 p : data) {
				if (p == null || !p.getProductId().equals(productId))
					continue;

				// Updates the model, then pushes the new level straight into the on-screen
				// ProductView instead of rebinding the row.
				p.setDownloadingPosition(position);
				p.setDownloadingSize(size);
				int newProgress = p.getProgressPercent();
				
				// findViewByPosition returns null for a row that is off screen; in that case only
				// the model is updated.
				View view = listLayoutManager.findViewByPosition(data.indexOf(p));
				if(view != null && view instanceof ProductView) {
					ProductView productView = (ProductView) view;
					// Redraws only when the level actually differs, so repeated callbacks with the
					// same percent cost nothing.
					if(productView.getProgressLevel() != newProgress){
						productView.setProgressLevel(newProgress);
					}
				}
				
				break;
			}
		}
	}

	@Override
	protected void onLoadedProductList(List<ProductV3> list) {
		// A null result becomes an empty list, so after any load data is non-null and onResume
		// will not fetch again.
		if (list == null)
			data = new ArrayList<ProductV3>();
		else
			data = list;

		adapter.setProductList(data);
		updateViews();
		listLayoutManager.scrollToPosition(0);
	}

	@Override
	protected void loadProductList(ProductController.ProductListCriteria criteria) {
		// Two separate FetchDataHandler instances serve as the result and exception listeners, and
		// the progress is drawn over this fragment's view rather than as a dialog.
		ModelApi api = this.modelApiBuilder().setPostResultListener(new FetchDataHandler())
				.setPostExceptionListener(new FetchDataHandler())
				.setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
				.create();

		api.start(new TaskRunner<StoreProducts>() {
			@Override
			public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
				api.showProgress(AppModelManager.shared().asyncFeatchStoreTeachingMaterial(null, resultAdapter));
			}
		});
	}

	@Override
	protected void onModelApiException(ModelApi modelApi, int errCode,
			String errMessage) {
		modelApi.closeProgress();
	}

	@Override
	protected void onModelApiException(ModelApi modelApi, int errCode,
			String errMessage, List<PackedData.ExceptionPair> pairs) {
		modelApi.closeProgress();
	}

	private void updateViews() {
		title.setText(getString(R.string.store_teaching_title,
				data == null ? 0 : data.size()));
	}

	@Override
	public void onPause() {
		// From now on, changes clear data instead of touching the views.
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Fetches only on the first show or after data was invalidated while paused.
		if (data == null) {
			// frist load.
			loadProductList(getProductController().obtainProductListCriteria());
		}
	}

	/**
	 * Feeds the cached teaching-material list into the same loading path; a null result shows an
	 * empty list.
	 */
	private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>> {

		@Override
		public boolean postResult(ModelApi modelApi, String action,
				List<ProductV3> result) {
			onLoadedProductList(result);
			modelApi.closeProgress();
			return true;
		}
	}

	private class FetchDataHandler implements ModelApi.PostResultListener<StoreProducts>, ModelApi.PostExceptionListener {

		@Override
		public boolean postResult(ModelApi modelApi, String action,
				StoreProducts result) {
			if (result != null) {
				// Singles are preferred; packages are used only when the singles list is null.
				List<ProductV3> products = result.getSingles();
				if (products == null)
					products = result.getPackages();

				// Neither list is present, so the cached copy is requested.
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

		@Override
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task,
				MusicPlayAlongManager manager, Throwable problem) {
			modelApi.closeProgress();
			toGetCacheData();
			return true;
		}

		private void toGetCacheData() {
			// Uses CachedDataHandler for results, so a bad cached result is shown as it is and
			// does not trigger another fallback.
			ModelApi api = StoreTeachingMaterialFragmentV3.this.modelApiBuilder().setPostResultListener(
					new CachedDataHandler()).setCustomizeProgressListener(
					new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();

			api.start(new TaskRunner<List<ProductV3>>() {
				@Override
				public void run(ModelApi api,
						TaskResultListener<List<ProductV3>> resultAdapter) {
					api.showProgress(AppModelManager.shared().getStoreTeachingMaterial(null, resultAdapter));
				}
			});
		}
	}
}
