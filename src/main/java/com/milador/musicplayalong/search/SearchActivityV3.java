/*
 * Shows a keyword search over products and arranges its results in three sections: my products,
 * singles and packages. onCreate takes an optional keyword from the launching URI, either from the
 * query parameter k or from the last path segment after "search", and searches at once; otherwise
 * it loads popular and history keywords. Every text change, focus gain and arrival of server data
 * funnels into updateViews, which shows at most one of four areas based on the focus, the field
 * text and the stored keywords and searchResult. Tapping a keyword row searches it, and the more
 * buttons or a URI type open MoreSearchActivity with a section index of 0, 1 or 2.
 */
package com.milador.musicplayalong.search;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.AnalyticDataKeys;
import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.analytic.UMengAnalyticManager;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.DisplayKeywords;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.SearchResultV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.widget.CoverView;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives callbacks for its own search field (editor action, focus and text watching), for clicks
 * on keyword rows and the three more buttons, and for the action bar. The product hooks inherited
 * from ProductActivity are left empty, so product and download updates do not change this screen.
 */
public class SearchActivityV3 extends ProductActivity implements View.OnClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher, GartetorActionBar.OnActionBarItemClickListener {
    private static final String TAG = "SearchActivityV3";
    private static final String URI_TYPE_PACKAGED = "package";
    private static final String URI_TYPE_SINGLE = "product";
    /**
     * Banner type from the launching URI's banner_type parameter; read by
     * SearchResultHandler.postResult and set to null after the first search result.
     */
    private String bannerType;
    private TextView emptyBackground;
    private View historyArea;
    private LinearLayout historyList;
    /**
     * Keyword from the launching URI; null or empty when the URI carries none, in which case
     * onCreate loads system keywords instead of searching.
     */
    private String keywordFromScheme;
    /**
     * Popular and history keywords from the last system keyword load; stays null until that load
     * posts, and while null updateKeyword draws nothing.
     */
    private DisplayKeywords keywords;
    private View myProductArea;
    private ViewGroup myProductList;
    private TextView myProductTotal;
    private View packageArea;
    private ViewGroup packageList;
    private TextView packageTotal;
    private LinearLayout popularList;
    private EditText searchEdit;
    /**
     * Latest server result; null means no search has finished, which makes updateViews show the
     * system keyword area instead of results.
     */
    private SearchResultV3 searchResult;
    private View searchResultView;
    private LinearLayout searchSuggestionList;
    private View searchSuggestionView;
    private View singleArea;
    private ViewGroup singleList;
    private TextView singleTotal;
    private View systemKeywordView;
    /**
     * Segment right after "search" in the URI path, such as package or product; only consulted
     * when bannerType is empty.
     */
    private String uriSearchType;

    public SearchActivityV3() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The action bar is built first because the search field lives in its center area, not in
        // the content layout.
        GartetorActionBar bandzoactionbar = ActionBarHelper.getGartetorSearchActionBar(this, activityHelper, this);
        setContentView(R.layout.search_layout_v3);
        searchEdit = (EditText) bandzoactionbar.getCenterAreaView(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setOnFocusChangeListener(this);
        // With these listeners attached, every later setText on the field, including the one below
        // for a URI keyword, runs afterTextChanged and so updateViews.
        searchEdit.addTextChangedListener(this);
        systemKeywordView = findViewById(R.id.system_keyword_view);
        historyArea = findViewById(R.id.history_area);
        popularList = (LinearLayout) findViewById(R.id.popular_list);
        historyList = (LinearLayout) findViewById(R.id.history_list);
        searchSuggestionView = findViewById(R.id.search_suggestion_view);
        searchSuggestionList = (LinearLayout) findViewById(R.id.search_suggestion_list);
        searchResultView = findViewById(R.id.search_result_view);
        myProductArea = findViewById(R.id.my_product_area);
        myProductTotal = (TextView) findViewById(R.id.my_product_total);
        myProductList = (ViewGroup) findViewById(R.id.my_product_list);
        singleArea = findViewById(R.id.single_area);
        singleTotal = (TextView) findViewById(R.id.single_total);
        singleList = (ViewGroup) findViewById(R.id.single_list);
        packageArea = findViewById(R.id.package_area);
        packageTotal = (TextView) findViewById(R.id.package_total);
        packageList = (ViewGroup) findViewById(R.id.package_list);
        findViewById(R.id.my_product_more_button).setOnClickListener(this);
        findViewById(R.id.single_more_button).setOnClickListener(this);
        findViewById(R.id.package_more_button).setOnClickListener(this);
        emptyBackground = (TextView) findViewById(R.id.empty_background_image);
        // Activities started without a data URI skip parsing and fall through to loading system
        // keywords.
        if (getIntent().getData() != null) {
            Uri uri = getIntent().getData();
            List list = uri.getPathSegments();
            bannerType = uri.getQueryParameter("banner_type");
            // A non-empty k parameter wins and the path is not parsed, so uriSearchType stays null
            // and only bannerType can pick a more-results section.
            keywordFromScheme = uri.getQueryParameter("k");
            if (TextUtils.isEmpty(keywordFromScheme)) {
                // Path form: .../search/<type>/.../<keyword>
                int i = 0;
                int j = -1;
                Iterator iterator = list.iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    String s = (String) iterator.next();
                    if (TextUtils.equals("search", s)) {
                        j = i;
                        break;
                    }
                    i++;
                } while (true);
                // Example: segments app, search, package, piano give j = 1, then i = 2 and j = 4 -
                // 2 = 2 segments after "search", so the type is package and the keyword is piano.
                // With only search, product the count is 1, so the type is stored but no keyword,
                // and onCreate loads system keywords instead of searching. Segments between the
                // type and the last one are ignored.
                if (j >= 0) {
                    int k = list.size();
                    i = j + 1;
                    j = k - i;
                    if (j > 0) {
                        uriSearchType = (String) list.get(i);
                    }
                    if (j > 1) {
                        keywordFromScheme = (String) list.get(list.size() - 1);
                    }
                }
            }
        }
        // doSearch only starts an asynchronous request, so the setText that follows still runs
        // updateViews with searchResult null. System keywords are not loaded in this branch, so
        // keywords stays null.
        if (!TextUtils.isEmpty(keywordFromScheme) && searchEdit != null) {
            doSearch(keywordFromScheme);
            searchEdit.setText(keywordFromScheme);
            return;
        } else {
            loadSystemKeywords();
            return;
        }
    }

    /**
     * Only one area is visible at a time, in priority order: suggestions (focused field with
     * text), system keywords (no result yet), results (any section non-empty), otherwise the empty
     * background.
     */
    private void updateViews() {
        systemKeywordView.setVisibility(View.GONE);
        searchSuggestionView.setVisibility(View.GONE);
        searchResultView.setVisibility(View.GONE);
        emptyBackground.setVisibility(View.GONE);
        boolean myProductsEmpty;
        boolean packagesEmpty;
        boolean myProductsAndPackagesEmpty;
        // Focusing a field that still holds the last keyword therefore hides the results behind
        // suggestions until updateViews runs again with the field unfocused or empty.
        if (searchEdit.hasFocus() && !TextUtils.isEmpty(searchEdit.getText())) {
            searchSuggestionView.setVisibility(View.VISIBLE);
            updateSearchSuggestion();
            return;
        }
        if (searchResult == null) {
            systemKeywordView.setVisibility(View.VISIBLE);
            updateKeyword();
            return;
        }
        if (searchResult.getMyProducts() == null || searchResult.getMyProducts().isEmpty()) {
            myProductsEmpty = true;
        } else {
            myProductsEmpty = false;
        }
        if (searchResult.getPackageds() == null || searchResult.getPackageds().isEmpty()) {
            packagesEmpty = true;
        } else {
            packagesEmpty = false;
        }
        boolean singlesEmpty;
        if (searchResult.getSingles() == null || searchResult.getSingles().isEmpty()) {
            singlesEmpty = true;
        } else {
            singlesEmpty = false;
        }
        // myProductsAndPackagesEmpty is true only when both my products and packages are empty.
        // The empty background needs singles empty as well. A null list counts as empty.
        if (!myProductsEmpty || !packagesEmpty) {
            myProductsAndPackagesEmpty = false;
        } else {
            myProductsAndPackagesEmpty = true;
        }
        // Example: my products empty, packages null and two singles give
        // myProductsAndPackagesEmpty true but singlesEmpty false, so results are shown with only
        // the singles section visible.
        if (!myProductsAndPackagesEmpty || !singlesEmpty) {
            searchResultView.setVisibility(View.VISIBLE);
            updateSearchResult();
            return;
        } else {
            emptyBackground.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * No progress indicator is requested here, unlike doSearch; the result reaches
     * onLoadedSystemKeywords through DisplayKeywordsHandler.
     */
    private void loadSystemKeywords() {
        ModelApi.ModelApiBuilder modelapibuilder = modelApiBuilder();
        modelapibuilder.setPostResultListener(new DisplayKeywordsHandler());
        modelapibuilder.create().start(new TaskRunner<DisplayKeywords>() {
            public void run(ModelApi api, TaskResultListener<DisplayKeywords> result) {
                AppModelManager.shared().getDisplayKeywords(result);
            }
        });
    }

    /**
     * A null keywords object is stored as is, and updateKeyword then returns without drawing rows.
     */
    private void onLoadedSystemKeywords(DisplayKeywords keywords) {
        this.keywords = keywords;
        updateViews();
    }

    /**
     * Each section is rebuilt on its own; updateSearchResultList hides any whose list is null or
     * empty. The more buttons are looked up again by id because only the areas, lists and totals
     * are held in fields.
     */
    private void updateSearchResult() {
        if (searchResult == null) {
            return;
        } else {
            updateSearchResultList(myProductArea, myProductList, myProductTotal, findViewById(R.id.my_product_more_button), searchResult.getMyProducts(), searchResult.getMyProductsCount());
            updateSearchResultList(singleArea, singleList, singleTotal, findViewById(R.id.single_more_button), searchResult.getSingles(), searchResult.getSinglesCount());
            updateSearchResultList(packageArea, packageList, packageTotal, findViewById(R.id.package_more_button), searchResult.getPackageds(), searchResult.getPackagedsCount());
            return;
        }
    }

    /**
     * Rebuilds one result section. view is the section container, and total is the count
     * reported by the server. The list shown may be shorter than that total.
     */
    private void updateSearchResultList(View view, ViewGroup viewgroup, TextView textview, View moreButton, List list, int total) {
        // Old rows are cleared first so repeated updates never stack rows from an earlier result.
        viewgroup.removeAllViews();
        if (list == null || list.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        int j;
        // Example: total 5 shows the more button and total 4 hides it, whatever the length of the
        // list actually shown.
        if (total > 4) {
            j = View.VISIBLE;
        } else {
            j = View.GONE;
        }
        moreButton.setVisibility(j);
        textview.setText(getString(R.string.search_result_total, new Object[]{
            Integer.valueOf(total)
        }));
        LayoutInflater layoutinflater = LayoutInflater.from(viewgroup.getContext());
        // The view parameter is reused as the row variable: the body inflates and binds a row, and
        // the update clause then adds that row, so each product is appended in list order after
        // binding. The section container's visibility was already set before the reassignment.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); viewgroup.addView(view)) {
            ProductV3 productv3 = (ProductV3) iterator.next();
            view = layoutinflater.inflate(R.layout.search_result_product_view, viewgroup, false);
            bindProductView(view, productv3);
        }

    }

    /**
     * Fills one result row: title, price label, colored tag chips, cover image and a tap target
     * that opens the detail screen for that product.
     */
    private void bindProductView(View view, final ProductV3 clickedProduct) {
        ((TextView) view.findViewById(R.id.title_view)).setText(clickedProduct.getTitle());
        ((TextView) view.findViewById(R.id.price_view)).setText(clickedProduct.getPriceLabel());
        // A null or empty tag list leaves the row's tag container as inflated. Each CategoryTag's
        // background, border and text colors must be strings Color.parseColor accepts, such as
        // #RRGGBB.
        List list = clickedProduct.getCategoryTagList();
        if (list != null && !list.isEmpty()) {
            LayoutInflater layoutinflater = LayoutInflater.from(view.getContext());
            ViewGroup viewgroup = (ViewGroup) view.findViewById(R.id.tag_list);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                CategoryTag categorytag = (CategoryTag) iterator.next();
                TextView textview = (TextView) layoutinflater.inflate(R.layout.product_tag_view, viewgroup, false);
                textview.setText(categorytag.getName());
                // Each chip gets its own drawable with a 5 dp corner radius and a 1 dp border,
                // converted to pixels for this screen.
                GradientDrawable gradientdrawable = new GradientDrawable();
                gradientdrawable.setColor(Color.parseColor(categorytag.getBgColor()));
                gradientdrawable.setCornerRadius(GartetorUtils.dp2px(5F, this));
                gradientdrawable.setStroke(GartetorUtils.dp2px(1.0F, this), Color.parseColor(categorytag.getBorderColor()));
                textview.setBackground(gradientdrawable);
                textview.setTextColor(Color.parseColor(categorytag.getHexColor()));
                viewgroup.addView(textview);
            }
        }
        ImageView imageview = (ImageView) view.findViewById(R.id.cover_view);
        // Singles display the cover with the loader's default options; every other product takes
        // the branch below.
        if (clickedProduct.isSingle()) {
            ImageLoaderManager.getInstance(this).displayImage(clickedProduct.getCover(), imageview);
        } else {
            // Package covers get a drop shadow before display
            DisplayImageOptions displayimageoptions = (new DisplayImageOptions.Builder()).preProcessor(new BitmapProcessor() {
                // The source bitmap is recycled here unless addShadow returned it as is.
                public Bitmap process(Bitmap bitmap) {
                    Bitmap shadowBitmap = CoverView.addShadow(bitmap);
                    if (shadowBitmap != bitmap)
                        bitmap.recycle();
                    return shadowBitmap;
                }
            }).build();
            ImageLoaderManager.getInstance(this).displayImage(clickedProduct.getCover(), imageview, displayimageoptions);
        }
        // The listener captures clickedProduct, which is final for that reason, so each row opens
        // its own product.
        view.findViewById(R.id.touch_view).setOnClickListener(new View.OnClickListener() {
            @Instrumented
            public void onClick(View view) {
                // VdsAgent.onClick reports the tap to the growingio agent before the app handles
                // it; every click handler here does this first.
                VdsAgent.onClick(this, view);
                Intent intent = ProductCardUtils.gotoProductDetail(SearchActivityV3.this, clickedProduct.getProductId(), false);
                startActivity(intent);
            }

        });
    }

    /**
     * Draws popular and history keyword rows; each row is a TextView wired to this activity's
     * onClick, which searches its text.
     */
    private void updateKeyword() {
        if (keywords == null) {
            return;
        }
        boolean hasHistory;
        int i;
        // For popular keywords only the list itself is hidden when empty, while for history the
        // surrounding historyArea is hidden.
        if (keywords.getPoplar() != null && keywords.getPoplar().length > 0) {
            i = View.VISIBLE;
        } else {
            i = View.GONE;
        }
        popularList.setVisibility(i);
        if (keywords.getHistory() != null && keywords.getHistory().length > 0) {
            hasHistory = true;
        } else {
            hasHistory = false;
        }
        if (hasHistory) {
            i = View.VISIBLE;
        } else {
            i = View.GONE;
        }
        historyArea.setVisibility(i);
        // Both lists are emptied before refilling so repeated updateViews calls do not duplicate
        // rows.
        popularList.removeAllViews();
        historyList.removeAllViews();
        if (keywords == null) {
            return;
        }
        LayoutInflater layoutinflater = LayoutInflater.from(this);
        String astring[] = keywords.getPoplar();
        if (astring != null) {
            int k = astring.length;
            for (i = 0; i < k; i++) {
                String s = astring[i];
                TextView textview = (TextView) layoutinflater.inflate(R.layout.search_system_keyword_item, popularList, false);
                textview.setText(s);
                textview.setOnClickListener(this);
                popularList.addView(textview);
            }
        }

        astring = keywords.getHistory();
        if (astring != null) {
            int j = astring.length;
            for (i = 0; i < j; i++) {
                String s1 = astring[i];
                TextView textview1 = (TextView) layoutinflater.inflate(R.layout.search_system_keyword_item, historyList, false);
                textview1.setText(s1);
                textview1.setOnClickListener(this);
                historyList.addView(textview1);
            }

        }
    }

    /**
     * CoverView.stopMP3 is called after the default back handling; onHomeItemClicked does the same
     * before finish.
     */
    public void onBackPressed() {
        super.onBackPressed();
        CoverView.stopMP3(null);
        return;
    }

    /**
     * The action bar's two buttons and center item need no handling on this screen.
     */
    public void onButton1Clicked(View view) {
    }

    public void onButton2Clicked(View view) {
    }

    public void onCenterItemClicked(View view) {
    }

    public void onHomeItemClicked(View view) {
        CoverView.stopMP3(null);
        finish();
    }

    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Section indexes passed on are 0 for my products, 1 for singles and 2 for packages, and
        // the keyword is whatever the field holds now, which may differ from the last searched
        // keyword if the user edited it.
        switch (view.getId()) {
            case R.id.my_product_more_button: {
                moreResult(searchEdit.getText().toString(), 0);
            }
            break;
            case R.id.single_more_button: {
                moreResult(searchEdit.getText().toString(), 1);
            }
            break;
            case R.id.package_more_button: {
                moreResult(searchEdit.getText().toString(), 2);
            }
            break;
            default: {
                // Any other TextView with this listener is a keyword row from the popular, history
                // or suggestion lists. The keyboard is hidden and focus cleared before setText, so
                // the afterTextChanged call sees an unfocused field and skips the suggestion area.
                if (view instanceof TextView) {
                    InputMethodManager inputmethodmanager = (InputMethodManager) getSystemService("input_method");
                    inputmethodmanager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    searchEdit.clearFocus();
                    TextView textView = (TextView) view;
                    this.searchEdit.setText(textView.getText());
                    doSearch(textView.getText().toString());
                    // Only suggestion rows save their keyword to history; popular and history rows
                    // are searched without saving.
                    if (view.getParent() == searchSuggestionList) {
                        AppModelHelper.appModelHelper(getApplicationContext()).saveSearchedKeyword(textView.getText().toString());
                    }
                }
            }
            break;
        }

    }

    public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent) {
        // Only Done and Next are handled. Other actions return false so the default handling
        // runs.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            // An empty field on Done or Next drops the last result, so updateViews falls back to
            // the system keyword area.
            if (TextUtils.isEmpty(textview.getText())) {
                searchResult = null;
                updateViews();
            } else {
                // Lowercasing only serves the prefix test; the search and the saved keyword use
                // the text as typed, while setPlayerDisplayMode gets the lowercased text.
                String s = textview.getText().toString().toLowerCase();
                // Typing a text starting with "SetPlayerDisplayMode" switches the player display mode instead of searching
                if (!TextUtils.isEmpty(s) && s.startsWith("SetPlayerDisplayMode".toLowerCase())) {
                    SharedPrefManager.shared().setPlayerDisplayMode(s);
                } else {
                    doSearch(textview.getText().toString());
                }
                // The keyword is saved in both branches, including display-mode commands.
                AppModelHelper.appModelHelper(getApplicationContext()).saveSearchedKeyword(textview.getText().toString());
            }
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            searchEdit.clearFocus();
            return true;
        }
        return false;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus triggers a refresh, so suggestions for existing text appear as soon
        // as the field is tapped.
        if (view == searchEdit && hasFocus) {
            updateViews();
        }
    }

    /**
     * Both overloads only close the progress shown by doSearch; no result is stored, so the screen
     * keeps its previous area.
     */
    protected void onModelApiException(ModelApi api, int serverStatusCode, String reason) {
        api.closeProgress();
    }

    protected void onModelApiException(ModelApi api, int serverStatusCode, String reason, List<PackedData.ExceptionPair> exceptions) {
        api.closeProgress();
    }

    /**
     * This screen does not react to product or download updates from ProductActivity.
     */
    protected void onProductChanged(List<ProductV3> list) {
    }

    protected void onProductDownloadingProgressChanged(String productId, long downloadingPosition, long downloadingSize) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every edit, typed or from setText, so the visible area follows the text as it
     * changes.
     */
    public void afterTextChanged(Editable editable) {
        updateViews();
    }

    /**
     * Lists stored suggestions for the current text. The first case-insensitive match of the
     * trimmed input is shown bold and opaque black. For input " Pia" and suggestion "My Piano",
     * the span covers 3 to 6.
     */
    private void updateSearchSuggestion() {
        // updateViews only calls this for non-empty text; the guard also covers any direct call.
        if (TextUtils.isEmpty(searchEdit.getText())) {
            return;
        }
        LayoutInflater layoutinflater = LayoutInflater.from(this);
        searchSuggestionList.removeAllViews();
        Cursor cursor = AppModelHelper.appModelHelper(getApplicationContext()).listSearchSuggestions(searchEdit.getText().toString());
        // The loop condition stops after the last row, so each cursor row yields one TextView in
        // cursor order. The match range is recomputed from the trimmed, lowercased field text for
        // each row.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String suggestion = cursor.getString(cursor.getColumnIndex("srch_suggestion"));
                SpannableString spannablestring = new SpannableString(suggestion);
                int i = suggestion.toLowerCase().indexOf(searchEdit.getText().toString().toLowerCase().trim());
                if (i != -1) {
                    spannablestring.setSpan(new StyleSpan(Typeface.BOLD), i, i + searchEdit.getText().toString().toLowerCase().trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannablestring.setSpan(new ForegroundColorSpan(Color.BLACK), i, i + searchEdit.getText().toString().toLowerCase().trim().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                TextView textview = (TextView) layoutinflater.inflate(R.layout.search_system_keyword_item, searchSuggestionList, false);
                textview.setText(spannablestring);
                textview.setOnClickListener(this);
                searchSuggestionList.addView(textview);
            } while (!cursor.isLast() && cursor.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
        SQLiteDatabase database = GartetorDBHelper.getDatabaseHelper(getApplicationContext()).getWritableDatabase();
        if (database != null && database.isOpen()) {
            database.endTransaction();
        }
        // With no matching suggestions the area is hidden again, and since updateViews hid the
        // other areas first, the content area stays blank while typing.
        if (searchSuggestionList.getChildCount() == 0) {
            searchSuggestionView.setVisibility(View.GONE);
        }
    }

    private void doSearch(final String keyword) {
        // The analytics event is sent before the empty check, so even an empty keyword is counted
        // as a search button event.
        HashMap<String, String> map = AnalyticDataKeys.Builder.create().setKeyword(keyword).getDataKeys();
        UMengAnalyticManager.getInstance().setAnalyticEventID("Feature_SearchButton_Search").setAnalyticData(map).trace();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        SearchResultHandler searchresulthandler = new SearchResultHandler(keyword);
        ModelApi.ModelApiBuilder modelapibuilder = modelApiBuilder();
        // One handler per search holds its keyword, receives the result and handles the retry
        // callback.
        modelapibuilder.setPostResultListener(searchresulthandler).setOnRetryListener(searchresulthandler);
        modelapibuilder.create().start(new TaskRunner<SearchResultV3>() {
            public void run(ModelApi api, TaskResultListener<SearchResultV3> result) {
                MusicPlayAlongTask task = AppModelManager.shared().searchByKeyword(keyword, result);
                // The progress shown here is closed by SearchResultHandler.postResult, onApiRetry
                // or onModelApiException.
                api.showProgress(task);
                GartetorTracker gartetorTracker = AnalyticManager.shared().getGartetorTracker();
                if (gartetorTracker != null) {
                    Trace trace = gartetorTracker.trace().type("serach").action("keyword").value(keyword);
                    AnalyticManager.shared().sendGartetorTrace(trace);
                }
            }

        });
    }

    /**
     * A null result clears searchResult, so updateViews shows the system keyword area rather than
     * the empty background.
     */
    private void onSearched(SearchResultV3 result) {
        searchResult = result;
        updateViews();
    }

    /**
     * The VIEW action is set, but setClass makes the intent explicit, so it always starts
     * MoreSearchActivity.
     */
    private void moreResult(String keyword, int section) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.putExtra("keyword", keyword);
        intent.putExtra("section", section);
        intent.setClass(getApplicationContext(), MoreSearchActivity.class);
        startActivity(intent);
    }

    private class DisplayKeywordsHandler implements ModelApi.PostResultListener<DisplayKeywords> {
        DisplayKeywordsHandler() {
        }

        /**
         * No progress is closed here, as loadSystemKeywords does not call showProgress.
         */
        public boolean postResult(ModelApi api, String action, DisplayKeywords result) {
            onLoadedSystemKeywords(result);
            return true;
        }
    }

    private class SearchResultHandler implements ModelApi.PostResultListener<SearchResultV3>, ModelApi.OnRetryListener {
        /**
         * Keyword of the search this handler belongs to, reported in the growingio event in
         * postResult.
         */
        private String keyword;

        SearchResultHandler(String keyword) {
            super();
            this.keyword = keyword;
        }

        /**
         * On a retry callback the progress is closed and a no-network toast is shown.
         */
        public boolean onApiRetry(ModelApi api, MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            api.closeProgress();
            GartetorUtils.showNoNetworkToast(SearchActivityV3.this);
            return true;
        }

        public boolean postResult(ModelApi api, String action, SearchResultV3 result) {
            // The result is stored and drawn before the progress closes and before any
            // more-results screen opens over it.
            onSearched(result);
            api.closeProgress();
            // Example: a result with all three counts zero on a device with no network shows the
            // toast; the same empty result with network shows only the empty background.
            if ((result == null || result.getMyProductsCount() == 0 && result.getSinglesCount() == 0 && result.getPackagedsCount() == 0) && !AppUtils.isNetworkAvailable(getApplicationContext())) {
                GartetorUtils.showNoNetworkToast(SearchActivityV3.this);
            }
            // bannerType wins over the path type. "4" or "package" opens the package section (2);
            // "5" or "product" opens singles (1). Both fields are cleared after the first result,
            // so only the search launched from the URI opens the more-results screen.
            if (!TextUtils.isEmpty(bannerType)) {
                if (TextUtils.equals(bannerType, "4")) {
                    moreResult(keywordFromScheme, 2);
                } else if (TextUtils.equals(bannerType, "5")) {
                    moreResult(keywordFromScheme, 1);
                }
            } else if (!TextUtils.isEmpty(uriSearchType)) {
                if (TextUtils.equals(uriSearchType, "package")) {
                    moreResult(keywordFromScheme, 2);
                } else if (TextUtils.equals(uriSearchType, "product")) {
                    moreResult(keywordFromScheme, 1);
                }
            }
            bannerType = null;
            uriSearchType = null;
            AnalyticManager analyticmanager = AnalyticManager.shared();
            if (analyticmanager != null) {
                // Results count as found when any of the media, my products, packages or singles
                // counts is non-zero; the media count plays no part in the toast check above.
                String resultsFound = "1";
                if (result == null || result.getMediaCount() == 0 && result.getMyProductsCount() == 0 && result.getPackagedsCount() == 0 && result.getSinglesCount() == 0) {
                    resultsFound = "0";
                }
                analyticmanager.sendGrowingioEvent("Keyword", Pair.create("KeywordcKeyword", keyword), Pair.create("KeywordcResults", resultsFound));
            }
            return true;
        }

    }

}
