/*
 * Shows a store-specific special page: a banner pager with a circle indicator, then a grid of
 * single products and a grid of packages, each with a label that is hidden when its list is empty.
 * Loading happens in two steps. onResume, or the home activity's prepared callback, first fetches
 * the selected music store through MusicStoreHandler. Once a store is known, loadSpecialData
 * fetches the full special data, and AllDataHandler stores it with a timestamp or falls back to a
 * cached-data request handled by CachedDataHandler. The fields data, dataLoadTime, selectedStore
 * and resumed are shared by the lifecycle methods, the instrument-menu listener and the handlers.
 * updateViews pushes data into the views, while product status and download-progress callbacks
 * from ProductFragment update matching grid cells in place.
 */
package com.milador.musicplayalong.special;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicStore;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorCoachMarkUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.store.StoreMainFragmentV3;
import com.milador.musicplayalong.home.OnInstrumentMenuChangedListener;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SpecialMainFragment extends ProductFragment implements View.OnClickListener {
    /**
     * Holds the most recently started request. Each load replaces it, and the exception callbacks
     * close its progress and set it to null.
     */
    private ModelApi currModelApi;
    private PackedSpecial data;
    /**
     * Wall-clock milliseconds when data was last set from either handler; onResume compares
     * against it to decide whether the data is stale.
     */
    private long dataLoadTime;

    private PagerAdapter adapter;
    /**
     * Backs the pager adapter. It stays null until the first loadBanner, and getCount treats null
     * as zero pages.
     */
    List<SpecialBanner> bannerList;
    private CirclePageIndicator indicator;
    private SpecialProductGrid packageGrid;
    private View packageLabel;
    private SpecialProductGrid singleGrid;
    private View singleLabel;
    private MusicStore selectedStore;
    /**
     * True between onResume and onPause. An instrument change while paused only clears data, so
     * the next onResume reloads it.
     */
    private boolean resumed;

    public SpecialMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // With no store yet, fetch the store first; MusicStoreHandler then calls loadSpecialData.
        // Otherwise reload when there is no data or it is stale: loaded at 0 ms and resumed at
        // 61000 ms gives 61000 > 60000, so it reloads; at exactly 60000 ms it does not.
        if (selectedStore == null) {
            loadSelectedMusicStore();
        } else if (data == null || System.currentTimeMillis() - dataLoadTime > 60000) {
            loadSpecialData();
        }
    }

    @Override
    public void onPause() {
        // resumed is cleared before super.onPause so listener callbacks from then on take the
        // clear-data branch.
        resumed = false;
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment can keep data across view recreation, so updateViews at the end fills the
        // new views from any data that was already loaded.
        View v = inflater.inflate(R.layout.special_home_layout_v3, container, false);

        // The adapter must exist before updateViews, because loadBanner calls notifyDataSetChanged
        // on it.
        adapter = new MyPagerAdapter();

        ViewPager viewPager = (ViewPager)v.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        indicator = (CirclePageIndicator)v.findViewById(R.id.indicator);
        // The pager gets its adapter before the indicator is bound to it, since the indicator
        // reads the pager's adapter.
        indicator.setViewPager(viewPager);

        v.findViewById(R.id.single_more_button).setOnClickListener(this);
        v.findViewById(R.id.package_more_button).setOnClickListener(this);

        singleGrid = (SpecialProductGrid)v.findViewById(R.id.single_grid);
        packageGrid = (SpecialProductGrid)v.findViewById(R.id.package_grid);
        singleLabel = v.findViewById(R.id.single_label_area);
        packageLabel = v.findViewById(R.id.package_label_area);

        updateViews();
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is added only when the host is GartetorHomeActivity, and onDestroy removes it
        // under the same check.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity)getActivity();
            activity.addOnInstrumentMenuChangedListener(menuChangedListener);
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors the check in onCreate, so the listener is removed from the same host it was
        // added to.
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity activity = (GartetorHomeActivity)getActivity();
            activity.removeOnInstrumentMenuChangedListener(menuChangedListener);
        }

        super.onDestroy();
    }

    /**
     * Initialized at construction, so it already exists when onCreate registers it.
     */
    private OnInstrumentMenuChangedListener menuChangedListener = new OnInstrumentMenuChangedListener() {
        @Override
        public void onInstrumentChanged(MusicStore selectedInstrument) {
            // The new store replaces the old one. While resumed, data is fetched now; otherwise
            // data is cleared so the data == null test in onResume triggers the load later.
            selectedStore = selectedInstrument;
            if (resumed) {
                loadSpecialData();
            } else {
                data = null;
            }
        }

        @Override
        public void onInstrumentPrepared() {
            // Fetches the store only if none is known, so a store already set by onResume or
            // onInstrumentChanged is not requested again.
            if (selectedStore == null) {
                loadSelectedMusicStore();
            }
        }
    };

    private void loadSelectedMusicStore() {
        // The same handler class serves both result and exception callbacks, and the progress
        // overlay is attached to the fragment's root view.
        currModelApi = modelApiBuilder()
            .setPostResultListener(new MusicStoreHandler())
            .setPostExceptionListener(new MusicStoreHandler())
            .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
            .create();
        currModelApi.start(new TaskRunner<MusicStore>() {
            @Override
            public void run(ModelApi api, TaskResultListener<MusicStore> resultAdapter) {
                AppModelManager modelManager = AppModelManager.shared();
                // showProgress wraps the task returned by getSelectedMusicStore; its result comes
                // back through resultAdapter to MusicStoreHandler.
                api.showProgress(modelManager.getSelectedMusicStore(resultAdapter));
            }
        });
    }

    private void loadSpecialData() {
        // The coach mark is considered only for an enabled store and only while an activity is
        // attached; the data fetch below does not depend on either condition.
        if (selectedStore != null && selectedStore.isEnabled()) {
            // 仅当专区有音乐可选时显示
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
            // The shown-flag is set before showCoachMark runs, so upgrading users reach that call
            // with the page already marked.
            if (sharedPrefManager.isUpgradingFromV2()) {
                // XXX 略过升级上来的用户的“专区首页”的教学帮助
                sharedPrefManager.setCoachMarkShown("coach_page_main", true);
            }
            GartetorCoachMarkUtils.showCoachMark(activity,"coach_page_main", null);
        }

        // Data is fetched for any known store, enabled or not. For a disabled store,
        // AllDataHandler shows the coming-soon dialog after the data arrives.
        if (selectedStore != null) {
            currModelApi = modelApiBuilder()
                .setPostResultListener(new AllDataHandler())
                .setPostExceptionListener(new AllDataHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                .create();
            // The id is copied into a final local so the runner uses the store that was selected
            // when the request started, even if selectedStore changes before it runs.
            final String storeId = selectedStore.getId();
            currModelApi.start(new TaskRunner<PackedSpecial>() {
                @Override
                public void run(ModelApi api, TaskResultListener<PackedSpecial> resultAdapter) {
                    AppModelManager modelManager = AppModelManager.shared();
                    api.showProgress(modelManager.asyncFeatchSpecialAll(storeId, resultAdapter));
                }
            });
        }
    }

    /**
     * A null list becomes an empty one, so getItemPosition never loops over null. The indicator is
     * visible only for two or more banners; for zero or one it is INVISIBLE, so it keeps its
     * space. notifyDataSetChanged makes the pager ask getItemPosition about every live page.
     */
    private void loadBanner(List<SpecialBanner> banners) {
        if (banners == null) {
            bannerList = new ArrayList<>();
        } else {
            bannerList = banners;
        }
        if (banners != null && banners.size() > 1) {
            indicator.setVisibility(View.VISIBLE);
        } else {
            indicator.setVisibility(View.INVISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A null list leaves the grid and label untouched. An empty list clears the grid and hides the
     * label. Otherwise the grid is rebuilt with one product view per item, each wired to the
     * product controller. If no activity is attached, the grid is left cleared and the label keeps
     * its previous visibility.
     */
    private void loadSingleGrid(List<ProductV3> productList) {
        if (productList != null) {
            singleGrid.removeAllViews();
            if (productList.size() == 0) {
                singleLabel.setVisibility(View.GONE);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    singleLabel.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    for (ProductV3 p : productList) {
                        SpecialProductView child = (SpecialProductView) inflater.inflate(R.layout.special_product_view, singleGrid, false);
                        child.setProduct(p);
                        child.setOnProductButtonClicksListener(getProductController());
                        singleGrid.addView(child);
                    }
                }
            }
        }
    }

    /**
     * Follows the same null, empty and detached rules as loadSingleGrid, but for the package grid
     * and its label.
     */
    private void loadPackageGrid(List<ProductV3> productList) {
        if (productList != null) {
            packageGrid.removeAllViews();
            if (productList.size() == 0) {
                packageLabel.setVisibility(View.GONE);
            } else {
                Activity activity = getActivity();
                if (activity != null) {
                    packageLabel.setVisibility(View.VISIBLE);
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    for (ProductV3 p : productList) {
                        SpecialProductView child = (SpecialProductView) inflater.inflate(R.layout.special_product_view, packageGrid, false);
                        child.setProduct(p);
                        child.setOnProductButtonClicksListener(getProductController());
                        packageGrid.addView(child);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while data is null, so the views keep whatever they showed before.
     */
    private void updateViews() {
        if (data != null) {
            loadBanner(data.getBannders());
            loadSingleGrid(data.getSingles());
            loadPackageGrid(data.getPackageds());
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        // The grids are null until onCreateView has run, so each is checked separately.
        if (singleGrid != null) {
            singleGrid.updateProductDownloading(productId, position, size);
        }
        if (packageGrid != null) {
            packageGrid.updateProductDownloading(productId, position, size);
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        if (data == null || products == null) {
            // XXX 本页面未初始化时不接收命令
            return;
        }

        // Each incoming product is matched by id against every cached single and package. A match
        // copies the new status into the cached entry (for packages, also the downloaded-singles
        // count) and refreshes that grid cell. An id present in both lists updates both.
        for (ProductV3 p : products) {
            if (data.getSingles() != null) {
                for (ProductV3 product : data.getSingles()) {
                    if (p.getProductId().equals(product.getProductId())) {
                        product.setStatus(p.getStatus());
                        singleGrid.updateProduct(product);
                    }
                }
            }
            if (data.getPackageds() != null) {
                for (ProductV3 product : data.getPackageds()) {
                    if (p.getProductId().equals(product.getProductId())) {
                        product.setStatus(p.getStatus());
                        product.setDownloadedSinglesCount(p.getDownloadedSinglesCount());
                        packageGrid.updateProduct(product);
                    }
                }
            }
        }
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage) {
        // Progress is closed on both the request that failed and the current one before the
        // reference is dropped.
        modelApi.closeProgress();
        if (currModelApi != null) {
            currModelApi.closeProgress();
        }
        currModelApi = null;
    }

    @Override
    protected void onModelApiException(ModelApi modelApi, int errCode, String errMessage, List<PackedData.ExceptionPair> pairs) {
        modelApi.closeProgress();
        if (currModelApi != null) {
            currModelApi.closeProgress();
        }
        currModelApi = null;
    }

    /**
     * Handles the live fetch of all special data; a null result or a failure falls back to
     * toGetCachedData.
     */
    private class AllDataHandler implements ModelApi.PostResultListener<PackedSpecial>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String action,
                    PackedSpecial data) {
            modelApi.closeProgress();
            if (data != null) {
                // The outer field is qualified because the parameter of the same name shadows it.
                SpecialMainFragment.this.data = data;
                dataLoadTime = System.currentTimeMillis();
                updateViews();

                // The coming-soon dialog appears only after the data has been shown, and only when
                // an activity is attached.
                if (selectedStore != null && !selectedStore.isEnabled()) {
                    Activity context = getActivity();
                    if (context != null) {
                        AlertDialogUtils.showDialog(context, R.drawable.ic_popup_info, R.drawable.bg_dialog_solid, context.getString(R.string.store_coming_soon), null, null, null, null, context.getString(R.string.global_button_confirm), null, true);
                    }
                }
            } else {
                toGetCachedData();
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            modelApi.closeProgress();
            // A failed live fetch also falls back to the cached data for the same store.
            toGetCachedData();
            return false;
        }

        /**
         * Replaces currModelApi with a request to getSpecialData for the current store, handled by
         * CachedDataHandler. That handler has no further fallback, so a failed cache read leaves
         * the existing data in place.
         */
        private void toGetCachedData() {
            currModelApi = modelApiBuilder()
                .setPostResultListener(new CachedDataHandler())
                .setPostExceptionListener(new CachedDataHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup) getView()))
                .create();
            final String storeId = selectedStore.getId();
            currModelApi.start(new TaskRunner<PackedSpecial>() {
                @Override
                public void run(ModelApi api, TaskResultListener<PackedSpecial> resultAdapter) {
                    AppModelManager modelManager = AppModelManager.shared();
                    api.showProgress(modelManager.getSpecialData(storeId, resultAdapter));
                }
            });
        }
    }

    private class CachedDataHandler implements ModelApi.PostResultListener<PackedSpecial>, ModelApi.PostExceptionListener {
        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            modelApi.closeProgress();
            return false;
        }

        @Override
        public boolean postResult(ModelApi modelApi, String action, PackedSpecial data) {
            // A null cached result leaves data and the views unchanged. A non-null one also resets
            // dataLoadTime, so onResume treats cached data as fresh for the next 60000 ms.
            modelApi.closeProgress();
            if (data != null) {
                SpecialMainFragment.this.data = data;
                dataLoadTime = System.currentTimeMillis();
                updateViews();
            }
            return false;
        }
    }

    private class MusicStoreHandler implements ModelApi.PostResultListener<MusicStore>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String action, MusicStore result) {
            modelApi.closeProgress();
            // Assigned even when null. A null store stops the chain here, and the next onResume or
            // onInstrumentPrepared retries because selectedStore is still null.
            selectedStore = result;

            if (selectedStore != null) {
                loadSpecialData();
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            modelApi.closeProgress();
            return false;
        }
    }

    /**
     * Creates one full-size ImageView page per banner on demand and identifies each page by the
     * banner stored in its tag.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private View.OnClickListener imgClickedHandler = new BannerClickedHandler();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is loaded asynchronously by Universal Image Loader into a wrapper whose
            // override sets the bitmap straight on the view.
            ImageLoader.getInstance().displayImage(bannerList.get(position).getImageUrl(), new ImageViewAware(imageView) {
                @Override
                protected void setImageBitmapInto(Bitmap bitmap, View view) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(bitmap);
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
            container.addView(imageView, params);

            // The tag lets the click handler and getItemPosition map a page back to its banner.
            imageView.setTag(bannerList.get(position));
            imageView.setOnClickListener(imgClickedHandler);
            return imageView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return bannerList == null ? 0 : bannerList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        /**
         * Matches by identity against the current bannerList. After loadBanner swaps in a new
         * list, old pages match nothing and return POSITION_NONE, so the pager destroys them and
         * instantiates the new banners.
         */
        @Override
        public int getItemPosition(Object object) {
            View v = (View) object;
            Object obj = v.getTag();
            for (SpecialBanner banner : bannerList) {
                if (banner == obj) {
                    return bannerList.indexOf(banner);
                }
            }
            return POSITION_NONE;
        }
    }

    private class BannerClickedHandler implements View.OnClickListener {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // The banner was stored in the tag by instantiateItem.
            SpecialBanner data = (SpecialBanner)view.getTag();
            onBannerClicked(data);
        }
    }

    /**
     * Builds the intent from the banner with the application context. It starts nothing when no
     * activity is attached or when parseSpecialBanner returns null.
     */
    private void onBannerClicked(SpecialBanner data) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = GartetorUtils.parseSpecialBanner(activity.getApplicationContext(), data);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Only the two "more" buttons are routed; any other id is ignored.
        switch (view.getId()) {
            case R.id.single_more_button:
                goToStoreHotSingle();
                break;
            case R.id.package_more_button:
                goToStoreHotPackage();
                break;
        }
    }

    /**
     * Opens the second store tab with product type "1" for singles. It does nothing unless the
     * host is GartetorHomeActivity.
     */
    private void goToStoreHotSingle() {
            Bundle args = new Bundle();
            args.putString("extra_product_type", "1");
            String parentTag = getResources().getStringArray(R.array.home_tab_tags)[GartetorHomeActivity.INDEX_STORE];
            String childTag = getResources().getStringArray(R.array.store_tab_titles)[StoreMainFragmentV3.INDEX_HOT];
            if (getActivity() instanceof GartetorHomeActivity) {
                GartetorHomeActivity home = (GartetorHomeActivity) getActivity();
                home.sendEventToFragment(parentTag, childTag, args);
            }
    }

    /**
     * Same as goToStoreHotSingle except the product type is "2", for packages. The tab tags are
     * read from resource arrays by index before the host check, so both lookups run even when
     * nothing is sent.
     */
    private void goToStoreHotPackage() {
        Bundle args = new Bundle();
        args.putString("extra_product_type", "2");
        String parentTag = getResources().getStringArray(R.array.home_tab_tags)[GartetorHomeActivity.INDEX_STORE];
        String childTag = getResources().getStringArray(R.array.store_tab_titles)[StoreMainFragmentV3.INDEX_HOT];
        if (getActivity() instanceof GartetorHomeActivity) {
            GartetorHomeActivity home = (GartetorHomeActivity) getActivity();
            home.sendEventToFragment(parentTag, childTag, args);
        }
    }
}
