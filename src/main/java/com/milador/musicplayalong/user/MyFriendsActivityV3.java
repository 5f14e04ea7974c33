/*
 * Shows the signed-in user's friend relations in three stacked sections (pending, friends,
 * recommended) or, while a search is active, a single list of search hits. Each onResume fetches
 * the packed relations from AppModelManager, stores them in data and redraws through updateViews,
 * which rebuilds every visible section with addFriendList. Row buttons send, accept or cancel
 * invitations, and each successful answer triggers a full reload of the relations instead of
 * editing rows in place. searchResult is the shared mode switch: null means the normal sections,
 * and any list, even an empty one, means search mode.
 */
package com.milador.musicplayalong.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.PackedBanzdoUserRelations;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.ShareChooser;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, editor-action and text-change listener, so the invite button, the search
 * box and every row all route back into the methods below.
 */
public class MyFriendsActivityV3 extends MiladorActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    private static final String TAG = MyFriendsActivityV3.class.getSimpleName();

    /**
     * Request code that links the share-chooser result in onActivityResult back to inviteFriend.
     */
    private static final int REQUEST_SHARE_CHOOSE = 10008;
    /**
     * Error code handed to the failure hooks when a response arrives null or empty; it is local to
     * this screen and not read from the server.
     */
    private static final int ERROR_UNKNOWN = 10000000;

    private TextView waitingLabel;
    private TextView mineLabel;
    private TextView recommendLabel;
    private LinearLayout waitingList;
    private LinearLayout mineList;
    private LinearLayout recommendList;
    private LinearLayout searchList;

    /**
     * Null outside search mode; a non-null list, possibly empty, makes updateViews show only the
     * search section.
     */
    private List<GartetorUser> searchResult;

    private boolean isResumed;

    /**
     * Latest relations from the server; it stays null until the first fetch answers, and
     * updateViews draws nothing at all, search hits included, while it is null.
     */
    private PackedBanzdoUserRelations data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.my_friend_actionbar_title), true, null);

        setContentView(R.layout.my_friend_layout_v3);

        findViewById(R.id.invite_button).setOnClickListener(this);

        // The search box reports both the keyboard's search or done action and every text edit;
        // together these enter and leave search mode.
        EditText searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.addTextChangedListener(this);

        waitingLabel = (TextView) findViewById(R.id.my_friend_label_waiting);
        mineLabel = (TextView) findViewById(R.id.my_friend_label_mine);
        recommendLabel = (TextView) findViewById(R.id.my_friend_label_recommend);

        waitingList = (LinearLayout) findViewById(R.id.my_friend_list_waiting);
        mineList = (LinearLayout) findViewById(R.id.my_friend_list_mine);
        recommendList = (LinearLayout) findViewById(R.id.my_friend_list_recommend);
        searchList = (LinearLayout) findViewById(R.id.my_friend_list_search);
    }

    private void updateViews() {
        if (data == null)
            return;

        // Every section is hidden first so that switching between search mode and normal mode
        // never leaves a stale section showing; only sections with content are turned back on
        // below.
        waitingLabel.setVisibility(View.GONE);
        waitingList.setVisibility(View.GONE);
        mineLabel.setVisibility(View.GONE);
        mineList.setVisibility(View.GONE);
        recommendLabel.setVisibility(View.GONE);
        recommendList.setVisibility(View.GONE);
        searchList.setVisibility(View.GONE);

        // Search mode takes precedence: an empty search result still hides all three relation
        // sections.
        if (searchResult != null) {
            searchList.setVisibility(View.VISIBLE);
            addFriendList(searchList, searchResult);
        } else {
            // A section and its label appear only when its list is non-null and non-empty, so a
            // user with no pending invitations sees no pending header.
            List<GartetorUser> users = data.getComfirmmingList();
            if (users != null && users.size() > 0) {
                waitingLabel.setVisibility(View.VISIBLE);
                waitingList.setVisibility(View.VISIBLE);
                addFriendList(waitingList, users);
            }
            users = data.getMyFriends();
            if (users != null && users.size() > 0) {
                mineLabel.setVisibility(View.VISIBLE);
                mineList.setVisibility(View.VISIBLE);
                addFriendList(mineList, users);
            }
            users = data.getRecommendList();
            if (users != null && users.size() > 0) {
                recommendLabel.setVisibility(View.VISIBLE);
                recommendList.setVisibility(View.VISIBLE);
                addFriendList(recommendList, users);
            }
        }
    }

    /**
     * Rebuilds one section from scratch by clearing it first; the list's view id decides which
     * action button each row gets, so the same code serves all four lists.
     */
    private void addFriendList(LinearLayout list, List<GartetorUser> users) {
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final GartetorUser actionUser : users) {
            // Inflated against the list so its layout params apply, but not attached yet; addView
            // below attaches it after the row is filled in.
            View item = inflater.inflate(R.layout.my_friend_item, list, false);
            TextView name = (TextView)item.findViewById(R.id.title_text);
            name.setText(actionUser.getNickName());
            TextView mood = (TextView)item.findViewById(R.id.message1);
            mood.setText(actionUser.getMotto());
            TextView views = (TextView)item.findViewById(R.id.message2);
            views.setText(getString(R.string.my_friend_view_count, actionUser.getViews()));

            final ImageView headImage = (ImageView)item.findViewById(R.id.head_image);
            // Avatars load asynchronously; the listener writes into the ImageView captured for
            // this row, not into the view argument it receives.
            ImageLoaderManager.getInstance(this).loadImage(actionUser.getHeadShot(),
                    new SimpleImageLoadingListener(){
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            loadedImage = BitmapUtils.getCroppedBitmapV3(loadedImage, 0, 0);
                            headImage.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // When loading fails, the bundled default picture is decoded and
                            // passed through the same cropping helper with an extra color
                            // argument, so the row still shows a processed placeholder.
                            Bitmap loadedImage = BitmapFactory.decodeResource(
                                    MyFriendsActivityV3.this.getResources(), R.drawable.ic_my_pic);
                            loadedImage = BitmapUtils.getCroppedBitmapV3(loadedImage,
                                    ContextCompat.getColor(MyFriendsActivityV3.this, R.color.a0), 0, 0);
                            headImage.setImageBitmap(loadedImage);
                        }
                    });
            Button actionButton = (Button)item.findViewById(R.id.action_button);
            // Recommended users get an add button that sends an invitation to that user.
            if (list.getId() == R.id.my_friend_list_recommend) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.my_friend_button_add);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        sendFriendInvitation(actionUser);
                    }
                });
            } else if (list.getId() == R.id.my_friend_list_waiting) {
                actionButton.setVisibility(View.VISIBLE);
                // In the pending section, a user whose relation is FRIEND_STATUS_INVITING gets a
                // confirm button that opens the accept or reject dialog; any other relation gets a
                // waiting button that offers to cancel.
                if (actionUser.getUserRelationInt() == GartetorUser.FRIEND_STATUS_INVITING) {
                    actionButton.setText(R.string.global_button_confirm);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            showAcceptFriendDialog(actionUser);
                        }
                    });
                } else {
                    actionButton.setText(R.string.my_friend_button_waiting);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            showCancelFriendDialog(actionUser);
                        }
                    });
                }
            } else {
                // Rows in the friends and search lists get no action button; tapping them only
                // opens the profile.
                actionButton.setVisibility(View.GONE);
            }
            // The tag carries the user to onClick, which opens that user's home page.
            item.setTag(actionUser);
            item.setOnClickListener(this);
            list.addView(item);
            // Checked after adding the row, so at most 101 rows are shown: with 150 users the loop
            // stops right after the 101st row is added.
            if (list.getChildCount() > 100)
                break;
        }
    }

    /**
     * Shows the signed-in user's avatar, only when AppModelHelper has a user, next to the other
     * user's avatar, and cancels the relation on confirm; the back button has no listener and just
     * closes the dialog.
     */
    private void showCancelFriendDialog(final GartetorUser user) {
        AppModelHelper appModelHelper = AppModelHelper.appModelHelper(
                getApplicationContext());
        final GartetorUser mineUser = appModelHelper.getUser();
        View view = LayoutInflater.from(this).inflate(
                R.layout.cancel_friend_dialog_layout, null);
        ImageView headIcon = (ImageView) view
                .findViewById(R.id.head_icon);
        if (mineUser != null) {
            ImageLoaderManager.getInstance(this).displayImage(mineUser.getHeadShot(),
                    new ImageViewAware(headIcon){
                        @Override
                        protected void setImageBitmapInto(Bitmap bitmap, View view) {
                            Bitmap userHead = BitmapUtils.getCroppedBitmapV3(
                                    bitmap, 0, 0);
                            super.setImageBitmapInto(userHead, view);
                        }
                    });
        }
        // The same headIcon variable is reused for the second image; both avatars go through the
        // same cropping before display.
        headIcon = (ImageView) view.findViewById(R.id.friend_head_icon);
        ImageLoaderManager.getInstance(this).displayImage(user.getHeadShot(),
                new ImageViewAware(headIcon){
                    @Override
                    protected void setImageBitmapInto(Bitmap bitmap, View view) {
                        Bitmap userHead = BitmapUtils.getCroppedBitmapV3(
                                bitmap, 0, 0);
                        super.setImageBitmapInto(userHead, view);
                    }
                });
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_user,
                R.drawable.bg_dialog_solid,
                getString(R.string.user_home_dialog_remove_friend_title),
                null,
                view,
                getString(R.string.global_button_confirm),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        cancelFriendInvitation(user);
                    }
                },
                getString(R.string.global_dialog_button_back), null, true);
    }

    /**
     * The negative button rejects by calling cancelFriendInvitation, the same call used to
     * withdraw a sent invitation; the positive button accepts.
     */
    private void showAcceptFriendDialog(final GartetorUser user) {
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_user,
                R.drawable.bg_dialog_solid,
                getString(R.string.user_home_dialog_accept_friend_title, user.getNickName()),
                null,
                null,
                getString(R.string.user_home_button_reject_friend_invitation),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        cancelFriendInvitation(user);
                    }
                }, getString(R.string.global_button_confirm),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        acceptFriendInvitation(user);
                    }
                }, true);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The invite button is the only view matched by id here. Any other click counts only if
        // the view's tag is a GartetorUser, and views without such a tag are ignored.
        if (v.getId() == R.id.invite_button) {
            inviteFriend();
        } else {
            Object obj = v.getTag();
            if (obj instanceof GartetorUser)
                gotoUserHomePage((GartetorUser)obj);
        }
    }

    /**
     * Builds a plain-text share intent with setExcludedGartetor set, then wraps it in
     * ACTION_PICK_ACTIVITY so the user picks an app and the choice comes back to onActivityResult
     * instead of being launched directly.
     */
    private void inviteFriend() {
        ShareChooser.Builder builder = new ShareChooser.Builder(this);
        builder.setSubject(getString(R.string.invite_friend_share_message))
                        .setText(getString(R.string.invite_friend_share_message) +
                                "http://a.app.qq.com/o/simple.jsp?pkgname=com.milador.musicplayalong")
                        .setData("http://a.app.qq.com/o/simple.jsp?pkgname=com.milador.musicplayalong")
                        .setMimeType("text/plain")
                        .setExcludedGartetor(true);
        Intent intent = builder.build().startCreating();
        Intent intentPick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        intentPick.putExtra(Intent.EXTRA_INTENT, intent);
        startActivityForResult(intentPick, REQUEST_SHARE_CHOOSE);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only a confirmed pick from the invite chooser is forwarded; a cancelled chooser, or any
        // other request code, does nothing.
        if (reqCode == REQUEST_SHARE_CHOOSE &&
                resCode == RESULT_OK)
            ProductCardUtils.onProductShareActivitySelected(this, data);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only search and done are handled and consumed by returning true; other actions return
        // false so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            String text = v.getEditableText().toString();
            // Submitting an empty box leaves search mode instead of sending an empty search.
            if (TextUtils.isEmpty(text)) {
                searchResult = null;
                updateViews();
            } else {
                // The keyboard is hidden and focus cleared before the request so the results are
                // not covered when they arrive.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
                startUserSearching(text);
            }
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {    }

    /**
     * Erasing the text leaves search mode at once, without a submit; the redraw is skipped when no
     * search was active.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s.toString())) {
            if (searchResult != null) {
                searchResult = null;
                updateViews();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isResumed = true;

        // Relations are refetched on every resume, so changes made on a profile page opened from
        // here show up on return.
        loadAllRelatingUsers();

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isResumed = false;

        MobclickAgent.onPause(this);
    }

    private void loadAllRelatingUsers() {
        // A null payload goes to the failure hook instead of replacing data, so the previously
        // drawn relations stay on screen.
        AppModelManager.shared().asyncFetchAllRelatingUsers().subscribe(new RxUtils.ResponseSubscriber<PackedBanzdoUserRelations>(this) {
            @Override
            public void onResponseNext(PackedBanzdoUserRelations allRelatingUsers) {
                if (allRelatingUsers != null) {
                    onLoadedAllRelatingUsers(allRelatingUsers);
                } else {
                    onLoadAllRelatingUsersFailure(ERROR_UNKNOWN, null);
                }
            }
        });
    }

    private void onLoadAllRelatingUsersFailure(int error, String detail) {
    }

    /**
     * Replaces the whole relation set and redraws; if a search is active, updateViews still shows
     * only the search list.
     */
    private void onLoadedAllRelatingUsers(PackedBanzdoUserRelations data) {
        this.data = data;
        updateViews();
    }

    private void gotoUserHomePage(GartetorUser gartetorUser) {
        // The home-page intent is built from the user id alone.
        startActivity(UserUtils.gotoUserHome(this, gartetorUser.getUserId()));
    }

    private void sendFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            // Any non-empty status leads to a full reload; the parsed status is passed on, but
            // onUserStatusChanged does not use it.
            AppModelManager.shared().sendFriendInvitation(userId).subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                @Override
                public void onResponseNext(String status) {
                    if (!TextUtils.isEmpty(status)) {
                        onUserStatusChanged(userId, Integer.parseInt(status));
                    } else {
                        onChangeUserStatusFailure(ERROR_UNKNOWN, null);
                    }
                }
            });
        }
    }

    private void onChangeUserStatusFailure(int error, String detail) {}

    /**
     * Reloads everything instead of moving a single row, so all three sections match the server
     * after any change.
     */
    private void onUserStatusChanged(String userId, int status) {
        loadAllRelatingUsers();
    }

    private void acceptFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            // Same flow as sendFriendInvitation, calling the accept endpoint instead.
            AppModelManager.shared().acceptFriendInvitation(userId).subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                @Override
                public void onResponseNext(String status) {
                    if (!TextUtils.isEmpty(status)) {
                        onUserStatusChanged(userId, Integer.parseInt(status));
                    } else {
                        onChangeUserStatusFailure(ERROR_UNKNOWN, null);
                    }
                }
            });
        }
    }

    private void cancelFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            // Same flow again with the cancel endpoint, used both to withdraw a sent invitation
            // and to reject a received one.
            AppModelManager.shared().cancelFriendInvitation(userId).subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                @Override
                public void onResponseNext(String status) {
                    if (!TextUtils.isEmpty(status)) {
                        onUserStatusChanged(userId, Integer.parseInt(status));
                    } else {
                        onChangeUserStatusFailure(ERROR_UNKNOWN, null);
                    }
                }
            });
        }
    }

    private void startUserSearching(String keyword) {
        // The search result replaces searchResult through searchedUsers; the relation data is left
        // as it was.
        AppModelManager.shared().searchGartetorUsers(keyword).subscribe(new RxUtils.ResponseSubscriber<List<GartetorUser>>(this) {
            @Override
            public void onResponseNext(List<GartetorUser> results) {
                searchedUsers(results);
            }
        });
    }

    private void searchedUsers(List<GartetorUser> results) {
        // With no hits a toast is shown, and the null or empty result becomes an empty list so the
        // screen still enters search mode and shows nothing rather than falling back to the normal
        // sections.
        if (results == null || results.isEmpty()) {
            AlertDialogUtils.showIconWithTextToast(this, 0,
                    getString(R.string.my_friend_search_no_friend), Toast.LENGTH_SHORT);
            results = new ArrayList<GartetorUser>();
        }
        searchResult = results;
        updateViews();
    }
}
