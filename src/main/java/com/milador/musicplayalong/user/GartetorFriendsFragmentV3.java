/*
 * Lets the user pick friends from a fetched list, then shares a product or playlist with them,
 * gives one of them a product, or hands one friend back to the caller for a credit gift, depending
 * on the launching intent's action. onActivityCreated reads the action and an id from the intent,
 * starts the friend fetch, and for product gifts builds a credit purchase helper and switches to
 * single selection. The fetched users go into data, the search box narrows them into filterData
 * for the RecyclerView adapter, and selection is stored on the user objects themselves.
 * updateViews redraws the empty hint, the confirm button and the selected-avatar strip only while
 * resumed, and the confirm click branches on the action.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.credit.CreditPurchaseHelperV3;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public class GartetorFriendsFragmentV3 extends MiladorBaseFragment
        implements View.OnClickListener, TextWatcher {
    /**
     * Query parameter of the intent's data URI that carries the product id for the share and gift
     * actions.
     */
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_MEDIA_ID = "media_id";
    /**
     * Query parameter of the data URI that carries the playlist id for both playlist actions.
     */
    private static final String KEY_PLAYLIST_ID = "playlist_id";
    private Button confirmButton;
    private ListAdapter adapter;
    private EditText searchEditText;
    private TextView emptyBackground;
    private LinearLayout selectedListView;
    /**
     * The full friend list as fetched. Selection state lives on these GartetorUser objects, so it
     * survives re-filtering.
     */
    private List<GartetorUser> data = new ArrayList<>();
    /**
     * The users in data whose nickname contains the search text, ignoring case; it is what the
     * adapter shows, and it holds the same objects as data, so a selection made here is seen by
     * getSelectedList.
     */
    private List<GartetorUser> filterData = new ArrayList<>();
    /**
     * Resolved from sharedId when friends load, and only for the gift action; while it is null,
     * confirming a gift does nothing.
     */
    private ProductV3 productGift;
    /**
     * Product or playlist id read from the launching intent; which one it is depends on action.
     */
    private String sharedId;
    /**
     * Created only for the gift action, so it is null for every other action; the lifecycle
     * methods pass resume and pause on to it when it exists.
     */
    private CreditPurchaseHelperV3 creditPurchaseHelper;
    /**
     * True only for the gift action: a row tap then replaces any earlier selection instead of
     * toggling, and updateViews leaves the avatar strip alone.
     */
    private boolean singleSelect;
    private String action;
    /**
     * True between onResume and onPause; updateViews and the image callbacks return early while it
     * is false.
     */
    private boolean resumed;
    /**
     * The friend list request, ended when the screen is destroyed.
     */
    private Subscription friendListSubscription;
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Applies any data or selection change that arrived while paused, since updateViews
        // skipped it then.
        updateViews();
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.resume();
        }
    }

    @Override
    public void onPause() {
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.pause();
        }
        resumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ends the friend fetch so that a late response does not reach onLoadedFriendList after
        // the screen is gone.
        if (friendListSubscription != null) {
            friendListSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Close and confirm are looked up as optional views, while the search box, empty hint,
        // strip and list are used without a null check.
        View root = inflater.inflate(R.layout.glb_friends_popup_frame_v3, container, false);
        View close = root.findViewById(R.id.close_button);
        if(close != null) {
            close.setOnClickListener(this);
        }
        confirmButton = (Button) root.findViewById(R.id.confirm_button);
        if(confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        selectedListView = (LinearLayout) root.findViewById(R.id.selected_list);
        searchEditText = (EditText) root.findViewById(R.id.search_text);
        // Each edit refilters through afterTextChanged.
        searchEditText.addTextChangedListener(this);
        emptyBackground = (TextView) root.findViewById(R.id.empty_background_image);
        RecyclerView listView = (RecyclerView) root.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads filterData, which stays empty until the first fetch returns.
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        AppUtils.isDebuggable(getContext());
        return root;
    }

    /**
     * Redraws everything derived from data and the selection; it runs after a fetch, after each
     * row tap and on every resume.
     */
    private void updateViews() {
        if (!resumed) {
            return;
        }
        if(data.isEmpty()) {
            emptyBackground.setVisibility(View.VISIBLE);
        } else {
            emptyBackground.setVisibility(View.GONE);
        }
        List<GartetorUser> list = getSelectedList();
        // With two friends selected the label is the formatted string filled with 2; with none it
        // is the plain confirm text.
        if(list.size() == 0) {
            confirmButton.setText(R.string.global_button_confirm);
        } else {
            confirmButton.setText(getString(R.string.select_friend_button_confirm, list.size()));
        }
        // Disabled only when friends exist but none is selected; with no friends it stays enabled,
        // because confirm then opens the invite screen. This is what keeps the gift and credit
        // branches of onClick from reading a first selection that is not there.
        if(!data.isEmpty() && list.isEmpty()) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
        if(!singleSelect) {
            // The strip is rebuilt from scratch on each call; users whose headshot has not loaded
            // yet show the placeholder icon.
            selectedListView.removeAllViews();
            LayoutInflater li = LayoutInflater.from(getContext());
            for(GartetorUser item : list) {
                View itemView = li.inflate(R.layout.friend_list_head_image, selectedListView, false);
                if(item.getHeadShotBitmap() == null ) {
                    ((ImageView)itemView.findViewById(R.id.head_image)).setImageResource(R.drawable.ic_popup_user);
                } else {
                    ((ImageView)itemView.findViewById(R.id.head_image)).setImageBitmap(item.getHeadShotBitmap());
                }
                selectedListView.addView(itemView);
            }
        }
    }
    /**
     * Scans the full data list rather than filterData, so friends hidden by the current search
     * still count as selected; the order follows data.
     */
    private List<GartetorUser> getSelectedList() {
        List<GartetorUser> list = new ArrayList<>();
        for (GartetorUser item : data) {
            if(item.isSelected()) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.close_button:
                for (GartetorUser item : getSelectedList()) {
                    item.setSelected(false);
                }
                getActivity().finish();
                break;
            case R.id.confirm_button:
                // With no friends loaded, confirm opens the invite screen and closes this one
                // instead of acting on a selection.
                if(data.size() == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getContext().getApplicationContext(), FriendInviteActivityV3.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    if("com.milador.musicplayalong.action.GIVE_PRODUCT".equals(action)) {
                        // Gift and credit use only the first selected friend in data order; for
                        // gifts, single selection makes that the only one.
                        doGivingProductToFriend(productGift, getSelectedList().get(0).getUserId());
                    } else if("com.milador.musicplayalong.action.GIVE_CREDIT".equals(action)) {
                        onChoseFriendToGiveCredit(getSelectedList().get(0).getUserId());
                    } else if("com.milador.musicplayalong.action.SHARE_PLAYLIST".equals(action)){
                        doPlaylistShare(sharedId, getSelectedList());
                    } else if("com.milador.musicplayalong.action.SHARED_PLAYLIST".equals(action)){
                        doSharedPlaylistShare(sharedId, getSelectedList());
                    } else {
                        ArrayList<String> list = new ArrayList<>();
                        List<GartetorUser> selectedItems = getSelectedList();
                        if (selectedItems.size() > 0) {
                            for (GartetorUser item : selectedItems) {
                                list.add(item.getUserId());
                            }
                            shareProductToFriend(sharedId, list);
                        }

                    }
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Filters from the full list each time, so deleting characters widens the result again.
        filterData = filterData(editable.toString());
        adapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the nickname: "cat" matches "Piano Cat" but not
     * "Drummer". An empty search keeps every user with a nickname, and users with a null or empty
     * nickname never appear.
     */
    private List<GartetorUser> filterData(String searchText) {
        List<GartetorUser> list = new ArrayList<>();
        for (GartetorUser item : data) {
            String nickName = item.getNickName();
            if(!TextUtils.isEmpty(nickName)) {
                if(nickName.toLowerCase().contains(searchText.toLowerCase())) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the hosting activity's intent rather than fragment arguments.
        Intent intent = getActivity().getIntent();
        action = intent.getAction();

        // The id arrives either as the intent's data URI or, when that is absent, as a URI string
        // in the "extra_id" extra; with neither, no fetch starts.
        Uri uri = intent.getData();
        if(uri == null) {
            String uriString = intent.getStringExtra("extra_id");
            if(!TextUtils.isEmpty(uriString)) {
                uri = Uri.parse(uriString);
            }
        }
        if (uri != null) {
            // For ACTION_SEND a missing product_id parameter falls back to the "extra_product_id"
            // extra, and the list is fetched only if one of them gave an id.
            if(Intent.ACTION_SEND.equals(action)) {
                sharedId = uri.getQueryParameter(KEY_PRODUCT_ID);
                if(TextUtils.isEmpty(sharedId)) {
                    sharedId = intent.getStringExtra("extra_product_id");
                }
                if(sharedId != null) {
                    onProductIdForShare(sharedId);
                }
            } else if("com.milador.musicplayalong.action.GIVE_CREDIT".equals(action)) {
                // Credit gifts need no id, but a URI must still be present to reach this branch.
                onCredit();
            } else if("com.milador.musicplayalong.action.GIVE_PRODUCT".equals(action)) {
                sharedId = uri.getQueryParameter(KEY_PRODUCT_ID);
                // Only the gift fetch passes the product id; users that come back with isEnabled
                // false are shown with the already-had label and cannot be picked.
                onProductIdForGive(sharedId);
            } else if("com.milador.musicplayalong.action.SHARE_PLAYLIST".equals(action)){
                sharedId = uri.getQueryParameter(KEY_PLAYLIST_ID);
                onPlaylistShare(sharedId);
            } else if("com.milador.musicplayalong.action.SHARED_PLAYLIST".equals(action)){
                sharedId = uri.getQueryParameter(KEY_PLAYLIST_ID);
                onSharedPlaylistShare(sharedId);
            }
        }

        // Runs whether or not a URI was found, so any gift launch gets single selection and a
        // purchase helper.
        if("com.milador.musicplayalong.action.GIVE_PRODUCT".equals(action)) {
            FragmentActivity fragmentActivity = getActivity();
            // The null check keeps a repeated onActivityCreated from building a second helper.
            if(creditPurchaseHelper == null && fragmentActivity != null) {
                CreditPurchaseHelperV3.Builder builder = new CreditPurchaseHelperV3.Builder(fragmentActivity);
                builder.setPurchaseListener(creditPurchaseListener);
                creditPurchaseHelper = builder.build();
                creditPurchaseHelper.init(fragmentActivity);
            }
            singleSelect = true;
        }
    }

    private void onProductIdForShare(String productId) {
        loadFriendList(null);
    }
    private void onProductIdForGive(String productId) {
        loadFriendList(productId);
    }
    private void onPlaylistShare(String playlistId) {
        loadFriendList(null);
    }
    private void onSharedPlaylistShare(String playlistId) {
        loadFriendList(null);
    }
    private void onMediaId(String mediaId) {
        loadFriendList(null);
    }
    private void onCredit() {
        loadFriendList(null);
    }
    /**
     * A non-empty productId selects the product-specific fetch; both paths lead to
     * onLoadedFriendList and replace friendListSubscription.
     */
    private void loadFriendList(String productId) {
        AppModelManager manager = AppModelManager.shared();
        if(!TextUtils.isEmpty(productId)) {
            friendListSubscription = manager.asyncFetchMyFriends(productId)
                    .subscribe(new RxUtils.ResponseSubscriber<List<GartetorUser>>(getContext()) {
                        @Override
                        public void onResponseNext(List<GartetorUser> response) {
                            onLoadedFriendList(response);
                        }
                    });
        } else {
            friendListSubscription = manager.asyncFetchMyFriends()
                    .subscribe(new RxUtils.ResponseSubscriber<List<GartetorUser>>(getContext()) {
                        @Override
                        public void onResponseNext(List<GartetorUser> response) {
                            onLoadedFriendList(response);
                        }
                    });
        }
    }
    /**
     * Resolves the gift product only when a response arrived, then replaces data and reapplies the
     * text already in the search box so the list matches what is typed.
     */
    private void onLoadedFriendList(List<GartetorUser> response) {
        if(response != null) {
            if("com.milador.musicplayalong.action.GIVE_PRODUCT".equals(action)) {
                productGift = ProductHelper.obtain(getContext().getApplicationContext()).getBaseProduct(sharedId);
            }
        }
        // A null response counts as no friends, which shows the empty hint and turns confirm into
        // the invite shortcut.
        data = response != null ? response : new ArrayList<GartetorUser>();
        filterData = filterData(searchEditText.getText().toString());
        adapter.notifyDataSetChanged();
        updateViews();
    }
    private void onLoadFriendListFailure(int errorCode, String message) {
        data.clear();
        filterData = filterData(searchEditText.getText().toString());
        adapter.notifyDataSetChanged();
        updateViews();
    }
    /**
     * Sends nothing when the id is empty or the user list is null or empty.
     */
    private void shareProductToFriend(String productId, List<String> userIds) {
        if(!TextUtils.isEmpty(productId) && userIds != null) {
            if(!userIds.isEmpty()) {
                AppModelManager.shared().shareProductToFriends(productId, userIds)
                        .subscribe(new RxUtils.ResponseSubscriber<String>(getContext()) {
                            @Override
                            public void onResponseNext(String response) {
                                onProductShared();
                            }
                        });
            }
        }
    }
    /**
     * Returns the chosen id to the calling activity in "extra_id" with RESULT_OK; the credit
     * itself is not given here.
     */
    private void onChoseFriendToGiveCredit(String selectedUserId) {
        if(getActivity() != null) {
            if(!TextUtils.isEmpty(selectedUserId)) {
                Intent intent = new Intent();
                intent.putExtra("extra_id", selectedUserId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }
    /**
     * Hands ProductCardUtils.purchase a click listener; when it fires, the helper gets the product
     * and receiving user before creating the order, and the outcome comes back through
     * creditPurchaseListener.
     */
    private void doGivingProductToFriend(final ProductV3 product, final String uid) {
        if(!TextUtils.isEmpty(uid) && getActivity() != null && product != null) {
            ProductCardUtils.purchase(getActivity(), product, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    if(creditPurchaseHelper != null) {
                        creditPurchaseHelper.setProductId(product.getProductId());
                        creditPurchaseHelper.setUserId(uid);
                        creditPurchaseHelper.asyncCreateOrder();
                    }
                }
            });
        }
    }
    /**
     * Sends the selected user objects themselves rather than their ids, and does nothing without a
     * playlist id.
     */
    private void doPlaylistShare(String playlistId, List<GartetorUser> userList) {
        if(!TextUtils.isEmpty(playlistId) && userList != null) {
            AppModelManager.shared().sharePlaylistToUsers(playlistId, userList)
                    .subscribe(new RxUtils.ResponseSubscriber<String>(getContext(), true) {
                        @Override
                        public void onResponseNext(String response) {
                            onPlaylistShared();
                        }
                    });
        }
    }
    /**
     * Same as doPlaylistShare but through the shared-playlist request.
     */
    private void doSharedPlaylistShare(String playlistId, List<GartetorUser> userList) {
        if(!TextUtils.isEmpty(playlistId) && userList != null) {
            AppModelManager.shared().shareSharedPlaylistToUsers(playlistId, userList)
                    .subscribe(new RxUtils.ResponseSubscriber<String>(getContext(), true) {
                        @Override
                        public void onResponseNext(String response) {
                            onPlaylistShared();
                        }
                    });
        }
    }
    /**
     * Shows a success toast, then closes the activity if the fragment is still attached.
     */
    private void onProductShared() {
        AlertDialogUtils.showIconWithTextToast(getContext(), R.drawable.ic_toast_succeeded, getString(R.string.select_friend_toast_share_succeeded), 0);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    private void onPlaylistShared() {
        AlertDialogUtils.showIconWithTextToast(getContext(), R.drawable.ic_toast_succeeded, getString(R.string.select_friend_toast_share_succeeded), 0);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    /**
     * Shows the gift success toast, then closes the activity if the fragment is still attached.
     */
    private void onProductGavn() {
        AlertDialogUtils.showIconWithTextToast(getContext(), R.drawable.ic_toast_succeeded, getString(R.string.select_friend_toast_present_succeeded), 0);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    /**
     * Receives purchase progress from the helper: a progress dialog tied to the task opens before
     * the purchase and is closed once a result arrives.
     */
    private CreditPurchaseHelperV3.OnCreditPurchaseListener creditPurchaseListener = new CreditPurchaseHelperV3.OnCreditPurchaseListener() {
        @Override
        public void beforeCreditPurchase(Activity activity, MusicPlayAlongTask task) {
            handleProgress(task, GartetorUtils.showProgressDialog(activity, R.layout.progressbar, null));
        }
        @Override
        public void onCreidtPurchased(Activity activity, CreditTransactionStatus status) {
            if(status != null) {
                // state 4: the gift purchase went through
                if(status.getState() == 4){
                    onProductGavn();
                }
            }
            // Runs for a null status and for every state, so the dialog is closed on any outcome,
            // not only a completed gift.
            closeProgress();
        }

    };

    /**
     * Binds filterData rows and handles taps; one click listener serves every row and finds its
     * user through the view tag set while binding.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener{
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_selector_item, parent, false);
            itemView.setOnClickListener(this);
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final GartetorUser user = filterData.get(position);
            holder.name.setText(user.getNickName());
            // Without a stored headshot the row shows the placeholder and starts a load; the
            // cropped result is kept on the user so later binds and the avatar strip reuse it.
            if (user.getHeadShotBitmap() == null) {
                holder.headImage.setImageResource(R.drawable.ic_popup_user);
                ImageLoaderManager.getInstance(getContext()).loadImage(user.getHeadShot(), new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Results that arrive while paused are dropped, leaving the headshot null,
                        // so the next bind of this row starts the load again.
                        if(!resumed) {
                            return;
                        }
                        Bitmap headShot = BitmapUtils.getCroppedBitmapV3(loadedImage, ContextCompat.getColor(getContext(), R.color.a0), 0, 0);
                        user.setHeadShotBitmap(headShot);
                        // Looks up the position again, because filterData may have changed since
                        // this row was bound. A cached image answers during the bind itself, when
                        // the list may not be changed, so the change is posted.
                        holder.itemView.post(() -> notifyItemChanged(filterData.indexOf(user)));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if(!resumed) {
                            return;
                        }
                        // A failed load stores a cropped default picture instead, so the row shows
                        // it and stops retrying.
                        Bitmap defaultHeadShot = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_pic);
                        Bitmap headShot = BitmapUtils.getCroppedBitmapV3(defaultHeadShot, ContextCompat.getColor(getContext(), R.color.a0), 0, 0);
                        user.setHeadShotBitmap(headShot);
                        holder.itemView.post(() -> notifyItemChanged(filterData.indexOf(user)));
                    }
                });

            } else {
                holder.headImage.setImageBitmap(user.getHeadShotBitmap());
            }

            // Rows are recycled, so the checkbox and tag are set from this user on every bind.
            holder.checkBox.setChecked(user.isSelected());
            holder.itemView.setTag(user);

            // Users with isEnabled false get no click handling and show the already-had label.
            holder.itemView.setClickable(user.isEnabled());
            holder.checkBox.setEnabled(user.isEnabled());

            holder.alreadyHad.setVisibility(user.isEnabled() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return filterData.size();
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Object object = v.getTag();
            // The tag is the user bound to this row in onBindViewHolder.
            if(object != null && object instanceof GartetorUser) {
                GartetorUser user = (GartetorUser) object;
                // Single selection: tapping the user already selected leaves things as they are;
                // tapping another first clears every earlier selection, refreshing each row, then
                // selects the new one.
                if(singleSelect) {
                    List<GartetorUser> selectedList = getSelectedList();
                    if(!selectedList.contains(user)) {
                        for(GartetorUser item : selectedList) {
                            item.setSelected(false);
                            notifyItemChanged(filterData.indexOf(item));
                        }
                        user.setSelected(true);
                        notifyItemChanged(filterData.indexOf(user));
                    }
                } else {
                    // Multiple selection simply toggles the tapped user.
                    user.setSelected(!user.isSelected());
                    notifyItemChanged(filterData.indexOf(user));
                }
                // Refreshes the count, the enabled state of confirm and the avatar strip after
                // each change.
                updateViews();
            }
        }


        /**
         * Holds the row's views, found once per created row so binding does not search the layout
         * again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            TextView name;
            ImageView headImage;
            CheckBox checkBox;
            TextView alreadyHad;
            public MyViewHolder(View itemView, int viewType) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                headImage = (ImageView) itemView.findViewById(R.id.head_image);
                checkBox = (CheckBox) itemView.findViewById(R.id.check_button);
                alreadyHad = (TextView) itemView.findViewById(R.id.already_had_text);
            }
        }
    }
}
