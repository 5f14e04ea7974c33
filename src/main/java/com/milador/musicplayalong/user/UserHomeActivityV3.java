/*
 * Shows another user's profile page: a header with name, motto, view count, cover, avatar and
 * three counters sits above a three-page pager of missions, friends and favorites. onCreate builds
 * the header and pager and reads the target user id from the launching Intent's data Uri. Each
 * onResume fetches the user again; the result is stored in the shared user field and pushed into
 * the header by updateViews. The invite button opens a send, cancel or accept flow according to
 * the friend relation. A successful change triggers another fetch so the header shows the new
 * relation.
 */
package com.milador.musicplayalong.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.ui.ActivityViewPagerHelper;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class UserHomeActivityV3 extends MiladorPagerFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Null until the first fetch succeeds; onClick ignores every tap while it is null, and
     * updateViews reads it without a null check.
     */
    private GartetorUser user;
    // Header views
    private TextView headline;
    private ImageView labelBackground;
    private TextView message1;
    private TextView message2;

    // Label views
    private ImageView labelIcon;

    private View taskLabel;
    private TextView taskCount;

    private View friendLabel;
    private TextView friendCount;

    private View favoriteLabel;
    private TextView favoriteCount;

    private Button inviteButton;
    /**
     * Taken from the launch Uri in onCreate and replaced by onUserStatusChanged; onResume reloads
     * the profile from this id.
     */
    private String userId;
    private FakeAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pager feature has to be requested before super.onCreate, because the base activity
        // builds its layout there.
        viewPagerHelper.requestViewPagerFeature(ActivityViewPagerHelper.VIEW_PAGER_ONLY);
        super.onCreate(savedInstanceState);

        // The header is inflated with no parent and handed to the pager helper, which places it
        // above the pages.
        View headerView = getLayoutInflater().inflate(R.layout.user_home_layout_v3, null);
        viewPagerHelper.setViewUpperIndicator(headerView);

        pagerAdapter = new FakeAdapter(getSupportFragmentManager());
        viewPagerHelper.setViewPagerAdapter(pagerAdapter);
        // Needed so that swiping updates which header label is highlighted.
        viewPagerHelper.getViewPager().addOnPageChangeListener(this);

        this.headline = (TextView) headerView.findViewById(R.id.label_headline);
        this.message1 = (TextView) headerView.findViewById(R.id.label_message1);
        this.message2 = (TextView) headerView.findViewById(R.id.label_message2);

        this.labelBackground = (ImageView) headerView.findViewById(R.id.label_background);
        this.labelIcon = (ImageView) headerView.findViewById(R.id.label_icon);
        this.labelIcon.setOnClickListener(this);

        this.taskLabel = headerView.findViewById(R.id.label_task);
        this.taskLabel.setOnClickListener(this);
        this.taskCount = (TextView) headerView.findViewById(R.id.task_count);

        this.friendLabel = headerView.findViewById(R.id.label_friend);
        this.friendLabel.setOnClickListener(this);
        this.friendCount = (TextView) headerView.findViewById(R.id.friend_count);

        this.favoriteLabel = headerView.findViewById(R.id.label_favorite);
        this.favoriteLabel.setOnClickListener(this);
        this.favoriteCount = (TextView) headerView.findViewById(R.id.favorite_count);

        this.inviteButton = (Button) headerView.findViewById(R.id.invite_button);
        this.inviteButton.setOnClickListener(this);

        // The activity expects its Intent to carry a data Uri whose last path segment is the user
        // id; a launch without data fails here.
        userId = getIntent().getData().getLastPathSegment();

        /**
         * [Tracker]统计视图埋点
         */
        GartetorTracker gartetorTracker = AnalyticManager.shared().getGartetorTracker();
        // The view event is traced only when the analytics manager has a tracker; otherwise
        // nothing is sent.
        if (gartetorTracker != null) {
            Trace trace = gartetorTracker.trace().type("memberview").action("activitie").value(userId);
            AnalyticManager.shared().sendGartetorTrace(trace);
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Taps before the profile has loaded are dropped, because every branch below reads fields
        // of user.
        if (user == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.label_icon:
                onAvatarItemClicked(user.getUserId());
                break;

            // The three header labels select pages 0, 1 and 2, matching the order in
            // FakeAdapter.getItem.
            case R.id.label_task:
                viewPagerHelper.getViewPager().setCurrentItem(0);
                break;
            case R.id.label_friend:
                viewPagerHelper.getViewPager().setCurrentItem(1);
                break;
            case R.id.label_favorite:
                viewPagerHelper.getViewPager().setCurrentItem(2);
                break;

            case R.id.invite_button:
                // Each relation picks its own action: NONE sends a request, INVITING opens the
                // accept-or-reject dialog, and both COMFIRMMING and NORMAL open the removal
                // dialog. Any other value does nothing.
                switch (user.getUserRelationInt()) {
                    case GartetorUser.FRIEND_STATUS_NONE:
                        sendFriendInvitation(user);
                        break;
                    case GartetorUser.FRIEND_STATUS_COMFIRMMING:
                        showCancelFriendDialog();
                        break;
                    case GartetorUser.FRIEND_STATUS_INVITING:
                        showAcceptFriendDialog();
                        break;
                    case GartetorUser.FRIEND_STATUS_NORMAL:
                        showCancelFriendDialog();
                        break;
                }
                break;
        }
    }

    /**
     * The dialog title names the other user. The reject button withdraws the relation through
     * cancelFriendInvitation, and the confirm button calls acceptFriendInvitation.
     */
    private void showAcceptFriendDialog() {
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
                },
                getString(R.string.global_button_confirm),
                new View.OnClickListener() {

                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        acceptFriendInvitation(user);
                    }
                }, true);
    }

    /**
     * Builds a confirmation dialog with the signed-in user's avatar next to the profile owner's.
     * Confirming calls cancelFriendInvitation; the back button has no listener of its own.
     */
    private void showCancelFriendDialog() {
        // load source/target icon
        GartetorUser selfUser = AppModelHelper.appModelHelper(getApplicationContext()).getUser();
        View sourceTargetView = LayoutInflater.from(this).inflate(R.layout.cancel_friend_dialog_layout, null);
        ImageView sourceImageView = (ImageView) sourceTargetView.findViewById(R.id.head_icon);


        // The signed-in user's avatar is loaded only when a local user exists; otherwise that
        // image view keeps its layout default.
        if (selfUser != null) {
            // Overriding setImageBitmapInto crops each decoded bitmap with getCroppedBitmapV3
            // before it reaches the view. Both avatars in the dialog go through this step.
            ImageLoaderManager.getInstance(this).displayImage(selfUser.getHeadShot(), new ImageViewAware(sourceImageView) {
                @Override
                protected void setImageBitmapInto(Bitmap bmp, View view) {
                    super.setImageBitmapInto(BitmapUtils.getCroppedBitmapV3(bmp, 0, 0), view);
                }
            });
        }

        ImageView targetImageView = (ImageView) sourceTargetView.findViewById(R.id.friend_head_icon);
        ImageLoaderManager.getInstance(this).displayImage(user.getHeadShot(), new ImageViewAware(targetImageView) {
            @Override
            protected void setImageBitmapInto(Bitmap bmp, View view) {
                super.setImageBitmapInto(BitmapUtils.getCroppedBitmapV3(bmp, 0, 0), view);
            }
        });

        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_user,
                R.drawable.bg_dialog_solid,
                getString(R.string.user_home_dialog_remove_friend_title),
                null,
                sourceTargetView,
                getString(R.string.global_button_confirm),
                new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        cancelFriendInvitation(user);
                    }
                },
                getString(R.string.global_dialog_button_back),
                null,
                true);
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setSelectedTab(position);
    }

    /**
     * Keeps exactly one header label selected for positions 0 to 2. Any other position leaves the
     * labels as they were.
     */
    private void setSelectedTab(int position) {
        switch (position) {
            case 0:
                taskLabel.setSelected(true);
                friendLabel.setSelected(false);
                favoriteLabel.setSelected(false);
                break;
            case 1:
                taskLabel.setSelected(false);
                friendLabel.setSelected(true);
                favoriteLabel.setSelected(false);
                break;
            case 2:
                taskLabel.setSelected(false);
                friendLabel.setSelected(false);
                favoriteLabel.setSelected(true);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadUserInfo(userId);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * An empty or null id skips the request entirely. A null user in the response is ignored, so
     * the views keep their previous content.
     */
    private void loadUserInfo(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            AppModelManager.shared().asyncFetchUser(userId)
                    .subscribe(new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
                        @Override
                        public void onResponseNext(GartetorUser user) {
                            if (user != null) {
                                onLoadedUserInfo(user);
                            }
                        }
                    });
        }
    }

    /**
     * Copies the loaded user into the action bar title, the header texts and images, the counters
     * and the invite button label. It must run only after user is set.
     */
    private void updateViews() {
        ActionBarHelper.getGartetorActionBar(this, activityHelper, getString(R.string.user_home_actionbar_title, user.getNickName()), true, null);

        headline.setText(user.getNickName());

        message1.setText(user.getMotto());
        message2.setText(getString(R.string.mine_label_view_count, user.getViews()));

        // The cover image goes straight into the background view with no cropping.
        ImageLoaderManager.getInstance(this).displayImage(user.getCover(), new ImageViewAware(labelBackground));

        final int avatarStrokeWidth = getResources().getDimensionPixelSize(R.dimen.aja_avatar_stroke_width);
        // The avatar is loaded as a raw bitmap, not bound to the view, so it can be cropped to
        // labelIcon's current width with a stroke in the card_bg02 color before display.
        ImageLoaderManager.getInstance(this).loadImage(user.getHeadShot(), new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                Bitmap avatarBottomBitmap = BitmapUtils.getCroppedHeadShotBitmap(labelIcon.getWidth(), 0, loadedBitmap, avatarStrokeWidth, ContextCompat.getColor(UserHomeActivityV3.this, R.color.card_bg02));
                labelIcon.setImageBitmap(avatarBottomBitmap);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_pic);
                Bitmap avatarBottomBitmap = BitmapUtils.getCroppedHeadShotBitmap(labelIcon.getWidth(), ContextCompat.getColor(UserHomeActivityV3.this, R.color.a0), bitmap, avatarStrokeWidth, ContextCompat.getColor(UserHomeActivityV3.this, R.color.card_bg02));
                labelIcon.setImageBitmap(avatarBottomBitmap);
            }
        });

        // Re-applies the highlight for the current page, since onPageSelected is not called for
        // the page shown at start.
        setSelectedTab(viewPagerHelper.getViewPager().getCurrentItem());

        taskCount.setText(String.valueOf(user.getMissionCount()));
        friendCount.setText(String.valueOf(user.getFriendCount()));
        favoriteCount.setText(String.valueOf(user.getFavoriteCount()));

        // COMFIRMMING and INVITING share one label. For a relation value outside these four cases
        // the button keeps whatever text it had before.
        switch (user.getUserRelationInt()) {
            case GartetorUser.FRIEND_STATUS_NONE:
                inviteButton.setText(R.string.user_home_button_add_friend);
                break;

            case GartetorUser.FRIEND_STATUS_COMFIRMMING:
                inviteButton.setText(R.string.user_home_button_confirming_friend);
                break;

            case GartetorUser.FRIEND_STATUS_INVITING:
                inviteButton.setText(R.string.user_home_button_confirming_friend);
                break;

            case GartetorUser.FRIEND_STATUS_NORMAL:
                inviteButton.setText(R.string.user_home_button_remove_friend);
                break;
        }
    }

    private void onLoadedUserInfo(GartetorUser user) {
        this.user = user;
        updateViews();
    }

    private void onLoadUserFailure(int errorCode, String errorMessage) {
    }

    /**
     * The status argument is not used; the profile is fetched again, and the new relation then
     * reaches the button through updateViews.
     */
    private void onUserStatusChanged(String userId, int status) {
        this.userId = userId;
        loadUserInfo(this.userId);
    }

    private void onChangeUserStatusFailure(int errorCode, String errorMessage) {
    }

    private void onAvatarItemClicked(String userId) {
        // UserUtils decides the target screen; a null Intent means nothing is opened.
        Intent intent = UserUtils.openUserLibrary(UserHomeActivityV3.this, userId);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Sends a friend request for the given user. The reply is a status string that must be a
     * decimal integer, because Integer.parseInt throws on any other non-empty text. An empty reply
     * goes to onChangeUserStatusFailure instead of reloading.
     */
    private void sendFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            AppModelManager.shared().sendFriendInvitation(userId)
                    .subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                        @Override
                        public void onResponseNext(String status) {
                            if (!TextUtils.isEmpty(status)) {
                                onUserStatusChanged(userId, Integer.parseInt(status));
                            } else {
                                onChangeUserStatusFailure(10000000, null);
                            }
                        }

                    });
        }
    }

    /**
     * Same reply handling as sendFriendInvitation, but it calls the cancel endpoint. The reject
     * button of the accept dialog and the confirm button of the removal dialog both use it.
     */
    private void cancelFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            AppModelManager.shared().cancelFriendInvitation(userId)
                    .subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                        @Override
                        public void onResponseNext(String status) {
                            if (!TextUtils.isEmpty(status)) {
                                onUserStatusChanged(userId, Integer.parseInt(status));
                            } else {
                                onChangeUserStatusFailure(10000000, null);
                            }
                        }

                    });
        }
    }

    /**
     * Same reply handling as sendFriendInvitation, but it calls the accept endpoint; only the
     * confirm button of the accept dialog reaches it.
     */
    private void acceptFriendInvitation(GartetorUser user) {
        if (user != null) {
            final String userId = user.getUserId();
            AppModelManager.shared().acceptFriendInvitation(userId)
                    .subscribe(new RxUtils.ResponseSubscriber<String>(this, true) {
                        @Override
                        public void onResponseNext(String status) {
                            if (!TextUtils.isEmpty(status)) {
                                onUserStatusChanged(userId, Integer.parseInt(status));
                            } else {
                                onChangeUserStatusFailure(10000000, null);
                            }
                        }

                    });
        }
    }

    /**
     * Callback-style counterpart of the subscribers above. It remembers the target id so that a
     * status reply can trigger a reload for that user.
     */
    private class UserStatusChangedHandler extends GartetorAPIResultHandlerV3<String> {
        private String userId;

        UserStatusChangedHandler(String userId) {
            this.userId = userId;
        }

        @Override
        protected void postResult(String data, String status) {
            // The progress indicator is closed before dispatching, so it is gone before the reload
            // starts.
            closeProgress();

            if (!TextUtils.isEmpty(status)) {
                onUserStatusChanged(userId, Integer.parseInt(status));
            } else {
                onChangeUserStatusFailure(10000000, null);
            }
        }

        @Override
        public void postException(int errorCode, String errorMessage) {
            // The failure is reported first and the progress indicator is closed afterwards.
            onChangeUserStatusFailure(errorCode, errorMessage);
            closeProgress();
        }
    }

    /**
     * Supplies the three profile pages. FragmentPagerAdapter calls getItem only when no fragment
     * for a position is held yet, so each fragment is created once per position while it is
     * retained.
     */
    public static class FakeAdapter extends FragmentPagerAdapter {

        public FakeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three header labels and the positions handled in
            // setSelectedTab.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new UserMissionsFragmentV3();
                case 1:
                    return new UserFriendsFragmentV3();
                case 2:
                    return new UserFavoritedFragmentV3();
            }
            // Reached only for positions other than 0, 1 and 2, which cannot occur while getCount
            // returns 3.
            return new UserMediaFragmentV3();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles are supplied, since the header labels act as the tab strip.
            return null;
        }
    }
}
