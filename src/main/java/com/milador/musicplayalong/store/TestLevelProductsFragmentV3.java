/*
 * Shows a store page where a horizontal row of test levels picks which products fill the grid list
 * below it. On resume it fetches the test level list, selects the first level if none is chosen,
 * then fetches that level's products through ModelApi. If that product result is null, has neither
 * singles nor packages, or fails, it falls back to the locally cached singles for the same level.
 * The fields testLevelList and data act as caches: clearing either (on an instrument change, a
 * store change, or a product change while paused) makes the next onResume reload from that step.
 * Events from FragmentEventsManager can switch the level or store, and download progress and
 * product updates patch rows in place.
 */
package com.milador.musicplayalong.store;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.StoreProducts;
import com.milador.musicplayalong.common.appmodel.entity3.TestLevel;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.widget.InstrumentsWindows;
import com.milador.musicplayalong.common.widget.ProductView;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.FragmentEventsManager;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.milador.musicplayalong.product.ProductListAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TestLevelProductsFragmentV3 extends ProductFragment implements View.OnClickListener, FragmentEventsManager.ChildFragmentListener {

	/**
	 * Starts at 1 but is replaced in onCreateView by the column-count resource; the span lookup
	 * reads it so the footer fills every column.
	 */
	private int LIST_COLUMN_NUMBER = 1;

	/**
	 * Holds the most recently started ModelApi; every load replaces it, and a level tap cancels
	 * its task before starting another.
	 */
	private ModelApi api;
	private ProductListAdapter adapter;
	/**
	 * Null means the products still have to be fetched on resume; an empty list means they were
	 * loaded and there are none.
	 */
	private List<ProductV3> data;
	private TestLevelAdapter testLevelAdapter;
	private RecyclerView listView;
	private GridLayoutManager listLayoutManager;
	private TextView title, emptyBackgroundImage;
	private String testLevelId;
	/**
	 * True between onResume and onPause; it decides whether a change reloads now or waits for the
	 * next resume.
	 */
	private boolean resumed;
	/**
	 * Null means the levels must be fetched; a null server result is stored as an empty list
	 * instead.
	 */
	private List<TestLevel> testLevelList;

	private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
		@Override
		public void onInstrumentPrepared() {
		}

		@Override
		public void onInstrumentChanged(MusicStore selectedInstrument) {
			// While visible, it reloads at once, starting from the levels; otherwise clearing both
			// caches is enough for onResume to reload.
			if (resumed) {
				testLevelList = null;
				data = null;
				loadTestLevelList();
			} else {
				testLevelList = null;
				data = null;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers only when hosted by GartetorHomeActivity, mirroring the same check used for
		// removal in onDestroy.
		if(getActivity() instanceof GartetorHomeActivity){
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.addOnInstrumentMenuChangedListener(menuChangedListener);
		}
	}

	@Override
	public void onDestroy() {
		if(getActivity() instanceof GartetorHomeActivity){
			GartetorHomeActivity activity = (GartetorHomeActivity) getActivity();
			activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read before the layout manager is built so the grid and the span lookup use the same
		// count, e.g. with 2 columns the footer gets span 2 and each product gets 1.
		LIST_COLUMN_NUMBER = getResources().getInteger(R.integer.product_list_column_count);
		View v = inflater.inflate(R.layout.list_layout_v3, container, false);
		listView = (RecyclerView) v.findViewById(R.id.list_view);
		listLayoutManager = new GridLayoutManager(container.getContext(), LIST_COLUMN_NUMBER, GridLayoutManager.VERTICAL, false);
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
		// data may be null on first creation, in which case the adapter starts empty until
		// onLoadedProductList supplies a list.
		adapter.setProductList(data);
		adapter.setProductButtonListener(getProductController());
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Pauses ImageLoader while the list is dragged or settling and resumes it once
				// scrolling stops.
				switch (newState) {
					case RecyclerView.SCROLL_STATE_IDLE:
						ImageLoader.getInstance().resume();
						break;
					case RecyclerView.SCROLL_STATE_DRAGGING:
					case RecyclerView.SCROLL_STATE_SETTLING:
						ImageLoader.getInstance().pause();
						break;
				}
			}
		});

		title = (TextView) v.findViewById(R.id.title_text);
		emptyBackgroundImage = (TextView) v.findViewById(R.id.empty_background_image);

		RecyclerView testLevelView = (RecyclerView) v.findViewById(R.id.test_level_list);
		testLevelView.setVisibility(View.VISIBLE);
		LinearLayoutManager testLevelLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		testLevelView.setLayoutManager(testLevelLayoutManager);
		testLevelAdapter = new TestLevelAdapter();
		testLevelView.setAdapter(testLevelAdapter);

		// Inflated without a parent and handed to the product adapter, which shows it as the
		// full-width footer row.
		View footer = inflater.inflate(R.layout.store_hot_list_footer_view, null);
		footer.findViewById(R.id.redeem_button).setOnClickListener(this);
		TextView termsView = (TextView) footer.findViewById(R.id.service_notice);
		// The notice is HTML built from a format string holding the policy URL; LinkMovementMethod
		// makes its links respond to taps.
		String termsPolicy = getString(R.string.store_hot_terms_n_privacy_policy_url,
				GartetorUtils.loadUrlForSimpleWeb(getActivity().getApplicationContext(),
						R.string.pattern_policies, getString(R.string.global_terms_n_privacy_policy)));
		termsView.setText(Html.fromHtml(termsPolicy));
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView regionText = (TextView) footer.findViewById(R.id.region_text);
		adapter.setFooterView(footer);
		SharedPrefManager prefManager = SharedPrefManager.shared();
		regionText.setText(getString(R.string.store_hot_footer_country, prefManager.getPositionName()));

		// With data still null the title shows a count of 0 and the empty background is visible.
		updateViews();
		return v;
	}

	@Override
	public boolean onFragmentEvent(String targetTitle, Bundle data) {
		boolean matched;
		String myTitle = getArguments().getString("extra_title", null);
		if (!TextUtils.equals(myTitle, targetTitle)) {
			matched = false;
		} else {
			matched = true;
			String storeId = data.getString("extra_exam_store");
			String eventTestLevelId = data.getString("extra_exam_level");
			AppModelHelper modelHelper = AppModelHelper.appModelHelper(getContext());
			MusicStore ms = modelHelper.getSelectedMusicStore();
			// Same store, or none selected: if no level is chosen yet it just stores the event's
			// level for the next load; if a different level is chosen it rebinds the row and
			// reloads products now; the same level does nothing.
			if (ms == null || TextUtils.equals(ms.getId(), storeId)) {
				if (this.testLevelId == null) {
					this.testLevelId = eventTestLevelId;
				} else if (!TextUtils.equals(eventTestLevelId, this.testLevelId)) {
					this.testLevelId = eventTestLevelId;
					testLevelAdapter.notifyDataSetChanged();
					ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
					criteria.setTestLevel(this.testLevelId);
					loadProductList(criteria);
				}
			} else {
				// Different store: both caches are cleared and the event's level is kept, and this
				// method starts no load itself. The level survives the reload because
				// FetchTestLevelHandler picks the first level only when testLevelId is null.
				testLevelList = null;
				testLevelAdapter.notifyDataSetChanged();
				this.testLevelId = eventTestLevelId;
				this.data = null;
				MusicStore examStore = modelHelper.getMusicStore(storeId);
				if (getActivity() instanceof InstrumentsWindows.OnMusicStoreChangedListener) {
					InstrumentsWindows.OnMusicStoreChangedListener storeChangeListener = (InstrumentsWindows.OnMusicStoreChangedListener) getActivity();
					storeChangeListener.onMusicStoreChanged(examStore);
				}
			}
		}
		return matched;
	}

	@Override
	@Instrumented
	public void onClick(View view) {
		VdsAgent.onClick(this, view);
		switch (view.getId()) {
			case R.id.redeem_button:
				// Opens the redeem screen from the footer button, passing a fixed label string.
				ActivityStartupHelper.startRedeemActivity((Activity) view.getContext(), "商店-考級");
				break;
		}
	}

	/**
	 * Binds testLevelList into a horizontal row of text items, marks the one whose id equals
	 * testLevelId as selected, and handles taps on them.
	 */
	private class TestLevelAdapter extends RecyclerView.Adapter<TestLevelAdapter.MyViewHolder>
			implements View.OnClickListener {

		@Override
		@Instrumented
		public void onClick(View view) {
			VdsAgent.onClick(this, view);
			// Cancels the latest ModelApi task before any level switch, even when the tapped level
			// turns out to be the current one.
			if (api != null) {
				api.cancelTask();
			}
			// The tag is the TestLevel set in onBindViewHolder; tapping the level that is already
			// selected starts no load.
			TestLevel testLevel = (TestLevel) view.getTag();
			if (!TextUtils.equals(testLevel.getTestLevelId(), testLevelId)) {
				testLevelId = testLevel.getTestLevelId();
				// A full rebind moves the selected state from the old item to the new one.
				notifyDataSetChanged();
				ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
				criteria.setTestLevel(testLevelId);
				loadProductList(criteria);
			}
		}

		@Override
		public TestLevelAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.test_level_view, parent, false);

			view.setOnClickListener(this);
			return new MyViewHolder(view);
		}

		@Override
		public void onBindViewHolder(TestLevelAdapter.MyViewHolder holder, int position) {
			((TextView) holder.itemView).setText(testLevelList.get(position).getTestLevelName());
			// TextUtils.equals treats two nulls as equal, so with no level chosen no item is
			// selected as long as every item has a non-null id.
			holder.itemView.setSelected(TextUtils.equals(testLevelList.get(position).getTestLevelId(), testLevelId));
			holder.itemView.setTag(testLevelList.get(position));
		}

		@Override
		public int getItemCount() {
			return testLevelList == null ? 0 : testLevelList.size();
		}

		class MyViewHolder extends RecyclerView.ViewHolder {
			public MyViewHolder(View itemView) {
				super(itemView);
			}
		}
	}

	private void updateViews() {
		// For example, 5 products format the title with 5 and hide the background; an empty list
		// gives 0 and shows it.
		title.setText(getString(R.string.store_hot_title_single, data == null ? 0 : data.size()));
		emptyBackgroundImage.setVisibility((data == null || data.isEmpty()) ? View.VISIBLE : View.GONE);
	}

	private void loadTestLevelList() {
		// Separate FetchTestLevelHandler instances receive the result and the exception; progress
		// is drawn over this fragment's root view.
		api = modelApiBuilder().setPostResultListener(new FetchTestLevelHandler()).setPostExceptionListener(new FetchTestLevelHandler())
				.setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
		api.start(new TaskRunner<List<TestLevel>>() {
			@Override
			public void run(ModelApi api, TaskResultListener<List<TestLevel>> resultAdapter) {
				AppModelManager modelManager = AppModelManager.shared();
				api.showProgress(modelManager.getTestLevels(resultAdapter));
			}
		});
	}

	@Override
	protected void loadProductList(final ProductController.ProductListCriteria criteria) {
		api = modelApiBuilder().setPostResultListener(new FetchDataHandler()).setPostExceptionListener(new FetchDataHandler())
				.setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
		api.start(new TaskRunner<StoreProducts>() {
			@Override
			public void run(ModelApi api, TaskResultListener<StoreProducts> resultAdapter) {
				AppModelManager modelManager = AppModelManager.shared();
				api.showProgress(modelManager.asyncFeatchStoreDefaultTestSingles(null, criteria.getTestLevel(), resultAdapter));
			}
		});
	}

	@Override
	protected void onLoadedProductList(List<ProductV3> list) {
		// A null list becomes an empty one so data counts as loaded and onResume does not fetch
		// again; the scroll then returns the grid to the top.
		if (list == null) {
			data = new ArrayList<>();
		} else {
			data = list;
		}
		adapter.setProductList(data);
		updateViews();
		listLayoutManager.scrollToPosition(0);
	}

	@Override
	protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
		// Updates the first product with this id, then repaints only if its row is laid out and
		// the percent changed, using the product's index in data as the layout position.
		if (data != null) {
			for (ProductV3 p : data) {
				if (p != null && p.getProductId().equals(productId)) {
					p.setDownloadingPosition(position);
					p.setDownloadingSize(size);
					int newProgress = p.getProgressPercent();

					View view = listLayoutManager.findViewByPosition(data.indexOf(p));
					if (view != null && (view instanceof ProductView)) {
						ProductView productView = (ProductView) view;
						if (productView.getProgressLevel() != newProgress) {
							productView.setProgressLevel(newProgress);
						}
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onProductChanged(List<ProductV3> products) {
		if (data != null && products != null) {
			// Pairs are keyed by position in data, so if products repeats an id the later entry
			// wins; indexOf returns the first equal element.
			SparseArray<ProductV3> changeList = new SparseArray<>();
			for (ProductV3 newProduct : products) {
				for (ProductV3 p : data) {
					if (p.getProductId().equals(newProduct.getProductId())) {
						changeList.put(data.indexOf(p), newProduct);
					}
				}
			}
			if (changeList.size() > 0) {
				// While visible it swaps each changed product in and refreshes only that row;
				// while paused it drops the whole list so onResume refetches it.
				if (resumed) {
					for (int i = 0; i < changeList.size(); i++) {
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
	protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
		modelApi.closeProgress();
	}

	@Override
	protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> pairs) {
		modelApi.closeProgress();
	}

	@Override
	public void onPause() {
		// Cleared first so changes that arrive after the pause take the deferred path; the
		// listener is removed so events stop while paused.
		resumed = false;
		FragmentEventsManager feMgr = FragmentEventsManager.getManager();
		if (feMgr != null) {
			feMgr.removeChildFragmentListener(this);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Missing levels load the levels, whose handler chains the product load; levels present
		// but products missing load products, defaulting to the first level; with both present
		// nothing loads. An empty level list with no level chosen loads with a null level.
		if (testLevelList == null) {
			loadTestLevelList();
		} else if (data == null) {
			ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
			if (testLevelId == null && !testLevelList.isEmpty()) {
				testLevelId = testLevelList.get(0).getTestLevelId();
			}
			criteria.setTestLevel(testLevelId);
			loadProductList(criteria);
		}
		FragmentEventsManager feMgr = FragmentEventsManager.getManager();
		if (feMgr != null) {
			feMgr.addChildFragmentListener(this);
		}
	}

	/**
	 * A null result stores an empty list and stops there, so the products load on the next resume
	 * with a null level. A non-null result defaults to the first level, rebinds the row and loads
	 * that level's products. Both methods return false.
	 */
	private class FetchTestLevelHandler implements ModelApi.PostResultListener<List<TestLevel>>, ModelApi.PostExceptionListener {
		@Override
		public boolean postResult(ModelApi modelApi, String action, List<TestLevel> result) {
			modelApi.closeProgress();
			if (result == null) {
				testLevelList = new ArrayList<>();
			} else {
				testLevelList = result;
				if (testLevelId == null && testLevelList.size() > 0) {
					testLevelId = testLevelList.get(0).getTestLevelId();
				}
				testLevelAdapter.notifyDataSetChanged();
				ProductController.ProductListCriteria criteria = getProductController().obtainProductListCriteria();
				criteria.setTestLevel(testLevelId);
				loadProductList(criteria);
			}
			return false;
		}

		@Override
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
			modelApi.closeProgress();
			return false;
		}
	}

	/**
	 * Prefers singles, then packages; for example, null singles and two packages show those two
	 * packages. A null result, a result with neither list, or an exception closes progress and
	 * loads the cache instead.
	 */
	private class FetchDataHandler implements ModelApi.PostResultListener<StoreProducts>, ModelApi.PostExceptionListener {
		@Override
		public boolean postResult(ModelApi modelApi, String action, StoreProducts result) {
			if (result != null) {
				List<ProductV3> products = result.getSingles();
				if (products == null) {
					products = result.getPackages();
				}
				if (products == null) {
					modelApi.closeProgress();
					toGetCacheData();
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
		public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
			modelApi.closeProgress();

			toGetCacheData();

			return true;
		}

		// falls back to the locally cached singles of the current test level
		private void toGetCacheData() {
			// Replaces api again and registers no exception listener, so only a successful cache
			// read reaches CachedDataHandler.
			api = modelApiBuilder().setPostResultListener(new CachedDataHandler())
					.setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView())).create();
			api.start(new TaskRunner<List<ProductV3>>() {
				@Override
				public void run(ModelApi api, TaskResultListener<List<ProductV3>> resultAdapter) {
					AppModelManager modelManager = AppModelManager.shared();
					// Reads the testLevelId field when the task runs rather than the criteria used
					// for the failed fetch, and does not pass the task to showProgress as the
					// other loads do.
					modelManager.getStoreDefaultTestSingles(null, testLevelId, resultAdapter);
				}
			});
		}
	}

	/**
	 * Hands the cached list to onLoadedProductList, where null becomes an empty list, before
	 * closing progress.
	 */
	private class CachedDataHandler implements ModelApi.PostResultListener<List<ProductV3>> {

		@Override
		public boolean postResult(ModelApi modelApi, String action, List<ProductV3> result) {
			onLoadedProductList(result);
			modelApi.closeProgress();
			return true;
		}

	}
}
