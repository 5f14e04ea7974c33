/*
 * Builds a friends screen as one RecyclerView whose rows all come from the flat list in data. The
 * rows are a header with an invite button and a search box, loading placeholders, and titled
 * sections of waiting, current, recommended or searched users. Binding a loading row starts its
 * request, either the fetch of all related users or a keyword search. The reply replaces that
 * placeholder with rebuilt sections and notifies the adapter. Each section owns a block of ids, so
 * rows keep stable ids and a whole section can be cleared by id range. Replies that arrive while
 * the activity is paused are ignored.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.PackedBanzdoUserRelations;
import com.milador.musicplayalong.common.appwidget.GartetorActivity;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.List;

public class MyFriendListActivity extends GartetorActivity implements TextView.OnEditorActionListener
{
    /**
     * Width of the id block each section owns. The section title takes the block's first id and
     * its users take the ids after it.
     */
    private static final int LIST_RANGE = 10000;
    private static final long ID_ITEM_HEADER = 1;
    private static final long ID_ITEM_LOADING_ALL = 2;
    private static final long ID_ITEM_LOADING_SEARCH = 3;
    /**
     * Section ids are multiples of LIST_RANGE, so the small ids of the header and the two loading
     * rows never fall inside any section's block.
     */
    private static final long ID_ITEM_WAITING_LIST = 1 * LIST_RANGE;
    private static final long ID_ITEM_FRIEND_LIST = 2 * LIST_RANGE;
    private static final long ID_ITEM_RECOMMEND_LIST = 3 * LIST_RANGE;
    private static final long ID_ITEM_SEARCH_LIST = 4 * LIST_RANGE;
    /**
     * Flat backing list for the adapter. It is changed only on the UI thread, and each batch of
     * edits is followed by notifyDataSetChanged.
     */
    private List<AdapterData> data = new ArrayList<>();
    private ListAdapter adapter;
    /**
     * True between onResume and onPause. Both result callbacks check it and drop results that
     * arrive while paused.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_friend_actionbar_title), true, null);
        setContentView(R.layout.my_friend_list_layout);

        RecyclerView listView = (RecyclerView) findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new ListAdapter();
        // Stable ids come from AdapterData.id, which lets RecyclerView match rows across the full
        // notifyDataSetChanged refreshes used here.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);

        AppUtils.isDebuggable(getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // On the first resume the placeholder rows are only queued. Binding the loading row is
        // what starts the fetch, in onBindViewHolder. Later resumes refetch directly, unless search
        // rows are showing, which also picks up results dropped while paused.
        if(data.isEmpty())
        {
            data.add(AdapterData.createHeaderData(ID_ITEM_HEADER));
            data.add(AdapterData.createLoadingData(ID_ITEM_LOADING_ALL,""));
        }
        else
        {
            boolean searching = false;
            for (AdapterData d : data)
            {
                // A pending search placeholder counts as searching, and so does any row in the
                // search block (ids from 40000 up).
                if (d.id == ID_ITEM_LOADING_SEARCH || d.id >= ID_ITEM_SEARCH_LIST)
                {
                    searching = true;
                    break;
                }
            }
            if (!searching)
            {
                loadAllRelatingUsers();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    private void inviteFriend()
    {
        final String appLink = "http://a.app.qq.com/o/simple.jsp?pkgname=com.milador.musicplayalong";
        Intent shareIntent = new ShareChooser.Builder(this)
                .setSubject(getString(R.string.invite_friend_share_message))
                .setText(getString(R.string.invite_friend_share_message) + appLink)
                .setData(appLink)
                .setMimeType("text/plain")
                .setExcludedGartetor(true)
                .build()
                .startCreating();

        // Wrapping the share intent in ACTION_PICK_ACTIVITY returns the picked target to
        // onActivityResult instead of launching it directly.
        Intent chooserIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        startActivityForResult(chooserIntent, 10008);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Only the invite chooser's request code is handled. The picked intent in data is
            // passed on, and a cancelled pick does nothing.
            case 10008:
                if (resultCode == RESULT_OK)
                {
                    ProductCardUtils.onProductShareActivitySelected(this, data);
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Both the search and the done keys submit. Any other action returns false, so the editor
        // handles it itself.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
        {
            String input = v.getEditableText().toString();
            // Empty input still consumes the key by returning true, but changes nothing.
            if (!TextUtils.isEmpty(input))
            {
                // Hide the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                v.clearFocus();
                // Clears every section, including earlier search results, so only the search
                // results show below the header. The all-users placeholder is not removed here.
                removeItemByRange(ID_ITEM_WAITING_LIST, ID_ITEM_WAITING_LIST + LIST_RANGE - 1);
                removeItemByRange(ID_ITEM_FRIEND_LIST, ID_ITEM_FRIEND_LIST + LIST_RANGE - 1);
                removeItemByRange(ID_ITEM_RECOMMEND_LIST, ID_ITEM_RECOMMEND_LIST + LIST_RANGE - 1);
                removeItemByRange(ID_ITEM_SEARCH_LIST, ID_ITEM_SEARCH_LIST + LIST_RANGE - 1);
                // The placeholder carries the keyword. Once notifyDataSetChanged rebinds the list,
                // binding this row calls searchUser, which starts the search.
                data.add(AdapterData.createLoadingData(ID_ITEM_LOADING_SEARCH, input));
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        return false;
    }

    private void loadAllRelatingUsers()
    {
        // The subscriber's onResponseNext hands the packed relations to onLoadedAllRelatingUsers.
        subscribe(AppModelManager.shared().asyncFetchAllRelatingUsers(),
                new RxUtils.ResponseSubscriber<PackedBanzdoUserRelations>(this)
                {
                    @Override
                    public void onResponseNext(PackedBanzdoUserRelations packed)
                    {
                        onLoadedAllRelatingUsers(packed);
                    }
                });
    }

    @UiThread
    private void onLoadedAllRelatingUsers(PackedBanzdoUserRelations packed)
    {
        // A reply that arrives while paused is dropped. The next onResume fetches again.
        if (!resumed)
        {
            return;
        }
        // Each section is rebuilt by updateUserList and appended in call order: waiting, then
        // friends, then recommended. One notify then covers all the changes.
        removeItemById(ID_ITEM_LOADING_ALL);
        updateUserList(ID_ITEM_WAITING_LIST, packed.getComfirmmingList());
        updateUserList(ID_ITEM_FRIEND_LIST, packed.getMyFriends());
        updateUserList(ID_ITEM_RECOMMEND_LIST, packed.getRecommendList());
        adapter.notifyDataSetChanged();
    }

    @UiThread
    private void removeItemById(long id)
    {
        // Only the first row with the id is removed. A missing id leaves the list unchanged.
        int index = -1;
        for (AdapterData d : data)
        {
            if (d.id == id)
            {
                index = data.indexOf(d);
                break;
            }
        }
        if (index != -1)
        {
            data.remove(index);
        }
    }

    @UiThread
    private void removeItemByRange(long beginId, long endId)
    {
        // Matches are gathered first and removed afterwards, because removing from data inside the
        // for-each over it would throw ConcurrentModificationException.
        List<AdapterData> toRemove = new ArrayList<>();
        for (AdapterData d : data)
        {
            // The range is half-open: beginId is included and endId is excluded.
            if (d.id >= beginId && d.id < endId)
            {
                toRemove.add(d);
            }
        }
        if (!toRemove.isEmpty())
        {
            int index = -1;
            for (AdapterData d : toRemove)
            {
                index = data.indexOf(d);
                data.remove(index);
            }
        }
    }

    @UiThread
    private void updateUserList(long listId, List<GartetorUser> userList)
    {
        // The section's old rows are removed first, so a refresh with fewer users, or none, leaves
        // no stale rows behind.
        removeItemByRange(listId, listId + LIST_RANGE - 1);

        // A null or empty list leaves the section out entirely, title included.
        if(userList == null || userList.isEmpty())
        {
            return;
        }

        List<AdapterData> listUserList = new ArrayList<>();

        // The title text is chosen by section id. The search section, and any other id, gets an
        // empty title.
        AdapterData header =
                listId == ID_ITEM_WAITING_LIST
                ? AdapterData.createTitleData(listId, getString(R.string.my_friend_label_waiting))
                : listId == ID_ITEM_FRIEND_LIST
                  ? AdapterData.createTitleData(listId, getString(R.string.my_friend_label_mine))
                  : listId == ID_ITEM_RECOMMEND_LIST
                    ? AdapterData.createTitleData(listId, getString(R.string.my_friend_label_recommend))
                    : AdapterData.createTitleData(listId, "");
        listUserList.add(header);

        for (GartetorUser bu : userList)
        {
            // The row id is listId + 1 + the user's index. For example, the third friend gets
            // 20000 + 1 + 2 = 20003, one past the title at 20000.
            listUserList.add(AdapterData.createItemData(
                    listId + 1 + userList.indexOf(bu),
                    bu.getNickName(),
                    bu.getMotto(),
                    bu.getHeadShot(),
                    getString(R.string.my_friend_view_count, bu.getViews()),
                    bu));
        }

        // The new section goes at the end of data, after whatever rows are already there.
        data.addAll(listUserList);
    }

    private void gotoUserHomePage(GartetorUser gartetorUser)
    {
        startActivity(UserUtils.gotoUserHome(this, gartetorUser.getUserId()));
    }

    private void searchUser(String keyword)
    {
        subscribe(AppModelManager.shared().searchGartetorUsers(keyword),
                new RxUtils.ResponseSubscriber<List<GartetorUser>>(this)
                {
                    @Override
                    public void onResponseNext(List<GartetorUser> userList)
                    {
                        onSearchUser(userList);
                    }
                });
    }

    @UiThread
    private void onSearchUser(List<GartetorUser> userList)
    {
        if (!resumed)
        {
            return;
        }
        // Longer results are cut in place to the first 500. For 650 results, subList(500, 650) is
        // cleared, leaving 500.
        if (userList != null && userList.size() > 500)
        {
            // only contain top 500 result
            userList.subList(500, userList.size()).clear();
        }
        // The placeholder is swapped for the result rows and the list is redrawn before the
        // empty-result toast is shown.
        removeItemById(ID_ITEM_LOADING_SEARCH);
        updateUserList(ID_ITEM_SEARCH_LIST, userList);
        adapter.notifyDataSetChanged();
        if(userList == null || userList.isEmpty())
        {
            AlertDialogUtils.showIconWithTextToast(
                    this,
                    0,
                    getString(R.string.my_friend_search_no_friend),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * One row model serves all four view types. Only the fields used by its viewType are set, and
     * the rest stay null.
     */
    private static class AdapterData
    {
        static final int VIEW_TYPE_HEADER = 1;
        static final int VIEW_TYPE_TITLE = 2;
        static final int VIEW_TYPE_LOADING = 3;
        static final int VIEW_TYPE_ITEM = 4;

        int viewType;
        long id;
        String title;
        String searchKeyWord;
        String nickName;
        String motto;
        String viewCount;
        String headShotUrl;
        GartetorUser gartetorUser;

        static AdapterData createHeaderData(long id)
        {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_HEADER;
            data.id = id;
            return data;
        }

        /**
         * The keyword matters only for the search placeholder. The all-users placeholder is
         * created with an empty string.
         */
        static AdapterData createLoadingData(long id,String keyWord)
        {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_LOADING;
            data.id = id;
            data.searchKeyWord = keyWord;
            return data;
        }

        static AdapterData createTitleData(long id, String title)
        {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_TITLE;
            data.id = id;
            data.title = title;
            return data;
        }

        /**
         * The user object is kept so a click on the row can open that user's home page.
         */
        static AdapterData createItemData(long id, String nickName,
                                          String motto, String headShotUrl,
                                          String viewCount,
                                          GartetorUser gartetorUser)
        {
            AdapterData data = new AdapterData();
            data.viewType = VIEW_TYPE_ITEM;
            data.id = id;
            data.nickName = nickName;
            data.motto = motto;
            data.headShotUrl = headShotUrl;
            data.viewCount = viewCount;
            data.gartetorUser = gartetorUser;
            return data;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder>
    {
        /**
         * The placeholder avatar is built lazily by the first item holder. It is then shared by
         * every item row while loading and on failure.
         */
        Drawable defaultHeadShot;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = getLayoutInflater();
            View itemView = null;
            switch (viewType)
            {
                case AdapterData.VIEW_TYPE_HEADER:
                {
                    itemView = inflater.inflate(R.layout.my_friend_list_header_layout, parent, false);
                    itemView.findViewById(R.id.invite_button).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        @Instrumented
                        public void onClick(View v)
                        {
                            // Each click is passed to VdsAgent before it is handled, both here and
                            // on item rows.
                            VdsAgent.onClick(this, v);
                            inviteFriend();
                        }
                    });

                    EditText searchEdit = (EditText) itemView.findViewById(R.id.search_edit);
                    // The activity is the editor listener, so a search submitted from the header
                    // reaches onEditorAction.
                    searchEdit.setOnEditorActionListener(MyFriendListActivity.this);
                    break;
                }
                case AdapterData.VIEW_TYPE_LOADING:
                {
                    itemView = inflater.inflate(R.layout.list_item_progressbar, parent, false);
                    break;
                }
                case AdapterData.VIEW_TYPE_TITLE:
                {
                    itemView = inflater.inflate(R.layout.my_friend_list_title_layout, parent, false);
                    break;
                }
                case AdapterData.VIEW_TYPE_ITEM:
                {
                    itemView = inflater.inflate(R.layout.my_friend_list_item_layout, parent, false);
                    itemView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        @Instrumented
                        public void onClick(View v)
                        {
                            VdsAgent.onClick(this, v);
                            // The tag is the row's user, set in onBindViewHolder. Any other tag is
                            // ignored.
                            Object tag = v.getTag();
                            if (tag instanceof GartetorUser)
                            {
                                GartetorUser user = (GartetorUser) tag;
                                gotoUserHomePage(user);
                            }
                        }
                    });
                    break;
                }
            }
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            AdapterData d = data.get(position);

            switch (d.viewType)
            {
                case AdapterData.VIEW_TYPE_LOADING:
                {
                    // Binding a loading row is what starts its request. The row stays until the
                    // reply removes it.
                    if(d.id == ID_ITEM_LOADING_ALL)
                    {
                        loadAllRelatingUsers();
                    }
                    if(d.id == ID_ITEM_LOADING_SEARCH)
                    {
                        searchUser(d.searchKeyWord);
                    }
                    break;
                }
                case AdapterData.VIEW_TYPE_TITLE:
                {
                    holder.titleView.setText(d.title);
                    break;
                }
                case AdapterData.VIEW_TYPE_ITEM:
                {
                    holder.nicknameView.setText(d.nickName);
                    holder.mottoView.setText(d.motto);
                    holder.viewCountView.setText(d.viewCount);
                    // The image view's tag holds the last requested URL. The avatar is loaded only
                    // when the URL differs, so rebinding the same row does not restart the
                    // download.
                    if (holder.headShotImageView.getTag() == null
                            || !(holder.headShotImageView.getTag() instanceof String)
                            || !TextUtils.equals((String)holder.headShotImageView.getTag(), d.headShotUrl))
                    {
                        holder.headShotImageView.setTag(d.headShotUrl);
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(defaultHeadShot)
                                .showImageOnFail(defaultHeadShot)
                                .preProcessor(new BitmapProcessor()
                                {
                                    @Override
                                    public Bitmap process(Bitmap bitmap)
                                    {
                                        // Each decoded avatar is cropped before display. The
                                        // original is recycled only when a new bitmap came back,
                                        // since the returned bitmap must still be usable.
                                        Bitmap croppedBitmap =
                                                BitmapUtils.getCroppedBitmapV3(bitmap, 0, 0);
                                        if(croppedBitmap != bitmap)
                                        {
                                            bitmap.recycle();
                                        }
                                        return croppedBitmap;
                                    }
                                })
                                .build();

                        ImageLoaderManager.getInstance(MyFriendListActivity.this).displayImage(d.headShotUrl,
                                holder.headShotImageView,
                                options);
                    }

                    // Item views are recycled, so the user tag is reset on every bind for the
                    // click listener to read.
                    holder.itemView.setTag(d.gartetorUser);
                    break;
                }
            }
        }
        @Override
        public int getItemCount()
        {
            return data.size();
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the row's id from the block scheme, which backs the stable ids.
            return data.get(position).id;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returns the AdapterData view type, which onCreateViewHolder and MyViewHolder switch
            // on.
            return data.get(position).viewType;
        }

        class MyViewHolder extends RecyclerView.ViewHolder
        {
            TextView nicknameView;
            TextView mottoView;
            TextView viewCountView;
            ImageView headShotImageView;
            TextView titleView;

            public MyViewHolder(View view, int viewType)
            {
                super(view);
                // Only item and title views get view fields. Header and loading holders keep them
                // null.
                switch (viewType)
                {
                    case AdapterData.VIEW_TYPE_ITEM:
                    {
                        nicknameView = (TextView) view.findViewById(R.id.title_text);
                        mottoView = (TextView) view.findViewById(R.id.message1);
                        viewCountView = (TextView) view.findViewById(R.id.message2);
                        headShotImageView = (ImageView) view.findViewById(R.id.head_image);

                        // The default avatar is decoded and cropped only once per adapter, using
                        // colour a0, then reused by later holders.
                        if (defaultHeadShot == null)
                        {
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_pic);
                            bitmap = BitmapUtils.getCroppedBitmapV3(bitmap,
                                    ContextCompat.getColor(view.getContext(), R.color.a0), 0, 0);
                            defaultHeadShot = new BitmapDrawable(getResources(), bitmap);
                        }
                        break;
                    }
                    case AdapterData.VIEW_TYPE_TITLE:
                    {
                        titleView = (TextView) view.findViewById(R.id.title);
                    }
                    default:
                        break;
                }
            }
        }
    }
}
