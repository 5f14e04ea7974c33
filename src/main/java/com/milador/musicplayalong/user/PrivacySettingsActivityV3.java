/*
 * Lets the user switch four privacy flags on their own profile and, on leaving, offers to save any
 * edits. On each resume the user is taken from the app model helper, or fetched asynchronously
 * when none is cached, and the four toggles are set from it. A row click flips its toggle, writes
 * "1" or "0" into the matching field of the held user and marks the user updated. Back and the
 * action bar's home item both ask UserUtils for a save dialog; the screen closes at once only when
 * no dialog is showing, and otherwise SaveUserDataHandler closes it after a successful save.
 */
package com.milador.musicplayalong.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.GartetorActionBar;
import com.milador.lib.ui.MiladorActivity;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelHelper;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.util.ActionBarHelper;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.analytics.MobclickAgent;

public class PrivacySettingsActivityV3 extends MiladorActivity implements View.OnClickListener {

    /**
     * Null until the first load finishes; a click before then still flips the toggle, but the
     * change is not written to any user object.
     */
    private GartetorUser user;

    private ToggleButton privacyGartetorFriend;
    private ToggleButton privacyGartetorFavorite;
    private ToggleButton privacyAllTasks;
    private ToggleButton privacyAllAutoAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The home item runs the same save check as the back key, so both exits behave alike.
        ActionBarHelper.getGartetorActionBar(this, this.activityHelper, getString(R.string.my_profile_privacy_actionbar_title), true, new GartetorActionBar.OnActionBarItemClickListener() {
            @Override
            public void onHomeItemClicked(View v) {
                if (!showToSaveUserDataMessage()) {
                    finish();
                }
            }

            @Override
            public void onCenterItemClicked(View v) {
            }

            @Override
            public void onButton1Clicked(View v) {
            }

            @Override
            public void onButton2Clicked(View v) {
            }

        });
        this.setContentView(R.layout.privacy_layout_v3);

        this.privacyGartetorFriend = (ToggleButton) this.findViewById(R.id.gartetor_friend_toggle);
        // The listener sits on the whole row rather than on the toggle, and onClick flips the
        // toggle itself.
        this.findViewById(R.id.gartetor_friend).setOnClickListener(this);

        this.privacyGartetorFavorite = (ToggleButton) this.findViewById(R.id.gartetor_favorite_toggle);
        this.findViewById(R.id.gartetor_favorite).setOnClickListener(this);

        this.privacyAllTasks = (ToggleButton) this.findViewById(R.id.all_task_toggle);
        this.findViewById(R.id.all_task).setOnClickListener(this);

        this.privacyAllAutoAgree = (ToggleButton) this.findViewById(R.id.all_add_friend_confirm_toggle);
        this.findViewById(R.id.all_add_friend_confirm).setOnClickListener(this);
    }

    /**
     * Runs on every resume, so toggles changed while paused are reset from the held user's values.
     */
    private void loadUserInformation() {
        GartetorUser user = AppModelHelper.appModelHelper(this.getApplicationContext()).getUser();
        if (user == null) {
            AppModelManager.shared().asyncFetchUser().subscribe(new RxUtils.ResponseSubscriber<GartetorUser>(this, true) {
                @Override
                public void onResponseNext(GartetorUser data) {
                    onLoadedUserInformation(data);
                }
            });
        }
        else {
            this.onLoadedUserInformation(user);
        }
    }

    private void onLoadedUserInformation(GartetorUser user) {
        this.user = user;
        this.updateViews();
    }

    private void updateViews() {
        // Assumes user is set; only onLoadedUserInformation calls this, and only after assigning
        // it.
        this.privacyGartetorFriend.setChecked(this.user.isPublicFriends());
        this.privacyGartetorFavorite.setChecked(this.user.isPublicFavorite());
        this.privacyAllTasks.setChecked(this.user.isPublicMission());
        this.privacyAllAutoAgree.setChecked(this.user.isPublicFriendInvitation());
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        switch(view.getId()){
            case R.id.gartetor_friend:
                this.privacyGartetorFriend.toggle();
                final boolean friendChecked = this.privacyGartetorFriend.isChecked();
                if(this.user != null) {
                    // A toggle that was off becomes on, isChecked gives true and the field becomes
                    // "1"; setUpdated then marks the user as having unsaved edits.
                    this.user.setFriendPrivacy(friendChecked ? "1" : "0");
                    this.user.setUpdated(true);
                }
                break;
            case R.id.gartetor_favorite:
                this.privacyGartetorFavorite.toggle();
                final boolean favoriteChecked = this.privacyGartetorFavorite.isChecked();
                if(this.user != null) {
                    this.user.setFavoritePrivacy(favoriteChecked ? "1" : "0");
                    this.user.setUpdated(true);
                }
                break;
            case R.id.all_task:
                this.privacyAllTasks.toggle();
                final boolean missionChecked = this.privacyAllTasks.isChecked();
                if(this.user != null) {
                    this.user.setMissionPrivacy(missionChecked ? "1" : "0");
                    this.user.setUpdated(true);
                }
                break;
            case R.id.all_add_friend_confirm:
                this.privacyAllAutoAgree.toggle();
                final boolean friendCheckChecked = this.privacyAllAutoAgree.isChecked();
                if(this.user != null) {
                    this.user.setFriendCheckPrivacy(friendCheckChecked ? "1" : "0");
                    this.user.setUpdated(true);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here, not in onCreate, refreshes the toggles each time the screen comes back to
        // the front.
        this.loadUserInformation();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!this.showToSaveUserDataMessage()) {
            super.onBackPressed();
        }
    }

    /**
     * True means a dialog is now visible and the caller must not close the screen; a null dialog
     * or one not showing gives false, and the caller closes right away.
     */
    private boolean showToSaveUserDataMessage() {
        Dialog dialog = UserUtils.showToSaveUserDataMessage(this, user, new SaveUserDataHandler());
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Receives the result of the save started from the dialog: success closes the screen, a
     * retryable failure offers a network dialog that can rerun the task, and a rejected token asks
     * the user to log in again.
     */
    private class SaveUserDataHandler extends GartetorAPIResultHandlerV3<GartetorUser> {

        @Override
        protected void postResult(String requestURL, GartetorUser data) {
            PrivacySettingsActivityV3.this.finish();
        }

        @Override
        public void postNeedRetry(MusicPlayAlongTask task, MusicPlayAlongManager manager) {
            // The progress indicator is closed first so it does not stay over the network dialog.
            PrivacySettingsActivityV3.this.closeProgress();
            AlertDialogUtils.showNetworkNotWorkingDialog(PrivacySettingsActivityV3.this, manager, task);
        }

        @Override
        public void postUnavailableTokenId(MusicPlayAlongTask task) {
            UserUtils.showReLoginDialog(PrivacySettingsActivityV3.this);
        }

    }


}
