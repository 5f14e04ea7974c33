/*
 * Shows a user's list in a RecyclerView and adds an edit mode, select-all, delete, create and a
 * search filter on top of it. Subclasses supply the data provider, the adapter, saving, back
 * navigation and the create action. The edit checkbox is the central switch: it turns long-press
 * dragging and the adapter's edit mode on or off, and unchecking it saves the list. After each
 * change, updateViews rebuilds button visibility, the count text and the empty-state indicator
 * from the provider's counts and the search widget's state. The title bar comes from the hosting
 * activity in onActivityCreated and is reused in onResume and updateViews.
 */
package com.milador.musicplayalong;

import android.app.Fragment;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

public abstract class ListEditFragment extends Fragment {
    private static final String TAG = "ListEditFragment";

    private ListEditAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds the layout manager state from the last saveRecyclerViewState call;
     * restoreRecyclerViewState only brings back a scroll position if a save has happened first.
     */
    private Parcelable mRecyclerViewState;

    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private TextView mDelete;
    private TextView mCreate;
    private TextView mBackgroundIndicatorButton;
    private CheckBox mSelectAll;
    private CheckBox mEdit;
    private TextView mAllItemsText;
    private TextView mBackgroundDescription;

    private String mSelectedItemsFormatString;
    private String mAllItemsFormatString;
    private View mBackgroundIndicator;
    /**
     * Text for the empty-state indicator, shown when the list is empty and no search query is
     * active; subclasses assign it.
     */
    protected String mEmptyBackgroundDescription;

    /**
     * onDelete uses it to leave edit mode after a delay, and onPause removes its callbacks.
     */
    protected Handler mHandler;

    private SearchView mSearch;
    private SearchHistoryAdapter mSearchHistoryAdapter;
    private TitleBarView mTitleBar;
    protected String mTitleString;

    protected UserProfile mProfile;
    private Typeface mFont;

    /**
     * When true, a back press is handled here: the search is reset and the subclass's back() runs
     * instead of the activity's default handling.
     */
    protected boolean mIsSubList;

    protected ProductFragment.OnActionListener mListener;

    /**
     * Returns true to tell the hosting activity the press was consumed; false lets the activity
     * carry on with its own back handling.
     */
    public boolean onBackPress() {
        if (mIsSubList) {
            resetSearchWidget();
            back();
            return true;
        } else {
            return false;
        }
    }

    public void saveRecyclerViewState(){
        mRecyclerViewState = mLayoutManager.onSaveInstanceState();
    }

    public void restoreRecyclerViewState(){
        mLayoutManager.onRestoreInstanceState(mRecyclerViewState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All views, the adapter and the listeners are set up each time the view is created.
        {
            mFont = Typeface.createFromAsset(getResources().getAssets(), "fontawesome-webfont.ttf");

            mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            // Tablets get a two-column vertical grid and phones a single-column list; the drag
            // manager and divider decorator below work with either.
            if (isTablet){
                mLayoutManager = new GridLayoutManager(getActivity(),2,GridLayoutManager.VERTICAL, false);
            }else{
                mLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL, false);
            }


            mRecyclerView.setLayoutManager(mLayoutManager);

            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();

            // Dragging never starts from plain movement; long-press starting is switched on only
            // while edit mode is on (see the edit checkbox listener).
            mRecyclerViewDragDropManager.setInitiateOnMove(false);

            NinePatchDrawable shadow = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3);
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(shadow);

            mAdapter = createAdapter();

            // The list starts in browse mode, and the click listener reaches item checkboxes
            // through the adapter.
            mAdapter.setEditMode(false);
            mAdapter.setClickListener(mClickListener);

            // The RecyclerView gets the drag-manager wrapper, while mAdapter keeps the unwrapped
            // adapter for edit-mode and notify calls.
            RecyclerView.Adapter wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);

            mRecyclerView.setAdapter(wrappedAdapter);
            mRecyclerView.setItemAnimator(new RefactoredDefaultItemAnimator());

            // Add the list divider decoration
            mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(
                    ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_h), ContextCompat.getDrawable(getActivity(), R.drawable.list_divider_v), true));

            // Attached only after the wrapped adapter is set on the RecyclerView.
            mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

            ViewGroup rootView = (ViewGroup) getView();

            mSelectAll = (CheckBox)rootView.findViewById(R.id.select_all_button);
            mDelete = (TextView)rootView.findViewById(R.id.delete_button);
            mCreate = (TextView)rootView.findViewById(R.id.create_button);
            mEdit = (CheckBox) rootView.findViewById(R.id.edit_button);
            mAllItemsText = (TextView)rootView.findViewById(R.id.all_items_text);
            // Both format strings take a single count argument; updateViews fills them.
            mAllItemsFormatString = getString(R.string.play_list_all_items_text);
            mSelectedItemsFormatString = getString(R.string.play_list_selected_items_text);
            mBackgroundIndicator = rootView.findViewById(R.id.empty_background_indicator);
            mBackgroundIndicatorButton = (TextView)rootView.findViewById(R.id.empty_background_create_button);
            mBackgroundDescription = (TextView)rootView.findViewById(R.id.empty_background_description);

            mEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    // Leaving edit mode saves: first the subclass's saveData, then the profile's
                    // play list. Select-all is cleared so the next edit session does not start
                    // checked.
                    if (isChecked == false){
                        saveData();
                        mProfile.savePlayList();
                        mSelectAll.setChecked(false);
                    }

                    mRecyclerViewDragDropManager.setInitiateOnLongPress(isChecked);
                    mAdapter.setEditMode(isChecked);
                    updateViews();
                }
            });

            mSelectAll.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the checkbox's new checked state to every item in the provider, then
                    // redraws the rows and counts.
                    getDataProvider().selectAll(mSelectAll.isChecked());
                    mAdapter.notifyDataSetChanged();
                    updateViews();
                }
            }));

            mDelete.setOnClickListener(mClickListener);

            mDelete.setTypeface(mFont);
            mCreate.setTypeface(mFont);
            mBackgroundIndicatorButton.setTypeface(mFont);

            mCreate.setOnClickListener(mClickListener);
            mBackgroundIndicatorButton.setOnClickListener(mClickListener);

            mSearch = (SearchView) rootView.findViewById(R.id.search_button);

            mSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView itself; filtering
                    // happens on each text change instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Search history sees every keystroke. The provider reports whether filtering
                    // changed the list, and only then are the rows and counts refreshed; that same
                    // flag is returned to the SearchView.
                    mSearchHistoryAdapter.onQueryTextChange(query);
                    boolean filtered = mAdapter.getProvider().filter(query);
                    if (filtered) {
                        mAdapter.notifyDataSetChanged();
                        updateViews();
                    }
                    return filtered;
                }
            });

            mSearchHistoryAdapter = SearchHistoryAdapter.newInstance(getActivity(), mSearch);

        }
    }

    
    
    
    protected void resetSearchWidget(){
        // Acts only when the widget is expanded. Setting the query to empty goes through the
        // text-change listener above, so the filter is cleared before the widget collapses.
        if(mSearch.isIconified() == false){
            mSearch.setQuery("",false);
            mSearch.setIconified(true);
            mSearch.clearFocus();
        }

    }

    protected void updateSearchHistory(){
        // Records a history entry only for a non-empty query in an expanded widget.
        if((mSearch.isIconified() == false) && (TextUtils.isEmpty(mSearch.getQuery()) == false)){
            mSearchHistoryAdapter.updateHistory(mSearch.getQuery().toString());
        }
        
    }
    
    
    
    
    protected void onDelete(){
        AbstractDataProvider provider = getDataProvider();

        // Walks backwards so removing index i does not shift items not yet visited. For example,
        // with items 0 to 3 and items 1 and 2 selected, 2 is removed and then 1, and index 1 still
        // refers to the intended item.
        for (int i = provider.getCount()-1; i >= 0; i--) {
            AbstractDataProvider.Data data = provider.getItem(i);
            if (data.isSelected()) {
                provider.removeItem(i);
            }
        }

        mAdapter.notifyDataSetChanged();

        Utils.showInfoDialog(getActivity(),R.string.font_icon_trash, R.string.my_download_products_deleted);


        // If the list is now empty, edit mode is turned off after 2000 ms; unchecking fires the
        // edit listener, which saves and calls updateViews. Otherwise the views are refreshed at
        // once.
        if(provider.getCount() == 0){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mEdit.setChecked(false);    
                }
            }, 2000);
            
        }else{
            updateViews();
        }
        
        mSelectAll.setChecked(false);    
        
    }

    @Override
    public void onResume() {
        super.onResume();

        // mTitleBar is set only in onActivityCreated. The fragment's content is padded down by the
        // bar's height so it sits below the bar.
        if(mTitleBar != null){


            mTitleBar.show();

            getView().setPadding(0,mTitleBar.getHeight(),0,0);

            mTitleBar.setTitle(mTitleString);
        }

    }

    protected void updateViews(){
        AbstractDataProvider provider = getDataProvider();

        // In edit mode, select-all is shown, delete appears only while at least one item is
        // selected, and create is hidden; browse mode reverses this.
        if (mEdit.isChecked()){
            mEdit.setText(R.string.complete_edit_button);

            mSelectAll.setVisibility(View.VISIBLE);

            if(provider.getSelectedCount() > 0){
                mDelete.setVisibility(View.VISIBLE);
            }else{
                mDelete.setVisibility(View.GONE);
            }

            mCreate.setVisibility(View.GONE);

        }else{
            mEdit.setText(R.string.edit_button);
            mSelectAll.setVisibility(View.GONE);
            mDelete.setVisibility(View.GONE);
            mCreate.setVisibility(View.VISIBLE);

        }

        // For example, with 10 items and 3 selected, the selected format gets 3; with none
        // selected, the all-items format gets 10.
        if (provider.getSelectedCount() > 0){

            mAllItemsText.setText(String.format(mSelectedItemsFormatString, provider.getSelectedCount()));
        }else {
            mAllItemsText.setText(String.format(mAllItemsFormatString, provider.getCount()));
        }


        if(provider.getCount() == 0){
            // An empty list during an active, non-empty search means no matches, so the
            // create-prompt indicator stays hidden. Otherwise it shows the subclass's empty
            // description.
            if(( mSearch.isIconified() == false ) && (TextUtils.isEmpty(mSearch.getQuery()) == false )){
                mBackgroundIndicator.setVisibility(View.GONE);
            }else{
                mBackgroundDescription.setText(mEmptyBackgroundDescription);
                mBackgroundIndicator.setVisibility(View.VISIBLE);
            }

            mRecyclerView.setVisibility(View.GONE);
            // Edit mode can't be entered while there is nothing to edit.
            mEdit.setEnabled(false);
        }else{
            mEdit.setEnabled(true);
            mRecyclerView.setVisibility(View.VISIBLE);
            mBackgroundIndicator.setVisibility(View.GONE);
            
        }

        mTitleBar.setTitle(mTitleString);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar belongs to the activity's layout, so it is looked up once the activity has
        // been created.
        mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onPause() {
        AnalyticManager analyticManager = AnalyticManager.shared();

        // AnalyticManager.shared() may return null, so the pause is reported only when a manager
        // exists.
        if (analyticManager != null) {
            analyticManager.onPause(this);
        }

        super.onPause();
        mHandler.removeCallbacks(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapses and clears the search whenever the fragment stops, so it returns unfiltered.
        resetSearchWidget();
    }
    
    /**
     * Source of counts, selection, removal and filtering; the adapter's getProvider() is used for
     * filtering.
     */
    protected abstract AbstractDataProvider getDataProvider();

    protected abstract void back();

    abstract protected ListEditAdapter createAdapter();

    /**
     * Called when edit mode is switched off, just before the profile's play list is saved.
     */
    abstract protected void saveData();
    
    /**
     * Shared by the toolbar create button and the create button on the empty-state indicator.
     */
    abstract protected void onCreateClick();




    /**
     * One listener serves the delete and create buttons, the empty-state create button and the
     * item checkboxes, telling them apart by view id.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()){
                case R.id.delete_button:
                    onDelete();
                    break;
                case R.id.create_button:
                    onCreateClick();
                    break;
                case R.id.empty_background_create_button:
                    onCreateClick();
                    break;
                case R.id.edit_item_checkbox: {
                    CheckBox checkBox = (CheckBox) v;
                    // Expects the row checkbox's tag to hold that row's Data; the checkbox's new
                    // state becomes the item's selection.
                    AbstractDataProvider.Data data = (AbstractDataProvider.Data) checkBox.getTag();
                    data.setSelected(checkBox.isChecked());
                    updateViews();
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };
}
