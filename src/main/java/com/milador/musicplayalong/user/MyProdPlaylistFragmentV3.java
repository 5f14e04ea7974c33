/*
 * Shows the user's playlists in a searchable list that can be reordered by dragging, and keeps
 * that list in step with playlist changes. On resume it first asks the model manager for the
 * user's singles, falling back to cached singles on an empty result or a failure, and then loads
 * all playlists. Each result passes through onLoadedPlaylist into the shared data list, which the
 * adapter reads and which updateView uses to choose between the empty introduction, the
 * empty-search image and the list. Typing in the search box restarts a filter task whose result
 * replaces data the same way. Playlist create, update and delete events from ProductManager reload
 * the list while resumed, or clear data so the next resume reloads it.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.ui.TaskRunner;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.FragmentProgressListener;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.util.ViewUtils;
import com.milador.musicplayalong.common.widget.MyProductItemDecoration;
import com.milador.musicplayalong.common.widget.PlaylistCoverView;
import com.milador.musicplayalong.common.widget.RecyclerViewFastScroller;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyProdPlaylistFragmentV3 extends MiladorBaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * The views below are shown or hidden as a group by updateView, depending on whether data is
     * null, empty or not.
     */
    private View noItemIntroduction;
    private TextView title;
    private View addItem;
    private View dividerLine;
    private View listView;
    private View emptySearchBackgroundImage;
    /**
     * Created in onCreateView over the root view; loads and row actions show progress through it,
     * and the result handlers and playlist events close it.
     */
    private FragmentProgressListener progressListener;
    private RecyclerView.Adapter adapter;
    /**
     * Null means not loaded yet, or dropped while paused; an empty list means loaded with no
     * playlists or no search matches. The adapter reads this field directly, so each replacement
     * is followed by a notify.
     */
    private List<Playlist> data;
    /**
     * True between onResume and onPause; decides whether a playlist event reloads now or drops
     * data for the next resume.
     */
    private boolean resumed;
    /**
     * Becomes true when the singles fetch returns a non-empty list or the cached singles read
     * returns any result; until then onResume starts with the singles load instead of the playlist
     * load.
     */
    private boolean userSingleListLoaded;
    /**
     * Bound to the looper of the thread that constructs the fragment; the playlist events post
     * through it, so their view and data changes run there.
     */
    private Handler handler = new Handler();
    /**
     * Set when the creator is opened from this screen; the next onCreated event consumes it to
     * open product selection for the new playlist.
     */
    private boolean gotoAddProductOnPlaylistCreated;

    /**
     * Registered in onCreate and unregistered in onDestroy, so events still arrive while paused;
     * the resumed check in each callback chooses between an immediate reload and dropping data.
     */
    private PlaylistUtils.OnUpdateListener playlistUpdateListener = new PlaylistUtils.OnUpdateListener() {

        @Override
        public void onCreated(final Playlist playlist, int actionHash) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes progress shown for the action that led to this event.
                    progressListener.onCloseProgress();

                    // Cleared before the activity starts, so a later create event does not open
                    // product selection a second time.
                    if (gotoAddProductOnPlaylistCreated) {
                        gotoAddProductOnPlaylistCreated = false;
                        Intent intent = PlaylistUtils.gotoSelectProductFromPlaylist(getContext(), playlist);
                        getActivity().startActivity(intent);
                    }

                    // While paused, setting data to null makes onResume reload the playlists
                    // instead of keeping a stale list.
                    if (resumed)
                        loadPlaylist();
                    else {
                        data = null;
                        // getItemCount returns 0 for null data, so the rows disappear at once.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onUpdated(Playlist playlist, int actionHash) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onCloseProgress();

                    // Same reload-or-drop rule as onCreated, without opening product selection.
                    if (resumed)
                        loadPlaylist();
                    else {
                        data = null;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onDeleted(Playlist playlist, int actionHash) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onCloseProgress();
                    // Same reload-or-drop rule; a deleted playlist disappears either now or on the
                    // next resume.
                    if (resumed)
                        loadPlaylist();
                    else {
                        data = null;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.playlist_layout_v3, container, false);
        noItemIntroduction = root.findViewById(R.id.no_item_introduction);
        title = (TextView) root.findViewById(R.id.title_text);
        addItem = root.findViewById(R.id.add_item);
        dividerLine = root.findViewById(R.id.divider_line);
        listView = root.findViewById(R.id.list_view);
        emptySearchBackgroundImage = root.findViewById(R.id.empty_search_background_image);

        // drag & drop manager
        final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        // Dragging starts only on a long press, not on a plain move, so taps and scrolls still
        // reach the row click handlers.
        dragMgr.setInitiateOnMove(false);
        dragMgr.setInitiateOnLongPress(true);
        dragMgr.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));

        // Enables onCheckCanDrop, which keeps rows from being dropped onto a pinned playlist.
        dragMgr.setCheckCanDropEnabled(true);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new MyProductItemDecoration(getContext()));

        recyclerView.setHasFixedSize(true);
        // The drag manager wraps the adapter, so the adapter field holds the wrapper and every
        // notify call in this class goes through it.
        adapter = dragMgr.createWrappedAdapter(new ListAdapter());
        recyclerView.setAdapter(adapter);
        dragMgr.attachRecyclerView(recyclerView);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) root.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller__fast_scroller,
                R.id.fast_scroller_bubble, R.id.fast_scroller_handle);
        // Image loading is paused while the list is dragged or settling and resumed once scrolling
        // stops.
        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        ImageLoader.getInstance().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoader.getInstance().resume();
                        break;
                    default:
                        break;
                }
            }
        });

        // The empty-state create button and the list's add item both open the same creator in
        // onClick.
        root.findViewById(R.id.create_button).setOnClickListener(this);
        root.findViewById(R.id.add_item).setOnClickListener(this);
        if (noItemIntroduction != null) noItemIntroduction.setVisibility(View.GONE);
        // Created here, before onResume can start a load that reports progress to it.
        this.progressListener = new FragmentProgressListener(getContext(), (ViewGroup) root);

        // Assigned before updateView, which reads the search text when data is empty.
        searchEdit = (EditText) root.findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(this);

        // While data is still null this hides the list and the introduction until a load finishes.
        updateView();
        return root;
    }

    /**
     * Its text is the filter query and the highlight keyword for row titles; a non-blank query
     * also disables dragging.
     */
    private EditText searchEdit;

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key only hides the keyboard and drops focus; filtering has already run on
        // each text change.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            searchEdit.clearFocus();
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit starts a new filter, so the list follows the text as it is typed.
        filterData();
    }

    private ModelApi filterApi;
    /**
     * Cancels any filter still running before starting the next, so only the newest query's result
     * is applied; FilterDataHandler also ignores results from any ModelApi other than the current
     * one.
     */
    private void filterData() {
        if (filterApi != null)
            filterApi.cancelTask();
        // Progress for the filter shows over the fragment's current root view, and a new handler
        // instance serves each of result and exception.
        filterApi = this.modelApiBuilder()
                .setPostResultListener(new FilterDataHandler())
                .setPostExceptionListener(new FilterDataHandler())
                .setCustomizeProgressListener(new FragmentProgressListener(getContext(), (ViewGroup)getView()))
                .create();
        filterApi.start(new TaskRunner<List<Playlist>>() {
            @Override
            public void run(ModelApi api, TaskResultListener<List<Playlist>> resultAdapter) {
                AppModelManager manager = AppModelManager.shared();
                // The search text is passed raw, without trimming.
                manager.filterPlaylists(searchEdit.getText().toString(), resultAdapter);
            }
        });
    }

    /**
     * Applies a filter result only when it comes from the filter currently stored in filterApi.
     */
    private class FilterDataHandler implements ModelApi.PostResultListener<List<Playlist>>, ModelApi.PostExceptionListener {
        @Override
        public boolean postResult(ModelApi modelApi, String action, List<Playlist> result) {
            // Results from a cancelled or replaced filter fail this check and are dropped.
            if (filterApi == modelApi) {
                onLoadedPlaylist(result);
                // Clearing the field marks that no filter is running, so the next filterData has
                // nothing to cancel.
                filterApi = null;
            }

            return true;
        }

        @Override
        public boolean postException(ModelApi modelApi, MusicPlayAlongTask task, MusicPlayAlongManager manager, Throwable problem) {
            // A failure leaves data unchanged; only the current-filter marker is cleared.
            problem.printStackTrace();

            if (filterApi == modelApi)
                filterApi = null;

            return false;
        }
    }

    /**
     * Picks one of three states from data: null hides everything; empty shows the introduction or,
     * with a non-blank query, the empty-search image; non-empty shows the add item, divider and
     * list. Example: an empty result with the query " " trims to empty, so the introduction shows.
     */
    private void updateView() {
        if (data == null) {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            addItem.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        else if (data.isEmpty()) {
            String searching = searchEdit.getText().toString().trim();

            if (TextUtils.isEmpty(searching)) {
                noItemIntroduction.setVisibility(View.VISIBLE);
                emptySearchBackgroundImage.setVisibility(View.GONE);
            }
            else {
                noItemIntroduction.setVisibility(View.GONE);
                emptySearchBackgroundImage.setVisibility(View.VISIBLE);
            }
            addItem.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        else {
            noItemIntroduction.setVisibility(View.GONE);
            emptySearchBackgroundImage.setVisibility(View.GONE);
            addItem.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

        // The title count is the shown list size, 0 while data is null; with a filter active it
        // counts matches only.
        title.setText(getString(R.string.playlist_title, data != null ? data.size() : 0));
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.create_button:
            case R.id.add_item:
                // The creator reports the confirmed name, and creation then runs through
                // ProductManager; the resulting onCreated event closes progress and reloads.
                PlaylistUtils.openPlaylistCreator(getContext(), new PlaylistUtils.OnNameConformedListener() {
                    @Override
                    public void onNameConformed(String name) {
                        ProductManager.shared().createPlaylist(name);
                    }
                });

                // Set when the creator opens rather than on confirmation; onCreated clears it when
                // it opens product selection.
                gotoAddProductOnPlaylistCreated = true;
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ProductManager productManager = ProductManager.shared();
        // Registered here rather than in onResume, so events that arrive while paused still drop
        // data for the next resume.
        productManager.registerPlaylistUpdateListener(playlistUpdateListener);
    }

    @Override
    public void onDestroy() {
        ProductManager productManager = ProductManager.shared();
        productManager.unregisterPlaylistUpdateListener(playlistUpdateListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared before super, so events from now on drop data instead of reloading.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Singles load first; once they have loaded, playlists reload only when data was dropped
        // or never set, so a resumed screen that holds data keeps its list.
        resumed = true;

        if (!userSingleListLoaded)
            loadUserSingleList();
        else if (data == null)
            loadPlaylist();
    }

    /**
     * Starts the singles fetch with the flag set to true and shows its progress; ListFetchHandler
     * decides whether to fall back to cached singles or move on to playlists.
     */
    private void loadUserSingleList() {
        AppModelManager modelManager = AppModelManager.shared();
        MusicPlayAlongTask<List<ProductV3>> task = modelManager.asyncFeatchUserSingles(true, new ListFetchHandler());
        progressListener.onShowProgress(task);
    }

    private void loadPlaylist() {
        AppModelManager modelManager = AppModelManager.shared();
        // GetPlaylistHandler delivers the result through onLoadedPlaylist and closes this task's
        // progress.
        MusicPlayAlongTask<List<Playlist>> task = modelManager.getAllPlaylists(new GetPlaylistHandler());
        progressListener.onShowProgress(task);
    }

    /**
     * Last step of the singles chain: any result, even an empty one, marks singles loaded and
     * moves on to playlists; failures only close progress, so the next resume tries the singles
     * fetch again.
     */
    private class CachedDataHandler extends GartetorAPIResultHandlerV3<List<ProductV3>> {

        @Override
        protected void postResult(String action, List<ProductV3> result) {
            progressListener.onCloseProgress();
            userSingleListLoaded = true;
            loadPlaylist();
        }

        @Override
        public void postException(int code, String message) {
            progressListener.onCloseProgress();
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> data) {
            progressListener.onCloseProgress();
        }
    }

    private class ListFetchHandler extends GartetorAPIResultHandlerV3<List<ProductV3>> {

        @Override
        protected void postResult(String action, List<ProductV3> result) {
            // A null or empty fetch falls back to the cached singles and leaves progress showing
            // until CachedDataHandler closes it.
            if (result == null || result.isEmpty())
                toGetCachedData();
            else {
                progressListener.onCloseProgress();
                userSingleListLoaded = true;
                loadPlaylist();
            }
        }

        /**
         * Errors and retry requests also fall back to the cached singles.
         */
        @Override
        public void postException(int code, String message) {
            toGetCachedData();
        }

        @Override
        public void postException(int code, String message, List<PackedData.ExceptionPair> data) {
            toGetCachedData();
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            toGetCachedData();
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            // An unavailable token does not fall back; it closes progress and asks the user to log
            // in again.
            progressListener.onCloseProgress();
            UserUtils.showReLoginDialog(getContext());
        }

        private void toGetCachedData() {
            AppModelManager modelManager = AppModelManager.shared();
            modelManager.getUserSingles(new CachedDataHandler());
        }
    }

    /**
     * Results go through onLoadedPlaylist; failures close progress and leave data as it was.
     */
    private class GetPlaylistHandler extends GartetorAPIResultHandlerV3<List<Playlist>> {

        @Override
        protected void postResult(String action, List<Playlist> result) {
            onLoadedPlaylist(result);
            progressListener.onCloseProgress();
        }

        @Override
        public void postException(int code, String message) {
            progressListener.onCloseProgress();
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            super.postNeedRetry(task, manager);
            progressListener.onCloseProgress();
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            super.postUnavailableTokenId(task);
            progressListener.onCloseProgress();
            UserUtils.showReLoginDialog(getContext());
        }
    }

    private void onLoadedPlaylist(List<Playlist> playlist) {
        // Computed before data is replaced: it holds only when data was still null and nothing
        // came back. Example: a first load with no playlists sends the user to My Products, while
        // a later empty filter result does not, since data is already non-null.
        boolean gotoMyProduct = data == null && (playlist == null || playlist.isEmpty());

        // A null result becomes an empty list, so updateView shows the empty state instead of the
        // not-loaded state.
        if (playlist == null)
            data = new ArrayList<>();
        else
            data = playlist;
        // Notifies the adapter before updateView, so the rows match the new data by the time the
        // list is shown.
        adapter.notifyDataSetChanged();

        updateView();

        if (gotoMyProduct)
            PlaylistUtils.gotoMyProducts(MyProdPlaylistFragmentV3.this);
    }


    /**
     * Binds data rows, handles taps and the action menu for each row, and supplies the drag hooks;
     * stable ids let the drag manager follow rows across moves.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
            implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, DraggableItemAdapter<ListAdapter.MyViewHolder> {
        public ListAdapter() {
            super();
            // Ids come from getItemId, the hash of the playlist id.
            setHasStableIds(true);
        }

        /**
         * The playlist whose action menu was opened last; menu clicks act on it.
         */
        private Playlist actionTarget;

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // Each clickable view in a row carries its playlist as a tag, set in onBindViewHolder.
            Playlist playlist = (Playlist)view.getTag();
            switch (view.getId()) {
                case R.id.playlist_item:
                case R.id.cover:
                    // An empty playlist does not open its content screen.
                    if (playlist.getList().size() != 0)
                        PlaylistUtils.gotoPlaylistContent(getContext(), playlist.getId(), playlist.getName());
                    break;
                case R.id.action_button:
                    PopupMenu popup = new PopupMenu(getContext(), view);
                    popup.getMenuInflater().inflate(R.menu.playlist_action_menu, popup.getMenu());

                    // force the popup menu to show item icons
                    try {
                        // Reaches the menu's internal popup helper by reflection; if any step
                        // fails, the exception is printed and the menu still shows.
                        Field field = popup.getClass().getDeclaredField("mPopup");
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> cls = Class.forName("com.android.internal.view.menu.MenuPopupHelper");
                        Method method = cls.getDeclaredMethod("setForceShowIcon", boolean.class);
                        method.setAccessible(true);
                        method.invoke(menuPopupHelper, true);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                    popup.setOnMenuItemClickListener(this);

                    // Only one of pin and unpin stays in the menu, matching the playlist's current
                    // state.
                    if (playlist.isPinned())
                        popup.getMenu().removeItem(R.id.pin);
                    else
                        popup.getMenu().removeItem(R.id.unpin);

                    if (!(popup instanceof PopupMenu))
                        popup.show();
                    else
                        VdsAgent.showPopupMenu(popup);

                    // Clicks on the menu arrive later through onMenuItemClick, which reads this
                    // target.
                    actionTarget = playlist;
                    break;
            }
        }

        @Override
        @Instrumented
        public boolean onMenuItemClick(MenuItem item) {
            VdsAgent.onMenuItemClick(this, item);
            switch (item.getItemId()) {
                case R.id.pin:
                    // The pin task's progress shows through the fragment's progress listener.
                    if (actionTarget != null) {
                        ProductManager productManager = ProductManager.shared();
                        MusicPlayAlongTask task = productManager.pinPlaylist(actionTarget.getId());
                        progressListener.onShowProgress(task);
                    }
                    break;
                case R.id.unpin:
                    if (actionTarget != null) {
                        ProductManager productManager = ProductManager.shared();
                        MusicPlayAlongTask task = productManager.pinPlaylist(actionTarget.getId());
                        progressListener.onShowProgress(task);
                    }
                    break;
                case R.id.edit:
                    if (actionTarget != null)
                        ActionFlowUtils.openPlaylistEditor(getContext(), actionTarget.getId(), actionTarget.getName(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    break;
                case R.id.delete:
                    // Delete and share run only while the fragment is attached to an activity.
                    if (actionTarget != null && getActivity() != null)
                        PlaylistUtils.confirmToDeletePlaylist(getContext(), actionTarget.getId());
                    break;
                case R.id.share:
                    if (actionTarget != null && getActivity() != null) {
                        Activity ctx = getActivity();
                        Intent intent = PlaylistUtils.sharePlaylist(ctx, actionTarget);
                        startActivity(intent);
                    }
                    break;
            }

            VdsAgent.handleClickResult(new Boolean(false));
            // Returns false, so the click is reported as not handled.
            return false;
        }

        /**
         * Holds the row's child views; it extends the drag-aware holder that the drag adapter
         * works with.
         */
        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            PlaylistCoverView cover;
            TextView title;
            TextView message1;
            TextView message2;
            View actionButton;
            View pinnedTag;

            MyViewHolder(View itemView) {
                super(itemView);
                cover = (PlaylistCoverView) itemView.findViewById(R.id.cover);
                title = (TextView) itemView.findViewById(R.id.title_text);
                message1 = (TextView) itemView.findViewById(R.id.message1);
                message2 = (TextView) itemView.findViewById(R.id.message2);
                actionButton = itemView.findViewById(R.id.action_button);
                pinnedTag = itemView.findViewById(R.id.pinned_tag);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
            // One adapter instance listens for clicks on the row, its action button and its cover;
            // onClick tells them apart by view id.
            v.setOnClickListener(this);

            MyViewHolder vh = new MyViewHolder(v);
            vh.actionButton.setOnClickListener(this);
            vh.cover.setOnClickListener(this);

            return vh;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Position indexes data directly, which is non-null whenever getItemCount reports
            // rows.
            Playlist playlist = data.get(position);

            // Highlights the search text in the title using the title's current color.
            holder.title.setText(ViewUtils.getHighlightKeyword(
                    playlist.getName(),
                    searchEdit.getText().toString(),
                    holder.title.getCurrentTextColor()));
            // The description shows how many products the playlist holds.
            holder.message1.setText(getString(R.string.playlist_item_description, playlist.getList().size()));
            holder.message2.setText(playlist.getModifyDateTimeText());
            holder.actionButton.setTag(playlist);
            holder.itemView.setTag(playlist);
            holder.cover.setTag(playlist);

            if (playlist.isPinned())
                holder.pinnedTag.setVisibility(View.VISIBLE);
            else
                holder.pinnedTag.setVisibility(View.GONE);

            // Bound first with whatever cover state the playlist already has; image loads below
            // bind it again when bitmaps arrive.
            holder.cover.bindPlaylist(playlist);
            // Image loads start only while getCoverBitmap returns null.
            if (playlist.getCoverBitmap() == null) {
                final Playlist loadingList = playlist;
                // the cover is composed of up to four product covers
                int count = Math.min(loadingList.getList().size(), 4);
                // Example: 7 products give a count of 4 and 2 products give 2, while 0 products
                // take this blank-cover path and start no loads.
                if (count == 0) {
                    loadingList.setBlankCoverBitmap(getContext());
                    holder.cover.bindPlaylist(playlist);
                }

                for (int i = 0; i < count; i++) {
                    final int coverSlot = i;
                    ImageLoader.getInstance().displayImage(loadingList.getList().get(i).getCover(),
                            new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                                @Override
                                public boolean setImageBitmap(Bitmap bitmap) {
                                    // A one-product playlist uses the bitmap as its whole cover.
                                    // Otherwise the bitmap fills cover slot coverSlot, which runs
                                    // from 0 to 3.
                                    if (loadingList.getList().size() == 1) {
                                        loadingList.setCoverBitmap(getContext(), bitmap);
                                    }
                                    else {
                                        loadingList.setCoverBitmap(getContext(), bitmap, coverSlot);
                                    }
                                    // Rebinds the row by looking up its current index, since its
                                    // position may have changed while the image loaded. A cached
                                    // image answers during the bind itself, when the list may not
                                    // be changed, so the change is posted.
                                    holder.itemView.post(() -> {
                                        // data may have been dropped to null while the image
                                        // loaded.
                                        if (data != null)
                                            adapter.notifyItemChanged(data.indexOf(loadingList));
                                    });
                                    return true;
                                }
                            });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Null data counts as zero rows.
            return data == null ? 0 : data.size();
        }

        @Override
        public long getItemId(int position) {
            // The stable id is the hash of the playlist's id string.
            return data.get(position).getId().hashCode();
        }


        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            // A drag needs an unpinned row and a blank search query, so reordering happens only in
            // the full, unfiltered list.
            return !data.get(position).isPinned() &&
                    TextUtils.isEmpty(searchEdit.getText().toString().trim());
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            // Null sets no range limit on dragging; onCheckCanDrop does the pinned check instead.
            return null;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            ProductManager productManager = ProductManager.shared();
            // a pinned playlist at the top is not part of the user ordering
            int orderIndex = toPosition;
            // Example: with a pinned playlist first, moving a row to position 3 sends order index
            // 2.
            if (data.get(0).isPinned())
                orderIndex--;
            // The order update task starts before the local list changes, and the local move below
            // happens whatever the task's outcome.
            MusicPlayAlongTask task = productManager.updatePlaylistOrder(data.get(fromPosition).getId(), orderIndex);
            progressListener.onShowProgress(task);

            // Removing and then inserting at toPosition shifts the rows in between; for example, a
            // move from 1 to 4 removes index 1, moves rows 2 to 4 up one place, then inserts at 4.
            final Playlist moveItem = data.remove(fromPosition);
            data.add(toPosition, moveItem);
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            // A row cannot be dropped at a pinned position, so pinned playlists keep their places.
            return !data.get(dropPosition).isPinned();
        }

        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        }
    }
}
