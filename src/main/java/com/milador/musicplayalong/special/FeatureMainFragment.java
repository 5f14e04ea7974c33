/*
 * Shows the feature home screen as a vertical RecyclerView of mixed rows: a banner carousel, an
 * optional gift-expiry notice, and one row per special section. On each resume it first asks the
 * shared model manager for locally held special data, then fetches the full set through an Rx
 * subscription, whether or not the local step succeeded. Both results go through onFeatureLoaded,
 * which rebuilds the one data list that the adapter, its click callbacks and findDataById all
 * read. Child list views report clicks as a row id plus an index, and that id is how the fragment
 * finds the row and the item within it.
 */
package com.milador.musicplayalong.special;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.AnalyticDataKeys;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.NewTrialActivity;
import com.milador.musicplayalong.common.appmodel.entity3.PackedSpecial;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialBanner;
import com.milador.musicplayalong.common.appmodel.entity3.SpecialSection;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.FeatureBannerListView;
import com.milador.musicplayalong.common.widget.FeatureNoticeView;
import com.milador.musicplayalong.common.widget.FeatureSectionList2View;
import com.milador.musicplayalong.common.widget.FeatureSectionListView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.product.ProductListActivity;
import com.milador.musicplayalong.web.moorwebview.MoorWebCenter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeatureMainFragment extends ProductFragment {
    private static final String TAG = FeatureMainFragment.class.getSimpleName();

    /**
     * Stable row ids: the banner and notice rows use these fixed values, and section rows use
     * ID_BASE_SECTION_LIST plus their index, so the click handlers treat any id of 1000 or more as
     * a section row.
     */
    private static final long ID_ITEM_BANNER = 1;
    private static final long ID_ITEM_NOTICE = 2;
    private static final long ID_BASE_SECTION_LIST = 1000;

    private RecyclerView listView;
    /**
     * Rows the adapter renders; onFeatureLoaded clears and refills this same list in place and
     * then notifies the adapter.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * Refreshed on every resume and read by the notice button's click handler when it builds the
     * chat URL.
     */
    private GartetorUser user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.feature_main_layout, container, false);

        listView = (RecyclerView) fragmentView.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        // Created once per view; the adapter reads the fragment's data list directly rather than
        // holding its own copy.
        listView.setAdapter(new ListAdapter());

        AppUtils.isDebuggable(getContext());

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the notice button's click handler uses the current user.
        user = UserUtils.getUser(getContext());

        MobclickAgent.onPageStart("Feature");
        SharedPrefManager sf = SharedPrefManager.shared();
        // Users upgrading from v2 get the main-page coach mark marked as already shown.
        if (sf.isUpgradingFromV2()) {
            sf.setCoachMarkShown("coach_page_main", true);
        }
        // A progress dialog appears only on the first load, while the list is still empty; later
        // resumes refresh quietly over the rows already shown.
        loadFeatureLocal(data.isEmpty());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Feature");
    }

    /**
     * Runs getSpecialData2 through a ModelApi whose result, error and token-failure callbacks all
     * go to one LoadFeatureLocalHandler; each callback ends the chain or starts the remote fetch.
     */
    private void loadFeatureLocal(final boolean showProgress) {
        ModelApi.ModelApiBuilder builder = modelApiBuilder();
        LoadFeatureLocalHandler handler = new LoadFeatureLocalHandler();
        builder.setPostResultListener(handler).setPostExceptionListener(handler).setOnUnavailableTokenListener(handler).create()
                .start(new TaskRunner<PackedSpecial>() {
                    @Override
                    public void run(ModelApi api, TaskResultListener<PackedSpecial> listener) {
                        if (showProgress) {
                            // With showProgress, the task that getSpecialData2 returns is handed
                            // to showProgress, so the dialog is tied to that task.
                            api.showProgress(AppModelManager.shared().getSpecialData2(listener));
                        } else {
                            AppModelManager.shared().getSpecialData2(listener);
                        }
                    }
                });
    }

    /**
     * Handles the local read: shows any cached result first, then continues to the remote fetch on
     * both success and error.
     */
    private class LoadFeatureLocalHandler implements ModelApi.PostResultListener<PackedSpecial>, ModelApi.PostExceptionListener, ModelApi.OnUnavailableTokenListener {

        @Override
        public boolean postResult(ModelApi api, String apiName, final PackedSpecial result) {
            // The dialog is closed before anything else, so it does not stay open when the result
            // is null.
            api.closeProgress();
            if (result != null) {
                // The rebuild is posted to the main handler because onFeatureLoaded changes
                // adapter data and views.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFeatureLoaded(result);
                    }
                });
            }

            // Runs even when result is null, so a missing cache still leads to the remote fetch.
            loadFeature();
            return true;
        }

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable error) {
            api.closeProgress();
            // A failed local read still moves on to the remote fetch.
            loadFeature();
            return false;
        }

        @Override
        public boolean onUnavailableListener(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            // An unavailable token stops the chain here: only a re-login dialog on the foreground
            // activity is shown, and no remote fetch is started.
            UserUtils.showReLoginDialog(GartetorApplication.getForgroundActivity());
            return false;
        }
    }

    private void loadFeature() {
        // subscribe comes from ProductFragment; the response subscriber passes each emitted
        // PackedSpecial to onFeatureLoaded, replacing the rows taken from the local read.
        subscribe(AppModelManager.shared().asyncFetchSpecialAll2(), new RxUtils.ResponseSubscriber<PackedSpecial>(getContext()) {
            @Override
            public void onResponseNext(PackedSpecial result) {
                onFeatureLoaded(result);
            }
        });
    }

    /**
     * One adapter row. Which payload field is set depends on viewType: bannerList for banners,
     * message for the notice, and section for the three section kinds.
     */
    private static class AdapterData {
        static final int VIEW_TYPE_BANNER = 1;
        static final int VIEW_TYPE_NOTICE = 2;
        /**
         * SECTION_1 is a section with a product list, SECTION_2 a section shown as one banner
         * image, and SECTION_3 a section with a text product list.
         */
        static final int VIEW_TYPE_SECTION_1 = 3;
        static final int VIEW_TYPE_SECTION_2 = 4;
        static final int VIEW_TYPE_SECTION_3 = 5;

        int viewType;
        long id;

        String message;
        List<SpecialBanner> bannerList;
        SpecialSection section;

        static AdapterData createBannerData(long id, List<SpecialBanner> bannerList) {
            AdapterData d = new AdapterData();
            d.viewType = VIEW_TYPE_BANNER;
            d.id = id;
            d.bannerList = bannerList;
            return d;
        }

        static AdapterData createSection1Data(long id, SpecialSection section) {
            AdapterData d = new AdapterData();
            d.viewType = VIEW_TYPE_SECTION_1;
            d.id = id;
            d.section = section;
            return d;
        }

        static AdapterData createSection2Data(long id, SpecialSection section) {
            AdapterData d = new AdapterData();
            d.viewType = VIEW_TYPE_SECTION_2;
            d.id = id;
            d.section = section;
            return d;
        }

        static AdapterData createSection3Data(long id, SpecialSection section) {
            AdapterData d = new AdapterData();
            d.viewType = VIEW_TYPE_SECTION_3;
            d.id = id;
            d.section = section;
            return d;
        }

        static AdapterData createNoticeData(long id, String message) {
            AdapterData d = new AdapterData();
            d.viewType = VIEW_TYPE_NOTICE;
            d.id = id;
            d.message = message;
            return d;
        }
    }

    /**
     * Builds the full row list from scratch and then swaps it into data in one step, so the
     * adapter never sees a half-built list.
     */
    @UiThread
    private void onFeatureLoaded(@NonNull PackedSpecial result) {
        data.clear();

        List<AdapterData> list = new ArrayList<>();
        // The banner row is always added first, even when the banner list is empty.
        list.add(AdapterData.createBannerData(ID_ITEM_BANNER, result.getBannders()));

        NewTrialActivity activity = result.getNewTrialActivity();
        if (activity != null) {
            int days = activity.getRelativeExpireDays(getContext());
            // The notice shows only for 1 to 30 days left, inclusive: 7 days shows it, while 0 or
            // 31 days do not.
            if (days > 0 && days <= 30) {
                list.add(AdapterData.createNoticeData(ID_ITEM_NOTICE, getString(R.string.special_gift_expire_notice, days)));
            }
        }

        // Each section takes the first kind it has, in the order product list, text product list,
        // section banner; a section with none of these gets no row.
        for (SpecialSection section : result.getSectionList()) {
            // The id comes from the section's place in the full list, so skipped sections leave
            // gaps: if only the first and third sections qualify, their ids are 1000 and 1002.
            long id = ID_BASE_SECTION_LIST + result.getSectionList().indexOf(section);
            if (section.getProductList() != null) {
                list.add(AdapterData.createSection1Data(id, section));
            } else if (section.getTextProductList() != null) {
                list.add(AdapterData.createSection3Data(id, section));
            } else if (section.getSectionBanner() != null) {
                list.add(AdapterData.createSection2Data(id, section));
            }
        }
        data.addAll(list);
        // A full refresh; the stable ids let RecyclerView match old and new rows by
        // AdapterData.id.
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Posts a non-null result to the main thread for a rebuild, like the local handler, but closes
     * no progress dialog and starts no further fetch.
     */
    private class LoadFeatureHandler implements ModelApi.PostResultListener<PackedSpecial>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi api, String apiName, final PackedSpecial result) {
            if (result != null) {
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFeatureLoaded(result);
                    }
                });
            }
            return true;
        }

        @Override
        public boolean postException(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable error) {
            return false;
        }
    }

    /**
     * Adapter over the fragment's data list. It also receives clicks from the banner and section
     * list views, which pass back their list id and the index of the tapped item.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
                implements FeatureBannerListView.OnClickListener,
            FeatureSectionListView.OnClickListener, FeatureSectionList2View.OnClickListener {

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                // Only section-banner rows use imageView; for every other view type it stays null.
                if (viewType == AdapterData.VIEW_TYPE_SECTION_2) {
                    imageView = (ImageView) itemView.findViewById(R.id.image_view);
                }
            }
        }

        public ListAdapter() {
            // Ids come from AdapterData.id, which holds the fixed banner and notice ids and 1000
            // plus index for sections.
            this.setHasStableIds(true);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;
            // Only section-banner rows are inflated from a layout; the other types are built as
            // custom views.
            LayoutInflater inflater = getLayoutInflater();
            switch (viewType) {
                case AdapterData.VIEW_TYPE_BANNER:
                    FeatureBannerListView bannerListView = new FeatureBannerListView(parent.getContext());
                    itemView = bannerListView;
                    bannerListView.setClickListener(this);
                    break;
                case AdapterData.VIEW_TYPE_NOTICE:
                    FeatureNoticeView view = new FeatureNoticeView(parent.getContext());
                    itemView = view;

                    TextView button = (TextView) view.findViewById(R.id.notice_button);
                    // Keeps the existing paint flags and adds underlining, so the button looks
                    // like a link.
                    button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            // This uses the user loaded in onResume. The nickname and user id are
                            // inserted into the URL, and the whole value is passed through
                            // GartetorUtils.toUtf8 before it goes to the web activity under
                            // "OpenUrl".
                            String value = "https://webchat.7moor.com/wapchat.html?"
                                    + "accessId=YOUR_ACCESS_ID&fromUrl=www.musicapp.example&urlTitle=Android&otherParams="
                                    + "{%22nickName%22:%22" + user.getNickName() + "%22}&clientId=" + user.getUserId();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.putExtra("OpenUrl", GartetorUtils.toUtf8(value));
                            intent.setClass(getContext(), MoorWebCenter.class);
                            startActivity(intent);
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_SECTION_1:
                    FeatureSectionListView sectionListView = new FeatureSectionListView(parent.getContext());
                    itemView = sectionListView;
                    sectionListView.setClickListener(this);
                    break;
                case AdapterData.VIEW_TYPE_SECTION_2:
                    itemView = inflater.inflate(R.layout.feature_section_image_view, parent, false);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            UMengAnalyticManager.getInstance()
                                    .setAnalyticEventID("Feature_bandzostore")
                                    .setAnalyticData(AnalyticDataKeys.Builder.create().getDataKeys())
                                    .trace();

                            // The listener is set once when the view is created but outlives
                            // rebinding, so the row is looked up from the view's current position
                            // at click time.
                            int position = listView.getLayoutManager().getPosition(v);
                            AdapterData adapterData = data.get(position);
                            // parseSpecialBanner can return null; in that case nothing is started.
                            Intent intent = GartetorUtils.parseSpecialBanner(getContext(), adapterData.section.getSectionBanner());
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                    });
                    break;
                case AdapterData.VIEW_TYPE_SECTION_3:
                    FeatureSectionList2View sectionList2View = new FeatureSectionList2View(parent.getContext());
                    itemView = sectionList2View;
                    sectionList2View.setClickListener(this);
                    break;
            }

            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(ListAdapter.MyViewHolder holder, int position) {
            // Binding reads the row by position; each case casts itemView to the type that
            // onCreateViewHolder built for that view type.
            AdapterData adapterData = data.get(position);
            switch (adapterData.viewType) {
                case AdapterData.VIEW_TYPE_BANNER:
                    FeatureBannerListView bannerListView = (FeatureBannerListView) holder.itemView;
                    bannerListView.setListId(adapterData.id);
                    // The banner list is reset only when its data changed, so rebinding with the
                    // same banners leaves the carousel as it is.
                    if (bannerListView.isDataListChanged(adapterData.bannerList)) {
                        bannerListView.setListData(adapterData.bannerList);
                    }
                    break;
                case AdapterData.VIEW_TYPE_NOTICE:
                    FeatureNoticeView view = (FeatureNoticeView) holder.itemView;
                    view.setNoticeMessage(adapterData.message);
                    break;
                case AdapterData.VIEW_TYPE_SECTION_1:
                    FeatureSectionListView sectionListView = (FeatureSectionListView) holder.itemView;
                    // The list id set here is what the view later passes back to onClick and
                    // onMoreClick.
                    sectionListView.setListId(adapterData.id);
                    sectionListView.setTitle(adapterData.section.getSectionName());
                    sectionListView.setListData(adapterData.section.getProductList(), adapterData.section.isMoreProduct());
                    break;
                case AdapterData.VIEW_TYPE_SECTION_2:
                    // The image goes into the ImageView that MyViewHolder looked up when the
                    // holder was created.
                    ImageLoaderManager.getInstance(getContext()).displayImage(adapterData.section.getSectionBanner().getImageUrl(), holder.imageView);
                    break;
                case AdapterData.VIEW_TYPE_SECTION_3:
                    FeatureSectionList2View sectionListView2 = (FeatureSectionList2View) holder.itemView;
                    sectionListView2.setListId(adapterData.id);
                    sectionListView2.setTitle(adapterData.section.getSectionName());
                    sectionListView2.setListData(adapterData.section.getTextProductList(), adapterData.section.isMoreProduct());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public int getItemViewType(int position) {
            return data.get(position).viewType;
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }

        /**
         * Finds the row by listId, then treats position as an index within that row's list. For
         * example, onClick(1001, 3) opens the fourth product of the section whose id is 1001, that
         * is, the section at index 1 of the section list.
         */
        @Override
        public void onClick(long listId, int position) {
            AdapterData adapterData = findDataById(listId);
            // A null row means no current row has that id, and the click is ignored.
            if (adapterData == null) {
                return;
            }
            // The notice row's id is neither 1 nor at least 1000, so it matches neither branch.
            if (adapterData.id == ID_ITEM_BANNER) {
                onBannerClicked(adapterData.bannerList.get(position));
            } else if (adapterData.id >= ID_BASE_SECTION_LIST) {
                // Product list is checked before text product list, in the same order
                // onFeatureLoaded used to choose the row type.
                if (adapterData.section.getProductList() != null) {
                    onProductClicked(adapterData.section.getProductList().get(position));
                } else if (adapterData.section.getTextProductList() != null) {
                    onProductClicked(adapterData.section.getTextProductList().get(position));
                }
            }
        }

        @Override
        public void onMoreClick(long listId) {
            AdapterData adapterData = findDataById(listId);
            if (adapterData == null) {
                return;
            }

            // Only section rows open a "more" list; the banner and notice ids are below 1000.
            if (adapterData.id >= ID_BASE_SECTION_LIST) {
                onMoreClicked(adapterData.section);
            }
        }
    }

    /**
     * Logs a banner event with the banner title, then opens the screen that parseSpecialBanner
     * builds for that banner.
     */
    private void onBannerClicked(SpecialBanner banner) {
        HashMap<String, String> dataKeys = AnalyticDataKeys.Builder.create()
                .setBannerName(banner.getTitle())
                .getDataKeys();
        UMengAnalyticManager.getInstance()
                .setAnalyticEventID("Feature_Banner")
                .setAnalyticData(dataKeys)
                .trace();

        Activity activity = getActivity();
        // The analytic event is logged even when the fragment has no activity; only the navigation
        // is skipped.
        if (activity == null) {
            return;
        }
        Intent intent = GartetorUtils.parseSpecialBanner(activity.getApplicationContext(), banner);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Logs a product event with the product id, then opens the product detail screen built by
     * ProductCardUtils.
     */
    private void onProductClicked(ProductV3 product) {
        // Log analytic
        HashMap<String, String> dataKeys = AnalyticDataKeys.Builder.create()
                .setProductID(product.getProductId())
                .getDataKeys();
        UMengAnalyticManager.getInstance()
                .setAnalyticEventID("Feature_ProductPage")
                .setAnalyticData(dataKeys)
                .trace();
        startActivity(ProductCardUtils.gotoProductDetail(getContext(), product.getProductId(), false));
    }

    private void onMoreClicked(SpecialSection section) {
        // A null section is ignored, and no list screen is opened.
        if (section == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), ProductListActivity.class);
        // ProductListActivity gets the section number and, as its title, the section name.
        intent.putExtra("section_id", section.getSectionNo());
        intent.putExtra("action_bar_title", section.getSectionName());
        startActivity(intent);
    }

    /**
     * Linear search over the current rows; it returns the first row with a matching id, or null
     * when the list has none, for example after a rebuild removed that row.
     */
    private AdapterData findDataById(long id) {
        for (AdapterData d : data) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }
}
