/*
 * Builds the "my products" screen as one RecyclerView whose rows live in the data list. Fixed
 * entries for purchases, downloads, a playlist title and favorites come first; course rows are
 * spliced in after the downloads entry, and the user's playlists fill the rows after the favorites
 * entry. Each resume starts network loads whose callbacks rewrite row subtitles, insert course
 * rows, and feed the playlists saved in SharedPrefManager into syncPlaylistListToAdapterData,
 * which diffs them against the tail of data. Playlist sync results also arrive as event-bus
 * messages in receiveEvent, and pull-to-refresh asks MySongDataManager to upload. Unpinned
 * playlists can be reordered by long-press drag, which updates playlistList, data and the stored
 * order together.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.Course;
import com.milador.musicplayalong.common.appmodel.entity3.OwnProduct;
import com.milador.musicplayalong.common.appmodel.entity3.PackedMyProductsInfo;
import com.milador.musicplayalong.common.appmodel.entity3.PackedPlaylist;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;
import com.milador.musicplayalong.common.appmodel.entity3.PlaylistProductTable;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.appmodel.entity3.SharedPlaylistLink;
import com.milador.musicplayalong.common.appwidget.GartetorFragment;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.eventbus.MyEventCode;
import com.milador.musicplayalong.common.util.ActionFlowUtils;
import com.milador.musicplayalong.common.util.PlaylistUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.MyProductItemTitleView;
import com.milador.musicplayalong.common.widget.MyProductItemView;
import com.milador.musicplayalong.course.MyGradeCourseActivity;
import com.milador.musicplayalong.db.DBManager;
import com.milador.musicplayalong.manager.MySongDataManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.orhanobut.logger.Logger;
import com.umeng.socialize.ShareAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rx.Observable;

public class MyProductListFragment extends GartetorFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Fixed row ids double as RecyclerView stable ids, so they must stay distinct from each other
     * and from the derived course and playlist ids.
     */
    private final static long ID_ITEM_MY_PRODUCT_ITEM = 2;
    private final static long ID_ITEM_MY_DOWNLOAD_ITEM = 3;
    private final static long ID_ITEM_FAVORITE_ITEM = 1;
    private final static long ID_ITEM_PLAYLIST_TITLE = 4;
    private final static long ID_ITEM_PLAYLIST_LOADING = 5;

    private final static long ID_ITEM_MY_COURSE_TITLE = 6;


    /**
     * Offsets for derived ids: a playlist row uses 1000 plus the hash of its string id, which may
     * be negative, and a course row uses 2000 plus its series id, so series 7 gives 2007.
     */
    private final static long ID_BASE_PLAYLIST = 1000;
    private final static long ID_BASE_COURSE_LIST = 2000;


    /**
     * Intent extra keys; COURSE_DATA carries the Course of a tapped course row to
     * MyGradeCourseActivity.
     */
    public class Extra {
        public final static String COURSE_DATA = "course_data";
    }

    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Rows shown by the adapter, in display order; each change to it is followed by a matching
     * notify call on the list adapter. The field outlives the view, which is why onViewCreated
     * skips seeding when it already holds rows.
     */
    private List<AdapterData> data = new ArrayList<>();
    /**
     * The user's playlists in display order; row ids are mapped back to entries here through
     * getAdapterDataId, and drag moves reorder it.
     */
    private List<Playlist> playlistList = new ArrayList<>();

    /**
     * The course rows currently inside data, kept so a reload can remove exactly those objects
     * before inserting the new set.
     */
    private List<AdapterData> courselistList = new ArrayList<>();


    /**
     * Share board from the latest share, closed when the configuration changes.
     */
    private ShareAction mShareAction;
    /**
     * Format string filled with a count to build the item subtitles.
     */
    private String itemSubtitleTemplate;


    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Both success codes stop the refresh spinner and reload the playlists saved in
     * SharedPrefManager into the rows. The upload failure code only stops the spinner and drops
     * the loading row, so the list stops showing progress.
     */
    @Override
    protected void receiveEvent(MessageEvent event) {
        switch (event.getCode()) {
            case MyEventCode.ADD_SONGS_TO_PLAYLIST: {
                List<OwnProduct> list = (List<OwnProduct>) event.getData();
            }
            break;
            case MyEventCode.UPDATE_LOCAL_PLAYLIST_SUCCESS: {
                // Sync can also be started from onMyProductInfoLoaded, where the spinner was never
                // shown, hence the check before clearing it.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                PackedPlaylist packedPlaylist = SharedPrefManager.shared(GartetorApplication.getApp()).getUserPlayList();
                Logger.t("sync_songs").i("UPDATE_LOCAL_PLAYLIST_SUCCESS", packedPlaylist.getPlaylists());
                // If the loading row is still present, the delete pass of
                // syncPlaylistListToAdapterData removes it, since its id matches no playlist.
                onPlaylistLoaded(packedPlaylist.getPlaylists());
            }
            break;
            case MyEventCode.UPLOAD_PLAYLIST_FAIL: {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                removePlaylistLoadingItem();
                Logger.t("sync_songs").i("UPDATE_LOCAL_PLAYLIST_FAIL");
            }
            break;
            case MyEventCode.UPLOAD_PLAYLIST_SUCCESS: {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                PackedPlaylist packedPlaylist = SharedPrefManager.shared(GartetorApplication.getApp()).getUserPlayList();
                Logger.t("sync_songs").i("UPLOAD_PLAYLIST_SUCCESS", packedPlaylist.getPlaylists());
                onPlaylistLoaded(packedPlaylist.getPlaylists());
            }
            break;
        }
    }


    /**
     * Inflates the layout and wires the list to a drag-drop manager: drags start on long press and
     * not on move, and onCheckCanDrop is consulted for each target. The adapter gets stable ids
     * before being wrapped, and the wrapped adapter is what the RecyclerView holds, so
     * listView.getAdapter() elsewhere returns the wrapper.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_product_list_layout, container, false);
        RecyclerViewDragDropManager dragDropMgr = new RecyclerViewDragDropManager();
        dragDropMgr.setInitiateOnMove(false);
        dragDropMgr.setInitiateOnLongPress(true);
        dragDropMgr.setCheckCanDropEnabled(true);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        final DividerItemDecoration verticalDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        verticalDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.horizontal_divider_div1_1dp));
        listView.addItemDecoration(verticalDecoration);

        final ListAdapter adapter = new ListAdapter();
        adapter.setHasStableIds(true);
        final RecyclerView.Adapter wrappedAdapter = dragDropMgr.createWrappedAdapter(adapter);
        listView.setAdapter(wrappedAdapter);

        // The manager is attached after the wrapped adapter is set, and the inner adapter receives
        // drag start and finish callbacks that drive row backgrounds.
        dragDropMgr.attachRecyclerView(listView);
        dragDropMgr.setOnItemDragEventListener(adapter);


        AppUtils.isDebuggable(getContext());

        itemSubtitleTemplate = getString(R.string.my_product_item_subtitle);

        return view;
    }

    /**
     * Seeds the fixed rows once: purchases, downloads, the playlist title with its add button
     * enabled, favorites, and a loading row shown until playlists arrive.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!data.isEmpty()) { return; }
        // Empty subtitles stay visible until onMyProductInfoLoaded writes the counts.
        data.add(AdapterData.createItemData(ID_ITEM_MY_PRODUCT_ITEM, R.drawable.ic_my_product_purchase, getString(R.string.my_product_product_list_item), "", false));
        data.add(AdapterData.createItemData(ID_ITEM_MY_DOWNLOAD_ITEM, R.drawable.ic_my_product_download, getString(R.string.my_product_download_item), "", false));
        data.add(AdapterData.createTitleData(ID_ITEM_PLAYLIST_TITLE, getString(R.string.my_product_playlist_title), true));
        data.add(AdapterData.createItemData(ID_ITEM_FAVORITE_ITEM, R.drawable.ic_my_product_favorite, getString(R.string.my_product_my_favorite_item), "", false));
        data.add(AdapterData.createLoadingData(ID_ITEM_PLAYLIST_LOADING));
        listView.getAdapter().notifyItemRangeInserted(0, 4);
    }

    /**
     * Each resume refetches counts, courses, purchases and favorites, so the rows pick up changes
     * made on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadMyProductInfo();
        loadMyCourse();
        loadBuySongList();
        loadFavoriteList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 1000) { return; }
        if (resultCode != Activity.RESULT_OK) { return; }
        PlaylistUtils.onSharedActivitySelected(this, getContext(), data);
    }

    /**
     * Fetches favorite products and saves them in SharedPrefManager; a null result is saved as an
     * empty list. No rows are changed here.
     */
    private void loadFavoriteList() {
        Observable<PackedData<List<ProductV3>>> observable = AppModelManager.shared().asyncFetchFavoriteProducts();
        subscribe(observable, new RxUtils.ResponseSubscriber<List<ProductV3>>(getContext()) {
            @Override
            public void onResponseNext(List<ProductV3> data) {
                if (data == null) { data = new ArrayList<>(); }
                SharedPrefManager.shared(GartetorApplication.getApp()).setUserFavoriteProductList(data);
            }
        });
    }

    /**
     * Fetches the user's courses; a null result leaves the rows as they are, and errors are only
     * printed.
     */
    private void loadMyCourse() {
        Observable<PackedData<List<Course>>> observable = AppModelManager.shared().asyncFetchMyCourse();
        subscribe(observable, new RxUtils.ResponseSubscriber<List<Course>>(getContext()) {
            @Override
            public void onResponseNext(List<Course> data) {
                if (data == null) { return; }
                onMyCourseLoaded(data);
            }

            @Override
            public void onResponseError(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Places course rows between the downloads row and the playlist title: the course title is
     * added once, right after downloads, and the courses follow it. Example: with the seeded rows
     * [purchases, downloads, playlist title, favorites, loading], the title goes to index 2 and
     * two courses to indexes 3 and 4, pushing the playlist title to 5. A null or empty list
     * returns early and keeps any course rows already shown.
     */
    @UiThread
    private void onMyCourseLoaded(List<Course> courses) {
        if (courses == null || courses.size() == 0) {

            return;
        }

        if (getMyCourseTitleIndex() == -1) {
            this.data.add(getMyDownloadIndex() + 1, AdapterData.createTitleData(ID_ITEM_MY_COURSE_TITLE, getString(R.string.my_course_title), false));
        }

        // Old course rows are removed by identity before the new ones are built, so repeated loads
        // replace them instead of stacking duplicates.
        if (courselistList != null) {
            this.data.removeAll(courselistList);
            courselistList.clear();
        }

        for (int i = 0; i < courses.size(); ++i) {
            Course course = courses.get(i);
            // A null subtitle hides the subtitle line in onBindViewHolder; the attached Course is
            // what onItemClicked uses to route the tap.
            AdapterData element = AdapterData.createItemData(getAdapterDataId(course), R.drawable.ic_my_product_playlist, course.getSeriesName(), null, false, course);
            element.pinned = false;
            courselistList.add(element);
        }


        // The index is read again after the title insert; downloads index plus two is the slot
        // just past the course title.
        this.data.addAll(getMyDownloadIndex() + 2, courselistList);

        // A full refresh is used because rows may have shifted in more than one place.
        listView.getAdapter().notifyDataSetChanged();

    }

    /**
     * Fetches purchase, favorite and download counts and hands the response to
     * onMyProductInfoLoaded.
     */
    private void loadMyProductInfo() {
        Observable<PackedData<PackedMyProductsInfo>> observable = AppModelManager.shared().asyncFetchMyProductsInfo();
        subscribe(observable, new RxUtils.ResponseSubscriber<PackedMyProductsInfo>(getContext(), false) {
            @Override
            public void onResponseNext(PackedMyProductsInfo data) {
                onMyProductInfoLoaded(data);
            }
        });
    }

    /**
     * Requests owned products, passing the latest buy date recorded in the local database as the
     * query point.
     */
    private void loadBuySongList() {

        DBManager dbManager = DBManager.Holder.getInstance();

        String pointDate = dbManager.getLatestBuyDateForMyOwnProduct();
        Observable<PackedData<List<OwnProduct>>> observable = AppModelManager.shared().getMyOwnProducts(pointDate);


        subscribe(observable, new RxUtils.ResponseSubscriber<List<OwnProduct>>(getContext(), false) {
            @Override
            public void onResponseNext(List<OwnProduct> data) {



            }
        });


    }

    /**
     * Writes counts into the subtitles of the purchases, favorites and downloads rows, using zero
     * when the response is null, then shows playlists. Saved playlists are diffed in at once when
     * there are any; otherwise MySongDataManager is asked to upload, and receiveEvent handles the
     * sync success and failure events.
     */
    @UiThread
    private void onMyProductInfoLoaded(PackedMyProductsInfo data) {
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_MY_PRODUCT_ITEM) {
                element.subTitle = String.format(itemSubtitleTemplate, data != null ? data.getPurchasedProductCount() : 0);
                // Row ids are unchanged, so a single-item change notification at the row's
                // position is enough.
                listView.getAdapter().notifyItemChanged(this.data.indexOf(element));
            }
            if (element.id == ID_ITEM_FAVORITE_ITEM) {
                element.subTitle = String.format(itemSubtitleTemplate, data != null ? data.getFavoriteProductCount() : 0);
                listView.getAdapter().notifyItemChanged(this.data.indexOf(element));
            }
            if (element.id == ID_ITEM_MY_DOWNLOAD_ITEM) {
                element.subTitle = String.format(itemSubtitleTemplate, data != null ? data.getMyDownloadedProductCount() : 0);
                listView.getAdapter().notifyItemChanged(this.data.indexOf(element));
            }
        }

        PackedPlaylist myPlaylist = SharedPrefManager.shared(GartetorApplication.getApp()).getUserPlayList();


        // The loading row is dropped before the branch, so it disappears even when no playlists
        // are saved yet.
        removePlaylistLoadingItem();

        if (myPlaylist.getPlaylists() != null && myPlaylist.getPlaylists().size() > 0) {
            onPlaylistLoaded(myPlaylist.getPlaylists());
        } else {
            MySongDataManager.Holder.getInstance().upload();
        }
    }

    /**
     * Removes the loading row if present and notifies its old position; when it is already gone
     * nothing happens, so repeated calls do no harm.
     */
    @UiThread
    private void removePlaylistLoadingItem() {
        int index = -1;
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_PLAYLIST_LOADING) {
                index = this.data.indexOf(element);
                break;
            }
        }
        if (index != -1) {
            this.data.remove(index);
            listView.getAdapter().notifyItemRemoved(index);
        }
    }

    /**
     * Position of the downloads row, or -1 if absent; onMyCourseLoaded uses it as the anchor for
     * course rows.
     */
    private int getMyDownloadIndex() {
        int index = -1;
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_MY_DOWNLOAD_ITEM) {
                index = this.data.indexOf(element);
                break;
            }
        }
        return index;
    }


    /**
     * Returns -1 while no course title exists, which tells onMyCourseLoaded to insert one.
     */
    private int getMyCourseTitleIndex() {
        int index = -1;
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_MY_COURSE_TITLE) {
                index = this.data.indexOf(element);
                break;
            }
        }
        return index;
    }

    private int getMyFavoriteIndex() {
        int index = -1;
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_FAVORITE_ITEM) {
                index = this.data.indexOf(element);
                break;
            }
        }
        return index;
    }

    /**
     * Replaces playlistList with the given playlists, diffs them into the rows, and rebinds the
     * playlist title row. Any exception during the diff is printed and swallowed, leaving the rows
     * as they were at that point.
     */
    private void onPlaylistLoaded(@NonNull List<Playlist> playlists) {
        try {
            playlistList.clear();
            playlistList.addAll(playlists);
            syncPlaylistListToAdapterData();
            for (AdapterData element : this.data) {
                if (element.id == ID_ITEM_PLAYLIST_TITLE) {
                    listView.getAdapter().notifyItemChanged(this.data.indexOf(element));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Diffs playlistList against the rows after the favorites entry in three passes. Delete
     * removes tail rows whose id matches no playlist, including the loading row; insert adds each
     * missing playlist at its index in the playlist order; update swaps in the new row object
     * where pin, title or subtitle differ. Example: tail [A, C] and playlists [A, B, C]: nothing
     * is deleted, B goes in at tail index 1 giving [A, B, C], and A and C are replaced only if
     * their text or pin changed.
     */
    private void syncPlaylistListToAdapterData() {
        List<AdapterData> playListData = new ArrayList<>();
        for (Playlist playlist : playlistList) {
            List<PlaylistProductTable> products = playlist.getPlaylistProducts();
            // The subtitle is the product count, zero when the product list is null or empty;
            // playlist rows enable the action button.
            AdapterData element = AdapterData.createItemData(getAdapterDataId(playlist),
                R.drawable.ic_my_product_playlist,
                playlist.getName(),
                String.format(itemSubtitleTemplate, products == null || products.size() == 0 ? 0 : products.size()),
                true);
            element.pinned = playlist.isPinned();
            playListData.add(element);
        }

        // DELETE
        List<AdapterData> subData = this.data.subList(getPlaylistStartIndex(), this.data.size());
        // Rows to delete are collected first, since removing from data while iterating a subList
        // view of it would throw.
        List<AdapterData> deleteData = new ArrayList<>();
        for (AdapterData row : subData) {
            AdapterData found = findAdapterDataInList(row.id, playListData);
            if (found == null) {
                deleteData.add(row);
            }
        }
        for (AdapterData row : deleteData) {
            // The index is read before removal so notifyItemRemoved gets the old position.
            int index = this.data.indexOf(row);
            this.data.remove(row);
            listView.getAdapter().notifyItemRemoved(index);
        }

        // The subList is taken again because removing through data invalidates the earlier view.
        subData = this.data.subList(getPlaylistStartIndex(), this.data.size());
        // INSERT
        for (AdapterData row : playListData) {
            AdapterData found = findAdapterDataInList(row.id, subData);
            if (found == null) {
                // Adding through the subList writes into data, so the row lands at the tail start
                // plus its playlist index; data.indexOf then gives the absolute position to
                // notify.
                subData.add(playListData.indexOf(row), row);
                listView.getAdapter().notifyItemInserted(this.data.indexOf(row));
            }
        }

        // UPDATE
        subData = this.data.subList(getPlaylistStartIndex(), this.data.size());
        for (AdapterData row : subData) {
            // After the insert pass every tail row has a matching playlist, so found is not null
            // here.
            AdapterData found = findAdapterDataInList(row.id, playListData);
            boolean modified = false;
            if (row.pinned != found.pinned) { modified = true; }
            if (!TextUtils.equals(row.title, found.title)) { modified = true; }
            if (!TextUtils.equals(row.subTitle, found.subTitle)) { modified = true; }
            if (modified) {
                // set is not a structural change, so the subList stays valid while rows are
                // swapped.
                this.data.set(this.data.indexOf(row), found);
                listView.getAdapter().notifyItemChanged(this.data.indexOf(found));
            }
        }

    }

    /**
     * Requests a share link for the playlist and opens the share board once it arrives.
     */
    private void sharePlaylist(Playlist data) {
        final String playlistId = data.getId();
        Observable<PackedData<SharedPlaylistLink>> observable = AppModelManager.shared().sharePlaylist(playlistId);
        subscribe(observable, new RxUtils.ResponseSubscriber<SharedPlaylistLink>(getContext()) {
            @Override
            public void onResponseNext(SharedPlaylistLink sharedPlaylistLink) {
                onSharePlaylistResult(data, sharedPlaylistLink);
            }
        });
    }

    /**
     * Builds the share payload from the link and the current user's nickname, which is empty when
     * no user is stored; a missing playlist or link ends the flow without a message.
     */
    private void onSharePlaylistResult(Playlist playlistData, SharedPlaylistLink sharedPlaylistLink) {
        if (playlistData == null) { return; }
        if (sharedPlaylistLink == null) { return;}

        GartetorUser profile = UserUtils.getUser(getContext());
        String author = profile == null ? "" : profile.getNickName();
        ShareEntity shareData = new ShareEntity(author,
                4,
                sharedPlaylistLink.getSharedId(),
                sharedPlaylistLink.getTitle(),
                getContext().getString(R.string.store_hot_title_single, playlistData.getProductsCount()),
                R.drawable.ic_share_logo);

        // The share board is built for each share with its own data; the open call then shows it.
        mShareAction = UShareUtiles.showShareDialog(
            getContext(),
            shareData,
            new UShareUtiles.CustomShareListener(getContext()));
        mShareAction.open(UShareUtiles.getShareBoardConfig(getContext()));
    }

    /**
     * First index after the favorites row, where playlist rows begin; it returns 0 when favorites
     * is absent, which would make the whole list the playlist tail.
     */
    private int getPlaylistStartIndex() {
        int favoriteIndex = 0;
        for (AdapterData element : this.data) {
            if (element.id == ID_ITEM_FAVORITE_ITEM) {
                favoriteIndex = this.data.indexOf(element) + 1;
                break;
            }
        }
        return favoriteIndex;
    }

    /**
     * The same playlist id always yields the same row id, which getPlaylistByAdapterId relies on
     * when mapping rows back.
     */
    private long getAdapterDataId(Playlist data) {
        return ID_BASE_PLAYLIST + data.getId().hashCode();
    }

    private long getAdapterDataId(Course data) {
        return ID_BASE_COURSE_LIST + data.getSeriesId();
    }

    /**
     * Reverse lookup by recomputing each playlist's row id; it returns null for fixed, course and
     * loading rows, which is how callers tell playlist rows apart.
     */
    private Playlist getPlaylistByAdapterId(long id) {
        if (playlistList == null) { return null; }
        for (Playlist playlist : playlistList) {
            if (getAdapterDataId(playlist) == id) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Linear search by id; returns null for a null or empty list or when no row matches.
     */
    private AdapterData findAdapterDataInList(long id, List<AdapterData> dataList) {
        if (dataList == null || dataList.size() == 0) { return null; }
        for (AdapterData data : dataList) {
            if (id == data.id) {
                return data;
            }
        }
        return null;
    }

    /**
     * Handles the action, delete, edit and share buttons of a row. The add action applies only to
     * the playlist title row: the new playlist gets a random UUID, is registered with an empty
     * song list, and then the product picker opens for it. Delete, edit and share do nothing
     * unless the row is a playlist.
     */
    private void onButtonClicked(AdapterData item, int buttonId) {
        Playlist playlist = getPlaylistByAdapterId(item.id);
        switch (buttonId) {
            case R.id.action_button: {
                if (item.id == ID_ITEM_PLAYLIST_TITLE) {
                    PlaylistUtils.openPlaylistCreator(getContext(), new PlaylistUtils.OnNameConformedListener() {
                        @Override
                        public void onNameConformed(String name) {
                            String playlistId = UUID.randomUUID().toString();
                            Playlist playlist = new Playlist();
                            playlist.setId(playlistId);
                            playlist.setName(name);
                            MySongDataManager.Holder.getInstance().addNewPlayList(playlistId, name, new ArrayList<String>());
                            Intent intent = PlaylistUtils.gotoSelectProductFromPlaylist(getContext(), playlist);
                            getActivity().startActivity(intent);
                        }
                    });
                }
            }
            break;
            case R.id.delete: {
                if (playlist != null) {
                    MySongDataManager.Holder.getInstance().deletePlayList(playlist.getId());
                }
            }
            break;
            case R.id.edit: {
                if (playlist != null) {
                    ActionFlowUtils.openPlaylistEditor(
                            getContext(),
                            playlist.getId(),
                            playlist.getName(),
                            new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                PackedPlaylist packedPlaylist = SharedPrefManager.shared(getContext()).getUserPlayList();
                                // After editing, the saved playlists are read again and diffed
                                // into the rows.
                                onPlaylistLoaded(packedPlaylist.getPlaylists());
                            }
                    });
                }
            }
            break;
            case R.id.share: {
                if (playlist != null) {
                    sharePlaylist(playlist);
                }
            }
            break;
        }
    }

    /**
     * Routes a row tap, checking favorites first, then a course row, then a playlist row, and last
     * the purchases and downloads rows; other rows, such as the loading row, are ignored.
     */
    private void onItemClicked(AdapterData data) {
        if (data.id == ID_ITEM_FAVORITE_ITEM) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getContext().getApplicationContext(), MyFavoriteActivity.class);
            startActivity(intent);
            return;
        }

        if (data.course != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(Extra.COURSE_DATA, data.course);
            intent.setClass(getContext().getApplicationContext(), MyGradeCourseActivity.class);
            startActivity(intent);
            return;
        }

        Playlist playlist = getPlaylistByAdapterId(data.id);
        if (playlist != null) {
            PlaylistUtils.gotoPlaylistContent(getContext(), playlist.getId(), playlist.getName());
            return;
        }

        // The ids are cast to int for the switch; the fixed ids are small, so the cast keeps them
        // intact.
        switch ((int) data.id) {
            case (int) ID_ITEM_MY_PRODUCT_ITEM:
            case (int) ID_ITEM_MY_DOWNLOAD_ITEM: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                switch ((int) data.id) {
                    case (int) ID_ITEM_MY_PRODUCT_ITEM:
                        intent.setClass(getContext().getApplicationContext(), MyProductListActivity.class);
                        break;
                    case (int) ID_ITEM_MY_DOWNLOAD_ITEM:
                        intent.setClass(getContext().getApplicationContext(), MyDownloadListActivity.class);
                        break;
                }
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onRefresh() {
        MySongDataManager.Holder.getInstance().upload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mShareAction != null) {
            mShareAction.close();
        }
    }

    /**
     * One row of the list: view type, stable id, texts, icon, action-button flag, pin state, and,
     * for course rows, the Course. Rows are compared by identity in removeAll and indexOf, so each
     * object stands for one position.
     */
    private static class AdapterData {

        static final int VIEW_TYPE_TITLE = 1;
        static final int VIEW_TYPE_ITEM = 2;
        static final int VIEW_TYPE_LOADING = 3;

        int viewType;
        long id;
        String title;
        String subTitle;
        int iconRes;
        boolean actionButtonEnabled;
        boolean pinned;

        Course course;


        static AdapterData createTitleData(long id, String title, boolean actionButtonEnabled) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_TITLE;
            data.id = id;
            data.title = title;
            data.actionButtonEnabled = actionButtonEnabled;
            return data;
        }

        static AdapterData createItemData(long id, int iconRes, String title, String subTitle, boolean actionButtonEnabled) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_ITEM;
            data.id = id;
            data.iconRes = iconRes;
            data.title = title;
            data.subTitle = subTitle;
            data.actionButtonEnabled = actionButtonEnabled;
            return data;
        }

        /**
         * Same as the five-argument factory, but also attaches the course that marks the row as a
         * course row.
         */
        static AdapterData createItemData(long id, int iconRes, String title, String subTitle, boolean actionButtonEnabled, Course course) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_ITEM;
            data.id = id;
            data.iconRes = iconRes;
            data.title = title;
            data.subTitle = subTitle;
            data.actionButtonEnabled = actionButtonEnabled;
            data.course = course;
            return data;
        }

        /**
         * Loading rows carry only a type and an id.
         */
        static AdapterData createLoadingData(long id) {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_LOADING;
            data.id = id;
            return data;
        }

    }

    /**
     * Adapter over data that also handles drag-drop callbacks and clicks from item and title
     * views. draggingPosition and theLastDragPosition let onBindViewHolder clear the background of
     * the row being dragged and restore it once the drag ends.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
        implements
            DraggableItemAdapter<ListAdapter.MyViewHolder>,
            RecyclerViewDragDropManager.OnItemDragEventListener,
            View.OnClickListener,
            MyProductItemView.OnClickListener,
            MyProductItemTitleView.OnClickListener {

        /**
         * Position being dragged, or NO_POSITION when no drag is running.
         */
        private int draggingPosition = RecyclerView.NO_POSITION;
        /**
         * Position whose background was cleared for the current or last drag.
         */
        private int theLastDragPosition = RecyclerView.NO_POSITION;

        class MyViewHolder extends AbstractDraggableItemViewHolder {
            public MyViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onItemDragStarted(int position) {
            draggingPosition = position;
        }

        @Override
        public void onItemDragPositionChanged(int fromPosition, int toPosition) {

        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            draggingPosition = RecyclerView.NO_POSITION;
        }

        /**
         * Only unpinned playlist rows may be dragged; fixed, course and loading rows and pinned
         * playlists refuse.
         */
        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            AdapterData element = data.get(position);
            Playlist playlist = getPlaylistByAdapterId(element.id);
            return playlist != null && !playlist.isPinned();
        }

        /**
         * Mirrors a drop in playlistList and data, then stores the new order. The target index is
         * read before the source is removed. Example: playlists [P pinned, A, B, C] with C dropped
         * on A give target index 1, list [P, C, A, B], and order 0 sent for C.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            Playlist sourcePlaylist = getPlaylistByAdapterId(data.get(fromPosition).id);
            Playlist targetPlaylist = getPlaylistByAdapterId(data.get(toPosition).id);

            if (sourcePlaylist == null || targetPlaylist == null) { return; }

            int targetPlaylistNewIndex = playlistList.indexOf(targetPlaylist);
            if (targetPlaylistNewIndex == -1) { return; }
            playlistList.remove(sourcePlaylist);
            playlistList.add(targetPlaylistNewIndex, sourcePlaylist);

            AdapterData targetItem = data.remove(fromPosition);
            data.add(toPosition, targetItem);

            // a pinned playlist at the head is not counted in the stored order
            if (playlistList.get(0).isPinned()) {
                ProductManager.shared().updatePlaylistOrder(sourcePlaylist.getId(), targetPlaylistNewIndex - 1);
            } else {
                ProductManager.shared().updatePlaylistOrder(sourcePlaylist.getId(), targetPlaylistNewIndex);
            }

        }

        /**
         * Same rule as starting a drag: drops land only on unpinned playlist rows, so pinned and
         * non-playlist rows keep their places.
         */
        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            AdapterData element = data.get(dropPosition);
            Playlist playlist = getPlaylistByAdapterId(element.id);
            return playlist != null && !playlist.isPinned();
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            return null;
        }

        @Override
        public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {

        }

        /**
         * Button taps from row views arrive with the row id; the first row with that id goes to
         * onButtonClicked.
         */
        @Override
        public void onClick(long id, int buttonId) {
            for (AdapterData element : data) {
                if (element.id == id) {
                    onButtonClicked(element, buttonId);
                    break;
                }
            }
        }

        /**
         * The row is read from the view tag set in onBindViewHolder, and only item views route to
         * onItemClicked. The VdsAgent call passes the click to the GrowingIO agent.
         */
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            AdapterData item = (AdapterData) v.getTag();
            if (v instanceof MyProductItemView) {
                onItemClicked(item);
            }
        }

        @Override
        public int getItemViewType(int position) {
            AdapterData item = data.get(position);
            return item.viewType;
        }

        /**
         * Title and item views are built in code with this adapter as their action listener;
         * loading rows inflate the progress-bar layout.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case AdapterData.VIEW_TYPE_TITLE: {
                    MyProductItemTitleView titleView = new MyProductItemTitleView(parent.getContext());
                    view = titleView;
                    titleView.setActionClickListener(this);
                } break;
                case AdapterData.VIEW_TYPE_ITEM: {
                    MyProductItemView myProductItemView = new MyProductItemView(parent.getContext());
                    view = myProductItemView;
                    myProductItemView.setActionClickListener(this);
                } break;
                case AdapterData.VIEW_TYPE_LOADING: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_progressbar, parent, false);
                } break;
            }
            return new MyViewHolder(view);
        }

        /**
         * Binds title and item rows; loading rows need no binding.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            AdapterData item = data.get(position);
            switch (item.viewType) {
                case AdapterData.VIEW_TYPE_TITLE: {
                    MyProductItemTitleView view = (MyProductItemTitleView) holder.itemView;
                    view.setTitle(item.title);
                    view.setProductId(item.id);
                    view.enableActionButton(item.actionButtonEnabled);
                }
                break;
                case AdapterData.VIEW_TYPE_ITEM: {
                    MyProductItemView view = (MyProductItemView) holder.itemView;
                    // The first bind of the dragged position clears its background once; after the
                    // drag, the next bind of that position restores the default background and
                    // resets the marker.
                    if (draggingPosition != RecyclerView.NO_POSITION && draggingPosition != theLastDragPosition && draggingPosition == position) {
                        view.setBackgroundResource(0);
                        theLastDragPosition = draggingPosition;
                    } else if (draggingPosition == RecyclerView.NO_POSITION && theLastDragPosition == position) {
                        view.setBackgroundResource(R.drawable.bg_states_transparent);
                        theLastDragPosition = RecyclerView.NO_POSITION;
                    }
                    view.setCoverView(item.iconRes);
                    view.setTitle(item.title);
                    view.setSubTitle(item.subTitle);
                    // A null subtitle hides the line, while an empty one stays visible.
                    if (item.subTitle == null) {
                        view.setSubTitleVisibility(false);
                    } else {
                        view.setSubTitleVisibility(true);
                    }
                    view.setProductId(item.id);
                    view.enableActionButton(item.actionButtonEnabled);
                    view.setPin(item.pinned);
                    view.setOnClickListener(this);
                    view.setTag(item);
                }
                break;
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * The row id serves as the stable id, so ids in data must be unique.
         */
        @Override
        public long getItemId(int position) {
            return data.get(position).id;
        }
    }
}
