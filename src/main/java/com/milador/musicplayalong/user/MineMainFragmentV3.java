/*
 * Shows the signed-in user's profile screen (nickname, avatar, VIP status, credits) and
 * role-specific rows for a bound teacher, teacher details or dealer store, and routes each row tap
 * to its own activity or web page. onResume reads the cached user from local storage, draws it
 * with updateView, then refreshes it from the server, and the loaded user replaces the shared user
 * field before the next redraw. Two broadcast receivers live from attach to detach: one reloads
 * the user when profile data syncs, the other restarts the app after a sign-in event. Binding a
 * teacher goes through an input dialog, an async request and a result posted back to the main
 * thread. Picking a cover image runs through a permission check, a picture menu, onActivityResult
 * and an async upload that updates the user's cover.
 */
package com.milador.musicplayalong.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.lib.model.api.FileUploadListener;
import com.milador.lib.model.api.PackedData;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.ActivityStartupHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorImage;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.BindTeacherResult;
import com.milador.musicplayalong.common.appmodel.entity3.RoleInfo;
import com.milador.musicplayalong.common.appwidget.GartetorDataSyncReceiver;
import com.milador.musicplayalong.common.appwidget.GartetorFragment;
import com.milador.musicplayalong.common.appwidget.SignInEventReceiver;
import com.milador.musicplayalong.common.file.AsyncFileManager;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.milador.musicplayalong.mission.MyMissionCenterActivityV3;
import com.milador.musicplayalong.redeem.TransactionHistoryActivity;
import com.milador.musicplayalong.settings.SettingMainActivityV3;
import com.milador.musicplayalong.web.SimpleWebActivityV4;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.util.List;

/**
 * This class is used to show the user information.
 */
public class MineMainFragmentV3 extends GartetorFragment implements View.OnClickListener {

    /**
     * Intent extra key that both web-page launchers set to true so the page opens without an
     * action bar.
     */
    public static final String IS_HIDE_ACTION_BAR = "is_hide_action_bar";

    /**
     * Temporary and final cover image names, both resolved inside the app cache folder in
     * onActivityCreated.
     */
    private static final String TEMP_COVER_FILE_NAME = "MY_COVER_IMAGE_TMP.jpg";
    private static final String COVER_FILE_NAME = "MY_COVER_IMAGE.jpg";

    /**
     * Current user shown on screen; replaced by the cached copy on resume, by server results and
     * by sync broadcasts, and null while signed out.
     */
    private GartetorUser user;

    /**
     * Absolute path of the final cover image, handed to the picture menu and to the upload; set in
     * onActivityCreated, so a cover pick before then would get null.
     */
    private String coverFilePath;
    /**
     * Absolute path of the temporary cover file, read back when a result arrives under request
     * code 10003.
     */
    private String coverTmpFilePath;
    private UserProfileSyncHandler profileSyncHandler;
    /**
     * Created with the fragment so onAttach can register it and onResume can ask whether a sign-in
     * event arrived meanwhile.
     */
    private SignInEventReceiver signInEventReceiver = new SignEventHandler();

    private View teacherInfoContainer;
    private View teacherInviteContainer;
    View myTeacherContainer;
    private View dealerInfoContainer;
    private View dealerServiceContainer;
    /**
     * True only between onResume and onPause; updateView draws nothing while it is false.
     */
    private boolean resumed;
    /**
     * Dialog for entering a teacher id; created on each tap of the my-teacher row and read later
     * by the bind callbacks and the input watcher.
     */
    Dialog bindTeacherIdDialogue;
    private Button bindConfirm;
    /**
     * Last teacher id parsed from the dialog input before it was sent to bindTeacher.
     */
    private Integer teacherId;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 10005 matches the code passed to hasCameraPermission in onClick, so a grant
        // after that prompt goes straight on to the cover menu; other codes go to the base class.
        switch (requestCode) {
            case 10005:
                // Only the first requested permission is checked; an empty result array, as when
                // the request is interrupted, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toChooseCover();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both cover paths are built from the app cache folder, e.g. the cache path plus the
        // separator plus MY_COVER_IMAGE.jpg.
        final File cacheFolderFile = GartetorUtils.getAppCacheFolderFile(getContext().getApplicationContext());

        final File tmpFile = new File(cacheFolderFile.getAbsolutePath() + File.separator + TEMP_COVER_FILE_NAME);
        coverTmpFilePath = tmpFile.getAbsolutePath();
        final File coverFile = new File(cacheFolderFile.getAbsolutePath() + File.separator + COVER_FILE_NAME);
        coverFilePath = coverFile.getAbsolutePath();
    }

    /**
     * Starts the main activity in a new task, then closes the hosting activity when there is one,
     * so the screen is rebuilt for the newly signed-in user.
     */
    private void restartApp(Context context) {
        ActivityStartupHelper.startMainActivityInNewTask2(context);
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // A sign-in event received while the fragment was not in front takes priority: the app
        // restarts and nothing is loaded or drawn.
        if (signInEventReceiver.hasReceivedSignInEvent()) {
            if (getActivity() != null) {
                restartApp(getActivity());
            } else {
                restartApp(getContext());
            }
            return;
        }

        // Get the user object from local storage.
        user = UserUtils.getUser(getContext());
        // The cached user is drawn at once by updateView below, while the server fetch redraws
        // when its result arrives.
        if (isSignIn()) {
            loadUserInformation(user == null);
        }

        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fresh sync receiver is built on each attach because onDetach drops the previous one.
        profileSyncHandler = new UserProfileSyncHandler();
        profileSyncHandler.registerTo(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered only once even if attach runs again, since onDetach unregisters it only when
        // it is registered.
        if (!signInEventReceiver.isRegistered()) {
            signInEventReceiver.registerTo(activity);
        }
    }

    @Override
    public void onDetach() {
        // Both receivers are released here so no broadcast reaches a detached fragment; the sync
        // handler is nulled so the next attach creates a new one.
        if (profileSyncHandler != null) {
            profileSyncHandler.unregisterFrom();
            profileSyncHandler = null;
        }
        if (signInEventReceiver.isRegistered()) {
            signInEventReceiver.unregisterFrom();
        }
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Row taps all go to this fragment's onClick, and the role containers are kept in fields
        // because updateView toggles their visibility.
        final View view = inflater.inflate(R.layout.mine_layout_v3, container, false);
        view.findViewById(R.id.label_icon).setOnClickListener(this);
        view.findViewById(R.id.label_headline).setOnClickListener(this);
        view.findViewById(R.id.item_friend).setOnClickListener(this);
        view.findViewById(R.id.item_task).setOnClickListener(this);
        view.findViewById(R.id.item_redeem_history).setOnClickListener(this);
        view.findViewById(R.id.item_vip_status).setOnClickListener(this);
        view.findViewById(R.id.item_contact_us).setOnClickListener(this);
        view.findViewById(R.id.item_setting).setOnClickListener(this);
        view.findViewById(R.id.item_rate).setOnClickListener(this);
        view.findViewById(R.id.item_version).setOnClickListener(this);
        view.findViewById(R.id.item_binding).setOnClickListener(this);
        teacherInfoContainer = view.findViewById(R.id.item_teacher_info_container);
        teacherInviteContainer = view.findViewById(R.id.item_teacher_invite_container);
        dealerInfoContainer = view.findViewById(R.id.item_dealer_info_container);
        dealerServiceContainer = view.findViewById(R.id.item_dealer_service_container);
        myTeacherContainer = view.findViewById(R.id.item_my_teacher_container);

        final TextView version = (TextView) view.findViewById(R.id.version_name);
        final String verStr = GartetorUtils.getAppVersionName(view.getContext().getApplicationContext());
        // When a newer release is flagged, the version is inserted into the new-version text;
        // otherwise debuggable builds get a " D" suffix, e.g. 3.1 becomes "3.1 D".
        if (SharedPrefManager.shared().isAppNewVersionReleased()) {
            version.setText(getString(R.string.app_version_new_version_available, verStr));
        } else {
            version.setText(AppUtils.isDebuggable(view.getContext().getApplicationContext()) ?
                verStr + " D" : verStr);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user field is null on the first creation, so a redraw here only happens when a user
        // was already loaded; updateView still returns early unless the fragment is resumed.
        if (user != null) {
            updateView();
        }
    }

    /**
     * Draws the current user into the view, or a signed-out state, and sets which role rows are
     * visible and clickable.
     */
    @SuppressLint("StringFormatInvalid")
    private void updateView() {
        // Results that arrive while paused or without a view are not drawn; the next onResume
        // reads the user again and redraws.
        if (!resumed || getView() == null) {
            return;
        }

        if (isSignIn()) {
            ((TextView) getView().findViewById(R.id.label_headline)).setText(user.getNickName());
            // The VIP tag and both VIP texts follow the same flag, so they always agree.
            final boolean isVIP = user.isInVipSubscription(getContext());
            getView().findViewById(R.id.vip_tag).setVisibility(isVIP ? View.VISIBLE : View.GONE);
            if (isVIP) {
                // Strips a space followed by an hh:mm:ss time, so an expiry value with a trailing
                // time shows its date part only.
                final String date = user.getVipExpireDate().replaceAll(" \\d\\d:\\d\\d:\\d\\d", "");
                ((TextView) getView().findViewById(R.id.vip_status)).setText(
                    getString(R.string.mine_label_vip_valid_date, date));
                ((TextView) getView().findViewById(R.id.vip_valid_to)).setText(
                    getString(R.string.mine_item_message_valid_to, date));
            } else {
                ((TextView) getView().findViewById(R.id.vip_status)).setText(R.string.mine_label_no_vip);
                ((TextView) getView().findViewById(R.id.vip_valid_to)).setText(R.string.mine_label_no_vip);
            }

            ((TextView) getView().findViewById(R.id.credit_count)).setText(
                getString(R.string.mine_label_credit, user.getMyCredits()));
            final ImageView icon = (ImageView) getView().findViewById(R.id.label_icon);
            // The avatar is cropped to the image view's current width, so the crop follows the
            // laid-out size of the icon at the moment of drawing.
            final int iconSize = icon.getWidth();
            final int iconBorderWidth = getResources().getDimensionPixelSize(R.dimen.aja_avatar_stroke_width);
            final int iconBorderColor = ContextCompat.getColor(getContext(), R.color.card_bg02);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .preProcessor(new BitmapProcessor() {

                    // Each loaded bitmap is turned into a cropped, bordered headshot; the source
                    // is recycled right after because only the new bitmap is returned and kept.
                    @Override
                    public Bitmap process(Bitmap input) {
                        final Bitmap bitmap = BitmapUtils.getCroppedHeadShotBitmap(
                            iconSize,
                            0,
                            input,
                            iconBorderWidth,
                            iconBorderColor);
                        input.recycle();
                        return bitmap;
                    }
                })
                .build();
            ImageLoaderManager.getInstance(getContext()).displayImage(user.getHeadShot(), icon, options);
            final RoleInfo roleInfo = user.getRoleInfo();
            // A missing role or a type of zero or below leaves the role rows as they are and skips
            // the switch; type values above 4 also change nothing.
            if (roleInfo == null || roleInfo.getRoleType() <= 0) {
                return;
            }
            switch (roleInfo.getRoleType()) {
                case 0:
                    teacherInfoContainer.setVisibility(View.GONE);
                    teacherInviteContainer.setVisibility(View.GONE);
                    dealerInfoContainer.setVisibility(View.GONE);
                    dealerServiceContainer.setVisibility(View.GONE);
                    myTeacherContainer.setVisibility(View.GONE);
                    break;
                // Type 1 shows only the my-teacher row; with a bound teacher it shows the name,
                // without one the name is blank and the row opens the teacher-id dialog through
                // onClick.
                case 1:
                    teacherInfoContainer.setVisibility(View.GONE);
                    teacherInviteContainer.setVisibility(View.GONE);
                    dealerInfoContainer.setVisibility(View.GONE);
                    dealerServiceContainer.setVisibility(View.GONE);
                    myTeacherContainer.setVisibility(View.VISIBLE);
                    if (roleInfo.hasBindTeacher()) {
                        ((TextView) getView().findViewById(R.id.mine_teacher_name))
                            .setText(roleInfo.getMyTeacherName() != null ? roleInfo.getMyTeacherName() : "");

                    } else {
                        ((TextView) getView().findViewById(R.id.mine_teacher_name)).setText("");
                        myTeacherContainer.setClickable(true);
                        myTeacherContainer.setOnClickListener(this);
                    }
                    break;
                // Type 2 shows the teacher info and invite rows with the dealer name and the
                // teacher id.
                case 2:
                    teacherInfoContainer.setVisibility(View.VISIBLE);
                    teacherInviteContainer.setVisibility(View.VISIBLE);
                    myTeacherContainer.setVisibility(View.GONE);
                    dealerInfoContainer.setVisibility(View.GONE);
                    dealerServiceContainer.setVisibility(View.GONE);

                    ((TextView) getView().findViewById(R.id.mine_teacher_organization))
                        .setText(roleInfo.getDealerName() != null ? roleInfo.getDealerName() : "");
                    ((TextView) getView().findViewById(R.id.mine_teach_id))
                        .setText(roleInfo.getTeacherName() + " " + (roleInfo.getTeacherId() > 0 ?
                            roleInfo.getTeacherId() : 0));

                    // The listener captures this roleInfo, so the invite link it opens is the one
                    // from the last redraw.
                    teacherInviteContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            gotoInviteWebView(roleInfo.getTeacherLink());
                        }
                    });
                    break;
                // Type 3 shows only the dealer rows with store level and name, and the service row
                // opens the store link.
                case 3:
                    teacherInfoContainer.setVisibility(View.GONE);
                    teacherInviteContainer.setVisibility(View.GONE);
                    dealerInfoContainer.setVisibility(View.VISIBLE);
                    dealerServiceContainer.setVisibility(View.VISIBLE);
                    myTeacherContainer.setVisibility(View.GONE);

                    ((TextView) getView().findViewById(R.id.mine_store_level))
                        .setText(roleInfo.getStoreLevel() != null ? roleInfo.getStoreLevel() : "");
                    ((TextView) getView().findViewById(R.id.mine_store_name))
                        .setText(roleInfo.getStoreName() != null ? roleInfo.getStoreName() : "");

                    dealerServiceContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            goToDealerDetailWebView(roleInfo.getStoreLink());
                        }
                    });
                    break;
                // Type 4 combines the dealer rows of type 3 with the my-teacher row of type 1,
                // using the same bound and unbound handling for each.
                case 4:
                    teacherInfoContainer.setVisibility(View.GONE);
                    teacherInviteContainer.setVisibility(View.GONE);
                    dealerInfoContainer.setVisibility(View.VISIBLE);
                    dealerServiceContainer.setVisibility(View.VISIBLE);
                    myTeacherContainer.setVisibility(View.VISIBLE);
                    if (roleInfo.hasBindTeacher()) {
                        ((TextView) getView().findViewById(R.id.mine_teacher_name))
                            .setText(roleInfo.getMyTeacherName() != null ? roleInfo.getMyTeacherName() : "");

                    } else {
                        ((TextView) getView().findViewById(R.id.mine_teacher_name)).setText("");
                        myTeacherContainer.setClickable(true);
                        myTeacherContainer.setOnClickListener(this);
                    }
                    ((TextView) getView().findViewById(R.id.mine_store_level))
                        .setText(roleInfo.getStoreLevel() != null ? roleInfo.getStoreLevel() : "");
                    ((TextView) getView().findViewById(R.id.mine_store_name))
                        .setText(roleInfo.getStoreName() != null ? roleInfo.getStoreName() : "");
                    dealerServiceContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            goToDealerDetailWebView(roleInfo.getStoreLink());
                        }
                    });

                    break;

            }

        } else {
            ((TextView) getView().findViewById(R.id.label_headline)).setText(getString(R.string.mine_label_sign_in));
            // The signed-out state hides the VIP tag, shows zero credits, blanks the VIP text and
            // clears the avatar image.
            getView().findViewById(R.id.vip_tag).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.credit_count)).setText(
                getString(R.string.mine_label_credit, 0));
            ((TextView) getView().findViewById(R.id.vip_status)).setText("");
            ((ImageView) getView().findViewById(R.id.label_icon)).setImageBitmap(null);
        }
    }

    private void gotoInviteWebView(String teacherLink) {
        final Intent intent = new Intent(getActivity(), SimpleWebActivityV4.class);
        intent.putExtra("gartetor_dealer_url", teacherLink);
        // Both web pages open without an action bar and pass their link under the same
        // "gartetor_dealer_url" key.
        intent.putExtra(IS_HIDE_ACTION_BAR, true);
        startActivity(intent);
    }

    /**
     * Opens the store page the same way as the invite page, under the same link key with the
     * action bar hidden.
     */
    private void goToDealerDetailWebView(String storeLink) {

        final Intent intent = new Intent(getActivity(), SimpleWebActivityV4.class);
        intent.putExtra("gartetor_dealer_url", storeLink);
        intent.putExtra(IS_HIDE_ACTION_BAR, true);

        startActivity(intent);
    }

    /**
     * Signed in needs both a loaded user and a non-empty stored token; either missing counts as
     * signed out.
     */
    private boolean isSignIn() {
        return user != null && !TextUtils.isEmpty(SharedPrefManager.shared().getTokenId());
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The instrumentation agent is told of each click before the click is handled.
        VdsAgent.onClick(this, view);
        // When signed out, the headline opens the sign-in menu, rate and contact-us fall through
        // to the normal handling, and every other tap shows a lock dialog whose login button opens
        // the sign-in menu.
        if (!isSignIn()) {
            // Go to Single Menu
            if (view.getId() == R.id.label_headline) {
                ActivityStartupHelper.startSingMenu(getActivity());
                return;
            } else if (view.getId() != R.id.item_rate && view.getId() != R.id.item_contact_us) {
                final String title = getString(R.string.sign_dialog_title);
                final String message = getString(R.string.sign_dialog_message);
                AlertDialogUtils.showDialog(getContext(),
                    R.drawable.ic_popup_lock,
                    R.drawable.bg_dialog_solid,
                    title,
                    message,
                    null,
                    getString(R.string.global_dialog_button_back),
                    null,
                    getString(R.string.login_button),
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            // Go to Single Menu
                            ActivityStartupHelper.startSingMenu(getActivity());
                        }
                    },
                    true);
                return;
            }
        }
        switch (view.getId()) {
            case R.id.item_binding:
                goToBinding();
                break;
            case R.id.item_friend:
                goToMyFriends();
                break;
            case R.id.item_task:
                goToMissionCenter();
                break;
            case R.id.item_redeem_history:
                goToRedeemHistory();
                break;
            case R.id.item_vip_status:
                goToVipStatus();
                break;
            case R.id.item_contact_us:
                goToContactUs(view.getContext().getApplicationContext());
                break;
            case R.id.item_setting:
                goToSettings();
                break;
            case R.id.item_rate:
                rattingForGartetor();
                break;
            case R.id.item_version:
                goToAppVersion(view.getContext().getApplicationContext());
                break;
            // The cover menu opens at once when camera permission is already held; otherwise it
            // opens from onRequestPermissionsResult after the grant under the same code 10005.
            case R.id.label_background:
                if (GartetorUtils.hasCameraPermission(getActivity(), 10005)) {
                    toChooseCover();
                }
                break;
            case R.id.label_icon:
                goToMyProfile();
                break;
            // This id only reaches onClick while no teacher is bound, since updateView attaches
            // this listener only in that case.
            case R.id.item_my_teacher_container:
                showInputTeacherIdDialogue();
                break;
        }
    }

    /**
     * Builds the teacher-id dialog, sizes its hint, clears the error on each edit and sends a
     * numeric id to bindTeacher from the confirm button.
     */
    private void showInputTeacherIdDialogue() {
        bindTeacherIdDialogue = AlertDialogUtils.showDialogWithInput(getActivity(), true);
        if (bindTeacherIdDialogue != null) {
            final EditText editTeacherId = (EditText) bindTeacherIdDialogue.findViewById(R.id.dialog_edit_input);
            final SpannableString spannableString =
                new SpannableString(getString(R.string.mine_input_teacher_id_dialogue_hint));
            // The hint is 12dp on phones and 16dp on tablets, applied over the whole hint text.
            final AbsoluteSizeSpan smallSizeSpan =
                new AbsoluteSizeSpan(12, true);
            spannableString.setSpan(
                AppUtils.isTablet(getActivity()) ? new AbsoluteSizeSpan(16, true) : smallSizeSpan,
                0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editTeacherId.setHint(new SpannableString(spannableString));
            editTeacherId.addTextChangedListener(new InputChangerListener());
            bindConfirm = (Button) bindTeacherIdDialogue.findViewById(R.id.bt_bind_confirm);
            bindConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Dismissal is turned off while a bind request may be running;
                    // handleBindTeacherFail turns it back on.
                    bindTeacherIdDialogue.setCancelable(false);
                    final String teacherIdStr = editTeacherId.getText().toString();
                    // Only a non-empty integer is sent; the button is disabled after sending so
                    // the same request is not repeated while it runs.
                    if (!TextUtils.isEmpty(teacherIdStr) && GartetorUtils.isInteger(teacherIdStr)) {
                        teacherId = Integer.valueOf(editTeacherId.getText().toString());
                        bindTeacher(teacherId);
                        bindConfirm.setEnabled(false);
                    }
                }
            });
            if (!(bindTeacherIdDialogue instanceof Dialog)) {
                bindTeacherIdDialogue.show();
            } else {
                VdsAgent.showDialog(bindTeacherIdDialogue);
            }
        }
    }

    /**
     * Sends the bind request; a successful result fills in the teacher name and locks the row, and
     * any failure re-opens the dialog for another try.
     */
    private void bindTeacher(int teacherId) {
        subscribe(AppModelManager.shared().asyncBindTeacher(teacherId), new RxUtils.ResponseSubscriber<BindTeacherResult>(getContext()) {
            @Override
            public void onResponseNext(final BindTeacherResult result) {
                // A null result changes nothing, leaving the dialog in its sending state.
                if (result == null) {
                    return;
                }
                // The result is handled on the main thread because it dismisses the dialog and
                // changes views.
                getMainHandler().post(() -> {
                    if (result.isSuccess()) {
                        if (bindTeacherIdDialogue.isShowing()) {
                            bindTeacherIdDialogue.dismiss();
                        }
                        ((TextView) getView().findViewById(R.id.mine_teacher_name))
                            .setText(result.getMyTeacherName());
                        // After a successful bind the row no longer reacts to taps, so the dialog
                        // cannot be opened again until updateView runs.
                        myTeacherContainer.setClickable(false);
                        myTeacherContainer.setEnabled(false);
                    } else {
                        handleBindTeacherFail();
                    }
                });
            }

            @Override
            public void onResponseError(Throwable e) {
                // The base subscriber handles the error first, then the dialog is reset for
                // another try.
                super.onResponseError(e);
                handleBindTeacherFail();
            }
        });
    }

    /**
     * Acts only while the dialog is showing: it shows the error text and makes the dialog
     * cancelable and the confirm button usable again.
     */
    final void handleBindTeacherFail() {
        if (bindTeacherIdDialogue.isShowing()) {
            bindTeacherIdDialogue.findViewById(R.id.dialog_error_message).setVisibility(View.VISIBLE);
            bindTeacherIdDialogue.setCancelable(true);
            bindConfirm.setEnabled(true);
            bindConfirm.setClickable(true);
        }
    }

    private void goToAppVersion(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, AppVersionActivityV3.class);
        startActivity(intent);
    }

    private void goToMyProfile() {
        final Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setClass(getContext(), MyProfileActivityV3.class);
        startActivity(intent);
    }

    /**
     * Fetches the user from the server and hands the result to onLoadedUserInformation, which
     * replaces the field and redraws.
     */
    private void loadUserInformation(boolean showProgress) {
        subscribe(AppModelManager.shared().asyncFetchUser(), new RxUtils.ResponseSubscriber<GartetorUser>(getContext(), showProgress) {
            @Override
            public void onResponseNext(GartetorUser user) {
                onLoadedUserInformation(user);
            }
        });
    }

    private void onLoadedUserInformation(final GartetorUser user) {
        this.user = user;
        updateView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled; the OK branch then falls into the cancelled case, which
        // just breaks, before the base class gets the result.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // Under 10002 the picture comes as the result Intent's data URI; under 10003
                    // it is read from the fixed temporary cover file.
                    case 10002:
                        if (data != null) {
                            onCapturedCover(data.getData());
                        }
                        break;
                    case 10003:
                        onCapturedCover(Uri.fromFile(new File(coverTmpFilePath)));
                        break;
                }
            case Activity.RESULT_CANCELED:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing without a view, since the picture menu needs its anchor view and the final
     * cover path.
     */
    private void toChooseCover() {
        if (getView() != null) {
            final View popupAnchor = getView().findViewById(R.id.popup_menu_anchor);
            UserUtils.showPictureMenu(this, coverFilePath, popupAnchor);
        }
    }

    private void onCapturedCover(Uri uri) {
        // A null URI returns before the progress dialog is shown, so no dialog is left open.
        if (uri == null) {
            return;
        }
        // The progress dialog is closed again in both onSuccess and onFail.
        handleProgress((MusicPlayAlongTask) null, GartetorUtils.showProgressDialog(getActivity(), R.layout.progressbar, null));
        AsyncFileManager.shared().onProcessCapturedPicture(uri, coverFilePath, new FileUploadListener<PackedData<GartetorImage>>() {
            @Override
            public void beforeUpload(File source, String path) {
            }

            @Override
            public void onStart(File source, long sourceLength, int index) {
            }

            @Override
            public void onTransfer(long transferredLength, long totalSize) {
            }

            @Override
            public void onSuccess(File source, long sourceLength, PackedData<GartetorImage> result) {
                // A success without payload data only closes the progress dialog and leaves the
                // cover unchanged.
                if (result != null && result.getData() != null) {
                    onCoverUploaded(result.getData());
                }
                closeProgress();
            }

            @Override
            public void onFail(File destinationFile, long totalTransferredSize, Throwable e) {
                closeProgress();
            }
        });
    }

    /**
     * Stores the uploaded cover on the locally stored user and redraws; an empty image URL changes
     * nothing.
     */
    private void onCoverUploaded(GartetorImage result) {
        if (!TextUtils.isEmpty(result.getImageUrl())) {
            final String imageUrl = result.getImageUrl();
            final GartetorUser user = UserUtils.getUser(getContext());
            if (imageUrl.startsWith("http") || imageUrl.startsWith("HTTP")) {
                if (user != null) {
                    user.setCover(imageUrl);
                }
            } else {
                if (user != null) {
                    final Uri imageFileUri = Uri.fromFile(new File(imageUrl));
                    user.setCover(imageFileUri.toString());
                }
            }
            // The field swap and redraw run on the UI thread, and only when the fragment still has
            // an activity and a stored user was found.
            if (getActivity() != null && user != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MineMainFragmentV3.this.user = user;
                        updateView();
                    }
                });
            }
        }
    }

    private void goToMyFriends() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext().getApplicationContext(), MyFriendListActivity.class);
        startActivity(intent);
    }

    private void goToRedeemHistory() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), TransactionHistoryActivity.class);
        getActivity().startActivity(intent);
    }

    private void goToVipStatus() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), VipStatusActivity.class);
        getActivity().startActivity(intent);
    }

    private void goToMissionCenter() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext().getApplicationContext(), MyMissionCenterActivityV3.class);
        startActivity(intent);
    }

    private void goToContactUs(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, ContactGartetorActivityV3.class);
        startActivity(intent);
    }

    private void goToSettings() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext().getApplicationContext(), SettingMainActivityV3.class);
        startActivity(intent);
    }

    private void goToBinding() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext().getApplicationContext(), BindingActivityV3.class);
        startActivity(intent);
    }

    /**
     * Opens the app's store page through the market scheme; if no app handles it, a web store page
     * is opened only when something can resolve it, otherwise nothing happens.
     */
    private void rattingForGartetor() {
        final Intent intent = new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + getActivity().getPackageName()));

        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            final Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" +
                    getActivity().getPackageName()));
            if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(i);
            }
        }
    }

    /**
     * Both model API error overloads only close the progress indicator and show no message.
     */
    @Override
    protected void onModelApiException(ModelApi api, int statusCode, String message) {
        api.closeProgress();
    }

    @Override
    protected void onModelApiException(ModelApi api, int statusCode, String message, List<PackedData.ExceptionPair> exceptions) {
        api.closeProgress();
    }

    /**
     * Receives profile sync broadcasts between attach and detach and redraws from the user already
     * saved to local storage; nothing changes when no user is stored.
     */
    private class UserProfileSyncHandler extends GartetorDataSyncReceiver {

        @Override
        protected void onGetUserInformation(Context context) {
            // The current user already persisted to local files.
            final GartetorUser user = UserUtils.getUser(getContext());
            if (user != null) {
                onLoadedUserInformation(user);
            }
        }
    }

    /**
     * Restarts the app at once when a sign-in event arrives while the fragment is not visible;
     * otherwise onResume reads hasReceivedSignInEvent and restarts there.
     */
    private class SignEventHandler extends SignInEventReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (!isVisibleToUser()) {
                restartApp(context);
            }
        }
    }

    /**
     * Hides the bind error text on each edit; INVISIBLE keeps its space in the layout, so the
     * dialog does not change size.
     */
    private class InputChangerListener implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            bindTeacherIdDialogue.findViewById(R.id.dialog_error_message).setVisibility(View.INVISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
