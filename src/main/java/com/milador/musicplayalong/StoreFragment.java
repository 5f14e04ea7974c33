/*
 * Shows one music store's home screen and sends the user's choices back to the hosting screen
 * through OnActionListener. newInstance stores the profile, store ID and listener. onCreate makes
 * the Handler and analytics tracker, and onActivityCreated finds the activity's title bar.
 * onCreateView inflates the layout, configures the lists and search box, and fills the footer
 * links. On the first onResume the store index is fetched through the profile. Each later resume
 * re-renders from the cached index. update() does all rendering in a posted runnable: banners,
 * product rows, category rows, the category grid and the store picker. The scroll position is
 * saved in onPause and restored after each render.
 */
package com.milador.musicplayalong;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.milador.musicplayalong.api.CodeList;
import com.milador.musicplayalong.api.GetCountryNameByIP;
import com.milador.musicplayalong.api.ResponseListener;
import com.milador.musicplayalong.api.StoreIndex;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.lib.utility.AppUtils;
import com.google.android.gms.analytics.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the lifecycle order: mTitleBar is assigned in onActivityCreated and then used by
 * onResume, update and updateTitle, so those must not run before the activity is created.
 */
public class StoreFragment extends Fragment {

    /**
     * Action codes passed to OnActionListener.onAction; in this class only
     * ACTION_ON_LOAD_PAGE_COMPLETED is sent, after a store index loads successfully.
     */
    public static final int ACTION_VIEW_MY_DOWNLOAD = 0;
    public static final int ACTION_ON_LOAD_PAGE_COMPLETED = 1;

    /**
     * Also sent as the analytics screen name on each resume.
     */
    private static final String TAG = "StoreFragment";

    /**
     * When null, onCreateView removes the fragment and onResume and onPause skip almost all of
     * their work.
     */
    private UserProfile mProfile;
    private OnActionListener mListener;
    /**
     * Created in onCreate, so it is bound to the thread that runs lifecycle callbacks; all
     * deferred UI work is posted here.
     */
    private Handler mHandler;
    private String mStoreID;
    /**
     * Null until the first successful load; onResume uses that to choose between fetching data and
     * re-rendering.
     */
    private StoreIndex mStoreIndex;
    /**
     * Saved in onPause and reapplied by the second runnable in update.
     */
    private int mScrollY;
    private TitleBarView mTitleBar;
    private Tracker mTracker;

    /**
     * Callbacks to the host for product clicks, searches (a map of search keys to values), store
     * changes, banner clicks and plain action codes.
     */
    public interface OnActionListener {

        void onProductClick(Product product);

        void onSearch(Map<String, String> searchParams);

        void onAPIError(int errorCode);

        void onChangeStore(String storeID);

        void onBannerClick(int bannerID, String url);

        void onAction(int action);

    }

    /**
     * The arguments are kept in fields, not in a Bundle; a StoreFragment built any other way has a
     * null profile and removes itself in onCreateView.
     */
    public static StoreFragment newInstance(UserProfile profile,
                                            String storeID,
                                            OnActionListener listener) {
        StoreFragment fragment = new StoreFragment();
        fragment.setUserProfile(profile);
        fragment.setListener(listener);
        fragment.setStoreID(storeID);

        return fragment;
    }

    private void setStoreID(String storeID) {
        mStoreID = storeID;
    }

    private void setUserProfile(UserProfile profile) {
        mProfile = profile;
    }

    private void setListener(OnActionListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() with no arguments uses the current thread's looper.
        mHandler = new Handler();

        // Assumes the application object is a MyApplication.
        MyApplication application = (MyApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // Without a profile the fragment removes itself and returns no view, so no store UI is
        // built.
        if (mProfile == null) {
            getActivity().getFragmentManager().beginTransaction().remove(this).commit();
            rootView = null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_store, container, false);

            // Each of the six horizontal rows gets its layout manager now; adapters are attached
            // later in update once data exists.
            setLayoutManagerForRecyclerView(rootView, R.id.special_package_list_view);
            setLayoutManagerForRecyclerView(rootView, R.id.recommend_list_view);
            setLayoutManagerForRecyclerView(rootView, R.id.new_release_list_view);
            setLayoutManagerForRecyclerView(rootView, R.id.hot_download_list_view);
            setLayoutManagerForRecyclerView(rootView, R.id.publishers_list_view);
            setLayoutManagerForRecyclerView(rootView, R.id.genre_list_view);

            // setupSearch ends with updateSearch, which hides the search bar while mStoreIndex is
            // still null.
            setupSearch(rootView);

            final View view = rootView;
            // The country lookup runs asynchronously; only result 0 updates the label, and the
            // isAdded check stops the callback from touching a fragment that was detached
            // meanwhile.
            final GetCountryNameByIP api = new GetCountryNameByIP(getActivity());
            api.request(new ResponseListener() {
                @Override
                public void onResult(int result) {
                    if (result == 0) {
                        if (!isAdded())
                            return;
                        TextView userCountry = (TextView) view.findViewById(R.id.store_user_country);
                        userCountry.setText(api.getCountryName());
                    }
                }
            });

            TextView termsView = (TextView) rootView.findViewById(R.id.store_terms_policy);

            // A URL string resource is formatted with a page address from AppUtils to make HTML;
            // Html.fromHtml turns it into spans, and LinkMovementMethod makes the links tappable.
            String terms_policy = getString(R.string.global_terms_n_privacy_policy_url,
                    AppUtils.loadUrlForSimpleWeb(container.getContext().getApplicationContext(),
                            R.string.pattern_policies,getString(R.string.global_terms_n_privacy_policy)
                    )
                );
            Spanned styledTermPolicy = Html.fromHtml(terms_policy);
            termsView.setText(styledTermPolicy);
            termsView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView mailUsView = (TextView) rootView.findViewById(R.id.store_contact_us);
            // Same pattern for the contact link, but the address comes straight from a string
            // resource.
            String mailUsUri = getString(R.string.global_contact_us_url,
                    getString(R.string.pattern_contact_us_uri
                    )
                );
            Spanned styledmailUsUri = Html.fromHtml(mailUsUri);
            mailUsView.setText(styledmailUsUri);
            mailUsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return rootView;
    }

    /**
     * Sets up one horizontal row: spacing comes from three dimens for the first, middle and last
     * items. setHasFixedSize is allowed because updateProductList and updateCategoryList set the
     * row height explicitly.
     */
    private void setLayoutManagerForRecyclerView(View rootView, int listViewID) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(listViewID);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.store_product_list_space_begin),
                getResources().getDimensionPixelSize(R.dimen.store_product_list_space_middle),
                getResources().getDimensionPixelSize(R.dimen.store_product_list_space_end));
        recyclerView.addItemDecoration(divider);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mProfile != null) {

            // Shows the title bar and sets the padding view to its collapsed height, so the
            // content starts below the bar.
            if (mTitleBar != null) {
                mTitleBar.show();
                getView().findViewById(R.id.title_bar_padding).getLayoutParams().height = mTitleBar.getCollapsedHeight();
            }

            // First resume (or after a failed load): fetch the index. Otherwise re-render from the
            // cached index, which also restores the scroll position.
            if (mStoreIndex == null) {
                loadStoreData();
                // set default storeName in the top bar view
                mTitleBar.setSpinnerTitle(null, null, "");
                MusicStoreItem[] storeList = CodeList.getMusicStore();
                if (storeList != null) {
                    for (MusicStoreItem store : storeList) {
                        if (store.getStoreID().equals(mStoreID)) {
                            try {
                                // Removes the last parenthesised part of the store name; "Main
                                // Store (EN)" becomes "Main Store" after trim. If there is no "("
                                // or no ")", replace gets a bad range and throws; the catch leaves
                                // the title blank.
                                StringBuilder b = new StringBuilder(store.getStoreName());
                                b.replace(store.getStoreName().lastIndexOf("("),
                                        store.getStoreName().lastIndexOf(")") + 1, "");
                                mTitleBar.setSpinnerTitle(null, null, b.toString().trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Stops at the first store whose ID matches.
                            break;
                        }
                    }
                }
            } else {
                update();
            }

            // Screen-view and resume hooks run only when a shared AnalyticManager exists.
            AnalyticManager amInstance = AnalyticManager.shared();
            if ( amInstance != null ) {
                amInstance.sendScreenNameWithGA( TAG );
                amInstance.onResume(this);
            }
        }
    }

    /**
     * Shows a progress dialog and asks the profile for the store index of mStoreID. On success it
     * caches the index, records its store ID in the profile and schedules a render. On error it
     * offers a retry.
     */
    private void loadStoreData() {
        final ProgressDialog progress = Utils.showProgressDialog(getActivity(), null, null);
        mProfile.getStoreIndex(getActivity(), mStoreID, true, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {
                // Dismissed before the isAdded check so the dialog never stays on screen for a
                // detached fragment.
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                mStoreIndex = (StoreIndex) data;
                // Stores the ID reported by the loaded index, not the requested mStoreID.
                mProfile.setStoreID(getActivity(), mStoreIndex.getStoreID());
                update();

                // The welcome dialog appears only when the profile reports a first visit, and it
                // is posted so it runs after this callback returns.
                if (mProfile.firstTimeStoreLoginGreeting(getActivity())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String format = getActivity().getString(R.string.welcome_dialog);
                            Utils.showInfoDialog(getActivity(),
                                    R.string.font_icon_smile,
                                    String.format(format, mStoreIndex.getStoreName()));
                        }
                    });
                }
                // update only posts its work, so the host may get this before the lists are
                // actually filled.
                mListener.onAction(ACTION_ON_LOAD_PAGE_COMPLETED);
            }

            @Override
            public void onError(int err) {
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                // Tapping the alert's button calls loadStoreData again, which opens a new progress
                // dialog. Cancelling does nothing and leaves mStoreIndex null, so the next
                // onResume tries again.
                Utils.showAlertDialog(getActivity(), err, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadStoreData();

                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        // Without a profile there is no view, so analytics and scroll saving are skipped.
        if (mProfile == null) {
            super.onPause();
            return;
        }

        AnalyticManager amInstance = AnalyticManager.shared();
        if ( amInstance != null ) {
            amInstance.onPause(this);
        }
        super.onPause();
        // Read after super.onPause; the view still exists at this point in the lifecycle.
        mScrollY = getView().findViewById(R.id.scroll_view).getScrollY();
    }

    private void update() {
        // All rendering is posted, and isAdded is checked inside because the fragment can detach
        // before the runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup rootView = (ViewGroup) getView();
                if (isAdded()) {
                    updateTitle();
                    updateBanner(rootView, mStoreIndex);

                    updateSearch(rootView);

                    // Each row hides its title, list and divider when its list is empty; the lists
                    // must be non-null.
                    updateProductList(rootView,
                            R.id.special_package_list_view,
                            mStoreIndex.getSpecialPackageList(),
                            R.id.special_package_title,
                            R.id.special_package_divider);
                    updateProductList(rootView, R.id.recommend_list_view,
                            mStoreIndex.getRecommendList(),
                            R.id.recommend_title, R.id.recommend_divider);
                    updateProductList(rootView, R.id.new_release_list_view,
                            mStoreIndex.getNewReleaseList(),
                            R.id.new_release_title, R.id.new_release_divider);
                    updateProductList(rootView, R.id.hot_download_list_view,
                            mStoreIndex.getHotDownloadList(),
                            R.id.hot_download_title, R.id.hot_download_divider);

                    // The strings "Publishers" and "Genre" become the search-map key when an item
                    // in that row is tapped.
                    updateCategoryList(rootView, R.id.publishers_list_view,
                            mStoreIndex.getPublisherList(), R.id.publishers_title, "Publishers",
                            R.id.publishers_divider);

                    updateCategoryList(rootView, R.id.genre_list_view,
                            mStoreIndex.getGenreList(), R.id.genre_title, "Genre", R.id.genre_divider);

                    updateCategory(rootView, mStoreIndex, R.id.category_divider);
                    updateComingSoon(rootView, mStoreIndex);
                    // A second post puts the scroll restore after the adapters set in this pass.
                    // The policy bar becomes visible only after the first render.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.scroll_view).scrollTo(0, mScrollY);
                            Log.i("StoreFragment", "update: scroll Y = " + mScrollY);
                            final View policyBar = rootView.findViewById(R.id.store_policy_bar);
                            if ( policyBar != null ) {
                                if ( policyBar.getVisibility() == View.GONE ) {
                                    policyBar.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only IME_ACTION_SEARCH is consumed; returning false for other actions leaves them to default
     * handling. An empty keyword shows a notice and starts no search.
     */
    private void setupSearch(View rootView) {
        EditText editText = (EditText) rootView.findViewById(R.id.keyword_input);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = true;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.getText().toString().isEmpty()) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.search_input_keyword_notice))
                                .setPositiveButton(android.R.string.yes, null)
                                .show();
                    } else {
                        // The keyboard is hidden before the host is told to search.
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // The search request is a single "Keyword" entry holding the typed text.
                        Map<String, String> map = new HashMap<String, String>();
                        String keyword = v.getText().toString();
                        map.put("Keyword", keyword);

                        AnalyticManager amInstance = AnalyticManager.shared();
                        if ( amInstance != null ) {
                            amInstance.sendEventWithGA("Stroe Search", "click", keyword);
                        }

                        mListener.onSearch(map);
                        // Saved after the search is sent, so updateSearch refills the box with it
                        // on the next render.
                        mProfile.setLastSearchKeyword(getActivity(), v.getText().toString());

                    }
                } else {
                    handled = false;
                }
                return handled;
            }

        });

        updateSearch(rootView);
    }

    /**
     * Before data exists the bar is INVISIBLE, which keeps its layout space. Afterwards it shows
     * the last saved keyword.
     */
    private void updateSearch(View rootView) {

        View searchBar = rootView.findViewById(R.id.keyword_search_area);
        if (mStoreIndex == null) {
            searchBar.setVisibility(View.INVISIBLE);
            return;
        } else {
            EditText keywordInput = (EditText) rootView.findViewById(R.id.keyword_input);
            keywordInput.setText(mProfile.getLastSearchKeyword());
            searchBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateProductList(ViewGroup rootView,
                                   final int listViewID,
                                   List<Product> list,
                                   int titleID,
                                   int dividerID) {

        View title = rootView.findViewById(titleID);
        View container = rootView.findViewById(listViewID);
        View divider = rootView.findViewById(dividerID);
        if (list.size() <= 0) {
            title.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(listViewID);
        // Row height comes from the display width times a ratio read with getDimension. For
        // example, a width of 300 px gives 300 * 19 / 10 = 570 px, in integer arithmetic.
        int childWidth = (int) (Utils.getDisplayWidth(getActivity())
                * getActivity().getResources().getDimension(R.dimen.store_product_list_ratio));

        int childHeight = childWidth * 19 / 10;

        recyclerView.getLayoutParams().height = childHeight;

        // Analytics label per section: "free", "new_release" or "hot_download". The
        // special-package row keeps a null label.
        String lab = null;
        if (titleID == R.id.recommend_title) {
            lab = "free";
        } else if (titleID == R.id.new_release_title) {
            lab = "new_release";
        } else if (titleID == R.id.hot_download_title) {
            lab = "hot_download";
        }

        final String label = lab;

        // Each tap finds the clicked item's ViewHolder through the RecyclerView. A single or
        // package type sends an analytics event; any other type sends none. The product then goes
        // to the host.
        StoreProductListAdapter adapter = new StoreProductListAdapter(list, getActivity(),
                OnSingleClickListener.wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        StoreProductListAdapter.ViewHolder vh =
                                (StoreProductListAdapter.ViewHolder) recyclerView.getChildViewHolder(v);
                        String cate = null;
                        if (TextUtils.equals(vh.mProduct.getProductType(), Product.TYPE_SINGLE)) {
                            cate = "Single Detail";

                        } else if (TextUtils.equals(vh.mProduct.getProductType(), Product.TYPE_PACKAGE)) {
                            cate = "Package Detail";

                        }

                        AnalyticManager amInstance = AnalyticManager.shared();
                        if ( amInstance != null ) {
                            if ( cate != null ) {
                                amInstance.sendEventWithGA(cate, "pagefrom", label);
                            }
                        }

                        if (mListener != null) {
                            mListener.onProductClick(vh.mProduct);
                        }
                    }
                }));
        recyclerView.setAdapter(adapter);
    }

    /**
     * With zero products the coming-soon block and divider are shown. With 1 to 5 products a
     * notice dialog is posted; with 3 products, for example, the dialog appears. With more than 5
     * nothing happens. Because update runs on every resume with cached data, a small store shows
     * the dialog again each time.
     */
    private void updateComingSoon(ViewGroup rootView, StoreIndex storeIndex) {

        if (storeIndex.getProductCount() <= 0) {
            View view = rootView.findViewById(R.id.coming_soon);
            view.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.coming_soon_divider).setVisibility(View.VISIBLE);
        } else if (storeIndex.getProductCount() <= 5) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyComingSoon();
                }
            });
        }
    }

    /**
     * Blank title and no-op handlers: both buttons only close the dialog.
     */
    private void notifyComingSoon() {
        new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(R.string.coming_soon)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // do nothing
                    }
                })
                .show();
    }

    private void updateCategory(ViewGroup rootView,
                                StoreIndex storeIndex,
                                int dividerID) {

        List<ShowStoreItem> list = storeIndex.getCategoryList();
        GridView container = (GridView) rootView.findViewById(R.id.category_grid_view);
        int columnSize = getActivity().getResources().getInteger(
                R.integer.store_category_column_size);

        // Rows are the item count divided by the column count, rounded up. For example, 7 items in
        // 3 columns make 3 rows. With 1080 px width and 12 px spacing, a cell is (1080 - 2 * 12) /
        // 3 = 352 px, so the grid height is 352 * 3 + 2 * 12 = 1080 px.
        int row = (int) Math.ceil((float) list.size() / columnSize);
        int gridSpace = getResources().getDimensionPixelSize(R.dimen.category_grid_space);
        int cellWidth = (Utils.getDisplayWidth(getActivity()) - (columnSize - 1) * gridSpace)
                / columnSize;

        // An empty list gives 0 rows and a negative height of -gridSpace, but the grid is then set
        // GONE below.
        container.getLayoutParams().height = cellWidth * row + (row - 1) * gridSpace;

        // The adapter receives the host listener, so taps on grid items go straight to the host.
        ShowStoreViewAdapter adapter = new ShowStoreViewAdapter(getActivity(), list, mStoreIndex, mListener);

        container.setAdapter(adapter);

        View title = rootView.findViewById(R.id.category_title);
        View divider = rootView.findViewById(dividerID);
        if (list.size() <= 0) {
            title.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private void updateCategoryList(ViewGroup rootView,
                                    final int listViewID,
                                    List<ShowStoreItem> list,
                                    int titleID,
                                    final String searchType,
                                    int dividerID) {
        View title = rootView.findViewById(titleID);
        View container = rootView.findViewById(listViewID);
        View divider = rootView.findViewById(dividerID);
        if (list.size() <= 0) {
            title.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(listViewID);
        int childWidth = (int) (Utils.getDisplayWidth(getActivity())
                * getActivity().getResources().getDimension(R.dimen.store_product_list_ratio));

        // Category cells are square: the row height equals the item width from the same ratio as
        // the product rows.
        int childHeight = childWidth;

        recyclerView.getLayoutParams().height = childHeight;

        ShowStoreItemListAdapter adapter = new ShowStoreItemListAdapter(list, getActivity(),
                OnSingleClickListener.wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowStoreItemListAdapter.ViewHolder vh =
                                (ShowStoreItemListAdapter.ViewHolder) recyclerView.getChildViewHolder(v);

                        // The search map sends the item's ID under searchType plus a "Solo" entry
                        // taken from the index's getInsMapping.
                        if (mListener != null) {
                            ShowStoreItem showStoreItem = vh.mShowStoreItem;
                            Map<String, String> map = new HashMap<String, String>();
                            String keyword = showStoreItem.getID();
                            map.put(searchType, keyword);
                            map.put("Solo", mStoreIndex.getInsMapping());

                            String act = null;
                            // Only "Genre" and "Publishers" map to an analytics action; any other
                            // searchType sends no event.
                            if (TextUtils.equals(searchType, "Genre")) {
                                act = "genre";
                            }

                            if (TextUtils.equals(searchType, "Publishers")) {
                                act = "publisher";
                            }

                            AnalyticManager amInstance = AnalyticManager.shared();
                            if ((act != null) && (amInstance != null)) {
                                amInstance.sendEventWithGA("Stroe Search", act, keyword);
                            }

                            mListener.onSearch(map);
                        }

                    }
                }));
        recyclerView.setAdapter(adapter);
    }

    private void updateBanner(ViewGroup rootView, StoreIndex storeIndex) {

        // The pager adapter is built with the pager and listener; this method does not keep the
        // instance.
        Banner[] bannerArray = storeIndex.getBanner();

        ViewPager bannerPager = (ViewPager) rootView.findViewById(R.id.banner);
        new BannerViewPagerAdapter(getActivity(),
                bannerPager, bannerArray, mListener);

        CirclePageIndicator indicator =
                (CirclePageIndicator) getView().findViewById(R.id.indicator);
        indicator.setViewPager(bannerPager);
        // The indicator dots have a 3 dp radius. Unselected dots are translucent grey (alpha 0x40)
        // and the selected dot is opaque grey.
        indicator.setRadius(Utils.convertDpToPixel(3, getActivity()));
        indicator.setPageColor(0x40808080);
        indicator.setFillColor(0xff808080);

        // A single banner, or none, needs no page indicator, so it is hidden, though it keeps its
        // space.
        if (bannerArray.length <= 1) {
            indicator.setVisibility(View.INVISIBLE);
        }
        View divider = rootView.findViewById(R.id.banner_top_divider);
        divider.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.banner_bottom_divider).setVisibility(View.VISIBLE);
    }

    /**
     * The store picker lists every store from CodeList. A tap closes the list, logs the store ID
     * and tells the host to change store 300 ms later. A view with no tag does nothing.
     */
    private void updateTitle() {
        MusicStoreListViewAdapter adapter = new MusicStoreListViewAdapter(getActivity(),
                mStoreIndex, CodeList.getMusicStore(),
                OnSingleClickListener.wrap(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTitleBar.closeExpandList();
                        Object tag = v.getTag();
                        if (tag != null) {
                            final MusicStoreItem item = (MusicStoreItem) tag;

                            AnalyticManager amInstance = AnalyticManager.shared();
                            if ((amInstance != null) && (item != null)) {
                                amInstance.sendEventWithGA("Store Index", "open", item.getStoreID());
                            }

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onChangeStore(item.getStoreID());
                                }
                            }, 300);
                        }
                    }
                }));
        mTitleBar.setSpinnerTitle(adapter, mStoreIndex.getSysSituPic(),
                mStoreIndex.getStoreName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up in the activity's layout, which is only available once the activity is
        // created.
        mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
    }

    /**
     * Expects the clicked view's tag to hold a Product, which is passed to the host if a listener
     * is set.
     */
    private View.OnClickListener mProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Product product = (Product) v.getTag();
            if (mListener != null) {
                mListener.onProductClick(product);
            }
        }
    };
}
