/*
 * A list-picker screen whose RecyclerView and toolbar are built once the view exists, and whose
 * subclasses supply the adapter, data provider, status text and the apply and back actions. Taps
 * on the toolbar buttons and on item checkboxes all go to one shared listener, which changes
 * selection through the data provider and then calls updateViews and notifyDataSetChanged so the
 * controls match the data. Search text filters the adapter's provider and is also forwarded to a
 * search-history adapter. The mIsSubList, mIsCreateEnabled and mIsStatusTextEnabled flags, set by
 * subclasses, decide which controls updateViews shows.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SearchView;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

public abstract class ListChooserFragment extends Fragment {
    private final static String TAG = "ListChooserFragment";

    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the layout manager's scroll state between saveRecyclerViewState and
     * restoreRecyclerViewState; those calls only work after onViewCreated has created
     * mLayoutManager.
     */
    private Parcelable mRecyclerViewState;
    private RecyclerView mRecyclerView;
    private ListChooserAdapter mAdapter;

    private View mBackgroundIndicator;
    private TextView mBackgroundDescription;
    private TextView mBackgroundIndicatorButton;

    protected ProductFragment.OnActionListener mListener;
    private SearchHistoryAdapter mSearchHistoryAdapter;
    protected UserProfile mProfile;

    protected Handler mHandler;
    private Typeface mFont;
    private TitleBarView mTitleBar;
    private CheckBox mSelectAll;
    private TextView mAllItemsText;
    private SearchView mSearch;
    private TextView mCancel;
    private TextView mBack;
    private TextView mCreate;
    private TextView mTitle;
    private TextView mApply;
    private TextView mStatusText;
    protected boolean mIsStatusTextEnabled;
    protected String mTitleString;
    protected boolean mIsSubList;
    protected boolean mIsCreateEnabled;
    protected String mEmptyBackgroundDescription;
    private String mAllItemsFormatString;

    /**
     * A single listener serves both the toolbar buttons and the row checkboxes, which the adapter
     * wires up through setClickListener, so it switches on the view id.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch(v.getId()) {
                case R.id.select_all_button:
                    // Select-all pushes the checkbox's new state to every item, then refreshes
                    // both the toolbar counts and the rows.
                    getDataProvider().selectAll(mSelectAll.isChecked());
                    updateViews();
                    mAdapter.notifyDataSetChanged();
                    break;
                case R.id.create_button:
                    onCreateClick();
                    break;
                case R.id.empty_background_create_button:
                    onCreateClick();
                    break;
                case R.id.cancel_button:
                    exit();
                    break;
                case R.id.back_button:
                    back();
                    break;
                case R.id.apply_button:
                    // Apply runs the subclass's apply before leaving the screen, and the profile's
                    // playlist is saved afterwards.
                    apply();
                    exit();
                    mProfile.savePlayList();
                    break;
                case R.id.edit_item_checkbox:
                    CheckBox checkBox = (CheckBox)v;
                    // The adapter tags each row checkbox with its data item in onBindViewHolder,
                    // which is how the tapped item is found here.
                    AbstractDataProvider.Data item = (AbstractDataProvider.Data)checkBox.getTag();
                    item.setSelected(checkBox.isChecked());
                    updateViews();
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing by default; both the toolbar create button and the empty-state create button
     * call it.
     */
    protected void onCreateClick() {

    }

    protected abstract ListChooserAdapter createAdapter();
    protected abstract void apply();
    protected abstract void back();
    protected abstract AbstractDataProvider getDataProvider();
    protected abstract SpannableString getSpannableStatusString();
    protected abstract String getStatusString();

    /**
     * Inside a sub-list, back closes any open search and steps back to the parent list, returning
     * true; at the top level it returns false and the press is left unconsumed.
     */
    public boolean onBackPress() {
        boolean consumed = false;

        if(mIsSubList) {
            resetSearchWidget();
            back();
            consumed = true;
        }

        return consumed;
    }

    public void saveRecyclerViewState() {
        mRecyclerViewState = mLayoutManager.onSaveInstanceState();
    }

    public void restoreRecyclerViewState() {
        mLayoutManager.onRestoreInstanceState(mRecyclerViewState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFont = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        if(tabletSize) {
            // Tablets get a two-column vertical grid, other devices a single vertical list.
            mLayoutManager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The subclass's adapter must exist before the click listener is handed to it, since the
        // adapter attaches that listener to each checkbox it creates.
        mAdapter = createAdapter();
        mAdapter.setClickListener(mClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_h), ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_v), true));

        ViewGroup rootView = (ViewGroup)getView();
        mSelectAll = (CheckBox) rootView.findViewById(R.id.select_all_button);
        mAllItemsText = (TextView)rootView.findViewById(R.id.all_items_text);
        mAllItemsFormatString = getString(R.string.play_list_all_items_text);
        mBackgroundIndicator = rootView.findViewById(R.id.empty_background_indicator);
        mBackgroundIndicatorButton = (TextView) rootView.findViewById(R.id.empty_background_create_button);
        mBackgroundDescription = (TextView) rootView.findViewById(R.id.empty_background_description);

        mCancel = (TextView)rootView.findViewById(R.id.cancel_button);
        mBack = (TextView)rootView.findViewById(R.id.back_button);
        mCreate = (TextView)rootView.findViewById(R.id.create_button);
        mTitle = (TextView)rootView.findViewById(R.id.title);
        mApply = (TextView)rootView.findViewById(R.id.apply_button);
        mStatusText = (TextView)rootView.findViewById(R.id.select_status_text);
        mSearch = (SearchView)rootView.findViewById(R.id.search_button);
        mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Every change is passed to the history adapter first; the list and toolbar are
                // refreshed only when the provider's filter reports that it handled the query.
                mSearchHistoryAdapter.onQueryTextChange(query);
                boolean queryHandled = mAdapter.getProvider().filter(query);
                if(queryHandled) {
                    mAdapter.notifyDataSetChanged();
                    updateViews();
                }
                return queryHandled;
            }
        });
        mSearchHistoryAdapter = SearchHistoryAdapter.newInstance(getActivity(), mSearch);

        mBack.setTypeface(mFont);
        mCreate.setTypeface(mFont);
        mBackgroundIndicatorButton.setTypeface(mFont);

        mSelectAll.setOnClickListener(mClickListener);
        mCancel.setOnClickListener(mClickListener);
        mBack.setOnClickListener(mClickListener);
        mCreate.setOnClickListener(mClickListener);
        mBackgroundIndicatorButton.setOnClickListener(mClickListener);
        mApply.setOnClickListener(mClickListener);
    }

    protected void resetSearchWidget() {
        // Only an expanded search is reset; clearing the text, collapsing the widget and dropping
        // focus put it back into its idle state.
        if(!mSearch.isIconified()) {
            mSearch.setQuery("", false);
            mSearch.setIconified(true);
            mSearch.clearFocus();
        }
    }

    protected void updateSearchHistory() {
        // A query is recorded in history only while the search is expanded and holds text.
        if(!mSearch.isIconified() && !TextUtils.isEmpty(mSearch.getQuery())) {
            mSearchHistoryAdapter.updateHistory(mSearch.getQuery().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mTitleBar is looked up in onActivityCreated, which runs before onResume; when it exists
        // it is hidden and the top padding set to the status bar height keeps the content below
        // the status bar.
        if(mTitleBar != null) {
            mTitleBar.hide();
            getView().setPadding(0, mTitleBar.getStatusBarHeight(), 0, 0);
        }
    }

    protected void exit() {
        getActivity().getFragmentManager().popBackStack();
    }

    protected void updateViews() {
        // A sub-list shows back instead of cancel and apply, so changes are confirmed only from
        // the top-level list.
        if(mIsSubList) {
            mCancel.setVisibility(View.GONE);
            mBack.setVisibility(View.VISIBLE);
            mApply.setVisibility(View.GONE);
        } else {
            mCancel.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.GONE);
            mApply.setVisibility(View.VISIBLE);
        }

        mTitle.setText(mTitleString);

        if(mIsStatusTextEnabled) {
            mStatusText.setVisibility(View.VISIBLE);
            mStatusText.setText(getSpannableStatusString());
        } else {
            mStatusText.setVisibility(View.GONE);
        }

        if(mIsCreateEnabled) {
            mCreate.setVisibility(View.VISIBLE);

            // The empty-state prompt appears only when the provider has no items and no search
            // text is active, so a search with no matches does not show it.
            if(getDataProvider().getCount() == 0 &&
                    (mSearch.isIconified() || TextUtils.isEmpty(mSearch.getQuery()))) {
                mBackgroundIndicator.setVisibility(View.VISIBLE);
                mBackgroundDescription.setText(mEmptyBackgroundDescription);
            } else {
                mBackgroundIndicator.setVisibility(View.GONE);
            }
        } else {
            mCreate.setVisibility(View.GONE);
            mBackgroundIndicator.setVisibility(View.GONE);
        }

        // The all-items label is filled from a format string with the provider's item count.
        mAllItemsText.setText(String.format(mAllItemsFormatString, getDataProvider().getCount()));
        // Select-all is checked only when every item is selected and there is at least one item,
        // for example 3 of 3 checks it while 0 of 0 leaves it unchecked.
        mSelectAll.setChecked((getDataProvider().getSelectedCount() == getDataProvider().getCount()) && getDataProvider().getCount() != 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar belongs to the activity's layout, not this fragment's, so it is found
        // through the activity.
        mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onPause() {
        AnalyticManager analyticManager = AnalyticManager.shared();
        if(analyticManager != null) {
            analyticManager.onPause(this);
        }

        super.onPause();
        mHandler.removeCallbacks(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting the search on stop means the list is no longer filtered by an old query when
        // the screen is shown again.
        resetSearchWidget();
    }
}
