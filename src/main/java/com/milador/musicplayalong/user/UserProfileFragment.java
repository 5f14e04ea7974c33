/*
 * Shows the signed-in user's profile and lets them change their head photo, buy credits, edit
 * data, change password or log out. Each onResume disables the action buttons, shows a progress
 * dialog and asks AppModelManager for the user info; ManagerResultHandler then fills the views and
 * re-enables the buttons. A picked or captured picture goes to AsyncFileManager for upload, and
 * the returned URL is stored in SharedPrefManager before the image is reloaded. Results the host
 * must act on go out through OnUserProfileListener, and onDetach tears down the shared managers
 * that onResume re-creates.
 */
package com.milador.musicplayalong.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.MainController;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.UserProfileDataHelper;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.api.FileUploadListener;
import com.milador.musicplayalong.commons.api.PackedData;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.file.AsyncFileManager;
import com.milador.musicplayalong.commons.file.UploadedFile;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.commons.utility.ViewUtils;
import com.milador.musicplayalong.credits.BuyCreditsActivity;
import com.milador.musicplayalong.user.api.entity.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Callbacks from the loader, the uploader and dialogs can arrive off the UI thread, so every view
 * update below is wrapped in runOnUiThread or posted through mHandler.
 */
public class UserProfileFragment extends Fragment {
    
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final static int   REQ_CODE_TAKE_PICTURE = 1;
    private final static int   REQ_CODE_PICK_PICTURE = 2;
    private final static int   REQ_CODE_INFO_UPDATE = 3;

    /**
     * Labels for the picture-source menu shown by onCameraClick, in the order camera then library.
     */
    private final static int[] SOURCES_PIC = {
            R.string.menu_pic_from_camera, R.string.menu_pic_from_library
    };

    /**
     * The camera writes into the temp file; the processed picture for upload is written to the
     * head file. Both live in the app cache folder, resolved in onAttach.
     */
    private final static String TEMP_HEAD_FILE_NAME = "MY_PERSONAL_IMAGE_TMP.jpg";
    private final static String HEAD_FILE_NAME = "MY_PERSONAL_IMAGE.jpg";

    private final static String TAG = "UserProfileFragment";
    
    /**
     * Action codes sent to OnUserProfileListener.onAction; only ACTION_EXCEPTION carries data (the
     * Throwable).
     */
    public final static int ACTION_VIEW_STORE = 0;
    public final static int ACTION_PROFILE_UPDATE = 1;
    public final static int ACTION_EXCEPTION = 2;
    
    private ImageView headBackImg;
    private ImageView headImg;
    private TextView headUserName;
    private TextView accText;
    private TextView accSocialLabel;
    private TextView userType;
    private TextView creditText;
    private TextView buyCredit;
    private TextView newsSuscribeText;
    
    private TextView nicknameText;
    private TextView bdayText;
    private TextView sexText;
    private TextView primaryInstrumentText;
    
    private TextView email;
    private View emailArea;
    
    private TextView cameraBtn;
    private TextView editIcon;
    private TextView pwdChangeIcon;
    
    private View editData;
    private View passwdChange;
    
    /**
     * Created in onCreate on the thread running the fragment lifecycle, so posted Runnables run on
     * that thread's looper.
     */
    private Handler mHandler;
    
    private String headImgFilePath;
    private String headImgTmpFilePath;
    
    /**
     * Only one progress dialog is tracked; stopWaittingProgress dismisses it before a new one is
     * assigned.
     */
    private ProgressDialog waittingProgress;
    
    /**
     * Set when the buy-credits screen is launched from here, so the next onResume checks for a
     * completed purchase and then clears it.
     */
    private boolean buyingCredit;

    /**
     * Pending user-info request, kept so onResume can re-show its dialog and onDestroy can cancel
     * it.
     */
    private MusicPlayAlongTask managerTask;
    
    private MainController mMainController;

    private TitleBarView mTitleBar;

    private OnUserProfileListener mListener;

    /**
     * The listener is attached only here, so fragments built another way have a null mListener.
     */
    public static UserProfileFragment newInstance(OnUserProfileListener listener) {
        UserProfileFragment fragment = new UserProfileFragment();
        fragment.setListener(listener);
        return fragment;
    }
    
    private void setListener(OnUserProfileListener listener) {
        mListener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // Both paths are absolute paths inside the app cache folder and are fixed once the
        // fragment is attached.
        File cachePlace = AppUtils.getAppCacheFolderFile(activity.getApplicationContext());
        File tmpFile = new File(cachePlace.getAbsolutePath()+File.separator+TEMP_HEAD_FILE_NAME);
        headImgTmpFilePath = tmpFile.getAbsolutePath();
        headImgFilePath = new File(cachePlace.getAbsolutePath()+File.separator+HEAD_FILE_NAME).getAbsolutePath();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        
        Log.d(TAG, "find view head back img :"+rootView.findViewById(R.id.usr_headimg_bg));
        
        headBackImg = (ImageView) rootView.findViewById(R.id.usr_headimg_bg);
        headImg = (ImageView) rootView.findViewById(R.id.usr_head_img);
        headUserName = (TextView) rootView.findViewById(R.id.usr_head_name);
        accText = (TextView) rootView.findViewById(R.id.usr_info_acc);
        accSocialLabel = (TextView) rootView.findViewById(R.id.usr_info_social_lab);
        userType = (TextView) rootView.findViewById(R.id.usr_info_usrtype);
        creditText = (TextView) rootView.findViewById(R.id.usr_info_credit);
        buyCredit = (TextView) rootView.findViewById(R.id.usr_info_buy_btn);
        
        nicknameText = (TextView) rootView.findViewById(R.id.usr_info_nickname);
        bdayText = (TextView) rootView.findViewById(R.id.usr_info_bday);
        sexText = (TextView) rootView.findViewById(R.id.usr_info_sex);
        primaryInstrumentText = (TextView) rootView.findViewById(R.id.usr_info_prim_instruments);
        newsSuscribeText = (TextView) rootView.findViewById(R.id.usr_info_news_suscribe);
        
        editData = rootView.findViewById(R.id.usr_to_edit_data);
        passwdChange = rootView.findViewById(R.id.usr_passwd_change);
        emailArea = rootView.findViewById(R.id.user_profile_email_area);
        email = (TextView) rootView.findViewById(R.id.usr_info_email);
        
        // The logout confirmation uses the negative button for logout and the positive one for
        // cancel; logout is posted through mHandler so it runs after the dialog click returns.
        rootView.findViewById(R.id.logut_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.user_profile_logout_confirm_msg))
                        .setNegativeButton(R.string.user_profile_logout, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        logout();
                                    }
                                    
                                });
                            }
                            
                        })
                        .setPositiveButton(android.R.string.cancel, null)
                        .show();
            }
            
        });
        cameraBtn = (TextView) rootView.findViewById(R.id.usr_headimg_btn);
        editIcon = (TextView) rootView.findViewById(R.id.usr_edit_icon);
        pwdChangeIcon = (TextView) rootView.findViewById(R.id.usr_pwdchange_icon);

        // Must run after the icon views are found, since it applies the icon font to them.
        setupTextFont();
        
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One shared handler serves all four buttons and dispatches on the view id; null checks
        // keep a layout without one of them from crashing.
        ClickHandler clicker = new ClickHandler();
        if (cameraBtn != null)
            cameraBtn.setOnClickListener(clicker);
        if (buyCredit != null)
            buyCredit.setOnClickListener(clicker);
        if (editData != null)
            editData.setOnClickListener(clicker);
        if (passwdChange != null)
            passwdChange.setOnClickListener(clicker);
    }
    
    /**
     * Disables the buttons synchronously; callers invoke it from the UI thread before a request
     * starts.
     */
    private void closeClickableButtons() {
        if (cameraBtn != null)
            cameraBtn.setClickable(false);
        if (buyCredit != null)
            buyCredit.setClickable(false);
        if (editData != null)
            editData.setClickable(false);
        if (passwdChange != null)
            passwdChange.setClickable(false);
    }
    
    /**
     * Posts to the UI thread so it can be called from task callbacks; does nothing once the
     * fragment is detached.
     */
    private void openClickableButtons() {
        
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (cameraBtn != null)
                        cameraBtn.setClickable(true);
                    if (buyCredit != null)
                        buyCredit.setClickable(true);
                    if (editData != null)
                        editData.setClickable(true);
                    if (passwdChange != null)
                        passwdChange.setClickable(true);
                }
                
            });
        }
    }
    
    /**
     * Loads only when a stored profile with a token and the shared manager both exist; otherwise
     * the buttons are re-enabled at once and nothing is requested. Any earlier dialog is dismissed
     * before the new one is shown, so only one is visible.
     */
    private void startLoadData() {
        closeClickableButtons();
        
        AppModelManager umMgr = AppModelManager.shared();
        UserProfileDataHelper helper =  UserProfileDataHelper.getHelper();
        if (helper != null && helper.getUserProfile() != null && umMgr != null) {
            stopWaittingProgress();
            waittingProgress = AppUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
            managerTask = umMgr.asyncGetUserInfo(helper.getUserProfile().getTokenID(), new ManagerResultHandler()); 

        }
        else
            openClickableButtons();
    }
    
    /**
     * Loads the bitmap without binding it to a view, then derives two images from it: a blurred
     * copy (radius 3f) for the header background and a cropped copy for the head image. Failed or
     * cancelled loads leave the current images untouched.
     */
    private void toLoadImage(String imgUrl) {
        if (headImg != null && headBackImg != null)
            ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // set the head background image
                        setupHeadImageOnUI(headBackImg, BitmapUtils.getBlurBitmap(getActivity(), loadedImage, 3f));
                        // set the head image
                        Bitmap bmp = BitmapUtils.getCroppedBitmap(loadedImage);
                        setupHeadImageOnUI(headImg, bmp);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }});
    }
    
    /**
     * Bitmap helpers run on the loader's callback thread; only the final setImageBitmap is moved
     * to the UI thread.
     */
    private void setupHeadImageOnUI(final ImageView iv, final Bitmap bmp) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (iv != null)
                        iv.setImageBitmap(bmp);
                }
                
            });
        }
    }
    
    /**
     * The image URL is written to SharedPrefManager first and read back on the UI thread, so the
     * stored value is what gets loaded; the info URL is used directly only when the preference
     * manager is absent. The progress dialog is stopped even when info is null or the activity is
     * gone.
     */
    private void onUserInfoLoaded(final UserInfo info) {
        if (this.getActivity() != null && info != null) {
            if (SharedPrefManager.shared() != null)
                SharedPrefManager.shared().setPersonalHeadPhotoFile(info.getImageUrl());
            
            Activity activity = this.getActivity();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // here to manage the head image
                    if (SharedPrefManager.shared() != null) {
                        String url = SharedPrefManager.shared().getPersonalHeadPhotoFile();
                        toLoadImage(url);
                    } else if (!TextUtils.isEmpty(info.getImageUrl())) {
                        toLoadImage(info.getImageUrl());
                    }
                    
                    if (accText != null) {
                        // Login type "1" is an email account; "2", "3" and "4" pick a social icon
                        // glyph, and any other code leaves the label as it was.
                        if (TextUtils.equals("1", info.getLoginType())) {
                            // email account
                            accText.setText(info.getEmailAddress());
                            accSocialLabel.setText("");
                        } else {
                            // social account
                            // set the account name
                            String socialId = info.getSocialID();
                            // Long social IDs are cut to 20 characters plus "...", so a
                            // 25-character ID displays as 23 characters.
                            if (socialId.length() > 20) {
                                socialId = socialId.substring(0, 20)+"...";
                            }
                            accText.setText(socialId);
                            // set the account type
                            if (TextUtils.equals("2", info.getLoginType()))
                                accSocialLabel.setText(UserProfileFragment.this.getString(R.string.font_icon_facebook)+" ");
                            if (TextUtils.equals("3", info.getLoginType()))
                                accSocialLabel.setText(UserProfileFragment.this.getString(R.string.font_icon_weibo)+" ");
                            if (TextUtils.equals("4", info.getLoginType()))
                                accSocialLabel.setText(UserProfileFragment.this.getString(R.string.font_icon_qq)+" ");
                        }
                    }
                    
                    if (userType != null)
                        userType.setText(info.getUserTypeName());
                    
                    if (creditText != null)
                        creditText.setText(String.valueOf(info.getNota()));
                    
                    // Social accounts hide the password-change row; email accounts hide the
                    // separate email area, since the account line already shows the address.
                    if (passwdChange != null 
                            && !TextUtils.equals("1", info.getLoginType())) {
                        passwdChange.setVisibility(View.GONE);
                    } else {
                        emailArea.setVisibility(View.GONE);
                    }
                    
                    // set the base user infos
                    refreshBaseData(info);
                    
                }
                
            });
        }
        
        stopWaittingProgress();

    }
    
    /**
     * Called from the UI thread both after a load and after returning from the edit screen; the
     * name fills both the header and the nickname row.
     */
    private void refreshBaseData(UserInfo info) {
        if (info != null) {
            if (headUserName != null)
                headUserName.setText(info.getName());
            
            if (nicknameText != null)
                nicknameText.setText(info.getName());
            
            if (bdayText != null)
                bdayText.setText(info.getBirthday());
            
            if (sexText != null)
                sexText.setText(info.getGenderName());
            
            if (primaryInstrumentText != null)
                primaryInstrumentText.setText(info.getPrimaryInstrumentName());
            
            if (newsSuscribeText != null)
                newsSuscribeText.setText(info.getNewsSuscribeName());
            // An empty email keeps whatever text the view already shows.
            if (email != null && !TextUtils.isEmpty(info.getEmailAddress()))
                email.setText(info.getEmailAddress());
        }
    }

    /**
     * When called on the UI thread runOnUiThread runs immediately, so callers that create a new
     * dialog right after this have the old one dismissed first. Clearing the field makes repeated
     * calls no-ops.
     */
    private void stopWaittingProgress() {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (waittingProgress != null && waittingProgress.isShowing()) {
                            waittingProgress.dismiss();
                            waittingProgress.cancel();
                            waittingProgress = null;
                        }
                    }
                });
        }

    }
    
    /**
     * The icon views and the social label show glyphs from this font, which is why accSocialLabel
     * receives glyph strings in onUserInfoLoaded.
     */
    private void setupTextFont() {
        ViewUtils.setupTextViewFontType(cameraBtn, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(editIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(pwdChangeIcon, "fontawesome-webfont.ttf");
        ViewUtils.setupTextViewFontType(accSocialLabel, "fontawesome-webfont.ttf");
        
    }

    /**
     * Only RESULT_OK results are handled; cancelled camera, picker or edit screens fall through to
     * super without action.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK)   switch (requestCode) {
            case REQ_CODE_TAKE_PICTURE:
                // The camera returns no data here; its output is read from the temp path handed to
                // the camera intent.
                onCapturedPicture(Uri.fromFile(new File(headImgTmpFilePath)));
                break;
                
            case REQ_CODE_PICK_PICTURE:
            	if(data!=null){
                    onCapturedPicture(data.getData());
            	}
                break;
                
            // The edited info is read from AppModelManager's cached copy, which
            // ManagerResultHandler stores after each load, then the host is told the profile
            // changed.
            case REQ_CODE_INFO_UPDATE:
                // update the data is succeed
                if (AppModelManager.shared() != null)
                    refreshBaseData(AppModelManager.shared().getUserInformation());
                
                mListener.onAction(ACTION_PROFILE_UPDATE, null);
                break;
                
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The token is null when no stored profile exists; it is passed as is. AsyncFileManager
     * processes the picture into headImgFilePath and reports upload progress through the listener.
     */
    private void onCapturedPicture(Uri pictureSource) {
        Log.d(TAG, "pic, onCapturedPicture uri:" + pictureSource);
        stopWaittingProgress();
        waittingProgress = AppUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
        String tokenId = null;
        UserProfileDataHelper helper = UserProfileDataHelper.getHelper();
        if (helper != null && helper.getUserProfile() != null)
            tokenId = helper.getUserProfile().getTokenID();
        AsyncFileManager.shared().onProcessCapturedPicture(tokenId, pictureSource, headImgFilePath, 
                new FileUploadListener<PackedData<UploadedFile>>() {

                    @Override
                    public void beforeUpload(File uploadingFile, String uploadToUri) {
                        Log.d(TAG, "beforeUpload uploadToUri:"+uploadToUri);
                    }

                    @Override
                    public void onStart(File uploadingFile, long totallength, int offset) {
                        Log.d(TAG, "onStart totallength:"+totallength);
                        
                    }

                    @Override
                    public void onTransfer(long totalLength, long uploadLength) {
                        Log.d(TAG, "onTransfer uploadLength:"+uploadLength);
                    }

                    @Override
                    public void onSuccess(File uploadFile, long totallength, PackedData<UploadedFile> result) {
                        Log.d(TAG, "onSuccess result:"+result);
                        // The dialog is stopped before the result is checked, so an empty result
                        // still ends the wait.
                        stopWaittingProgress();
                        if(result!=null && result.getData() != null) {
                            if (mListener != null)
                                mListener.onAction(ACTION_PROFILE_UPDATE, null);
                            // if imgurl begin with http
                            UploadedFile uf = result.getData();
                            if (!TextUtils.isEmpty(uf.getFileUrl())) {
                                String fileUrl = uf.getFileUrl();
                                if (fileUrl.startsWith("http") || fileUrl.startsWith("HTTP")) {
                                    SharedPrefManager.shared().setPersonalHeadPhotoFile(fileUrl);
                                } else {
                                    SharedPrefManager.shared().setPersonalHeadPhotoFile(Uri.fromFile(new File(fileUrl)).toString());
                                }
                                // Reads the value back from preferences so the loaded image
                                // matches what onUserInfoLoaded will load later.
                                final String imgUri = SharedPrefManager.shared().getPersonalHeadPhotoFile();
                                if (UserProfileFragment.this.getActivity() != null) {
                                    UserProfileFragment.this.getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            toLoadImage(imgUri);
                                        }
                                        
                                    });
                                }
                            } else {
                                Log.d(TAG, "onSuccess uploaded file:"+result.getData());
                            }
                        }
                    }

                    // A failed upload only ends the wait; the head image and stored URL stay as
                    // they were.
                    @Override
                    public void onFail(File uploadFile, 
                            long uploadLength, Throwable exception) {
                        Log.e(TAG, "onFail:"+exception);
                        stopWaittingProgress();
                    }
            
        });
        
    }
    
    /**
     * Receives the user-info task result; both outcomes re-enable the buttons that startLoadData
     * disabled.
     */
    private class ManagerResultHandler implements TaskResultListener<UserInfo> {

        @Override
        public void onCompleted(String action, UserInfo result) {
            openClickableButtons();
            onUserInfoLoaded(result);
            // Caches the result so onActivityResult can refresh from it after the edit screen
            // returns.
            AppModelManager.shared().setUserInformation(result);
            
        }

        @Override
        public void onException(MusicPlayAlongTask<UserInfo> task, 
                MusicPlayAlongManager manager, 
                final Throwable problem) {
            openClickableButtons();
            stopWaittingProgress();
            // The exception is forwarded on mHandler's thread, and only while a listener is still
            // attached.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null)
                        mListener.onAction(ACTION_EXCEPTION, problem);
                }
            });
        }
        
    }
    
    /**
     * Delegates logout entirely to the host through the listener.
     */
    private void logout() {
        mListener.onLogout();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTitleBar != null) {
            mTitleBar.show();
            mTitleBar.setTitle(getString(R.string.user_profile_title));

            // The padding view is sized to the collapsed title bar height so content starts below
            // the bar.
            getView().findViewById(R.id.title_bar_padding).getLayoutParams().height = mTitleBar.getCollapsedHeight();
        }

        // onStop dismisses the dialog but keeps the reference, so it is shown again if the task is
        // still running and not being cancelled.
        if (managerTask != null 
                && (!managerTask.isDone() && !managerTask.willCancel()) 
                && waittingProgress != null && !waittingProgress.isShowing())
            waittingProgress.show();
        
        if ( getView() != null && this.getActivity() != null) {

            // onDetach destroys both shared managers, so they are re-created here before loading,
            // which needs a view and an activity.
            if (AsyncFileManager.shared() == null)
                AsyncFileManager.init(this.getActivity().getApplicationContext());
            if (AppModelManager.shared() == null)
                AppModelManager.initManager(this.getActivity().getApplicationContext());

            startLoadData();
        }
        
        // Runs once per return from the buy-credits screen. When the purchase did not start from
        // home, the stored amount is added to the displayed credit: "15" shown plus 10 bought
        // shows 25. The stored amount is reset to 0 so a later resume does not add it again.
        if (buyingCredit) {
            if (SharedPrefManager.shared() == null)
                SharedPrefManager.init(this.getActivity().getApplicationContext());
            // check if buy credit success
            if (!SharedPrefManager.shared().isBuyCreditFromHome()) {
                int amount = SharedPrefManager.shared().getBuyCreditAmount();
                if (amount > 0) {
                    int total = 0;
                    if (creditText != null) {
                        if (!TextUtils.isEmpty(creditText.getText())) 
                            total += Integer.parseInt(creditText.getText().toString());
                        total += amount;
                        creditText.setText(String.valueOf(total));
                    }
                    SharedPrefManager.shared().setBuyCreditAmount(0);
                    // show the buy credit success message
                    if (this.getActivity()!= null) {
                        final Activity activity = this.getActivity();
                        // The success dialog reports the amount and new total, with one button
                        // that closes it and one that asks the host to open the store.
                        AlertDialogUtils.show2ButtonsDialog(activity, 
                            getString(android.R.string.dialog_alert_title), 
                            getString(R.string.user_profile_msg_buycredit_success, amount, total), 
                            getString(R.string.user_profile_gotit_btn), null, 
                            getString(R.string.user_profile_2store_btn), 
                            new View.OnClickListener() {
    
                            @Override
                            public void onClick(View v) {
                                //to store page
                                mListener.onAction(ACTION_VIEW_STORE, null);
                            }});
                    }
                }
            }
            buyingCredit = false;
        }
    }
    
    @Override
    public void onStop() {
        // Only dismissed, not cleared, so onResume can re-show it for a running task.
        if (waittingProgress != null && waittingProgress.isShowing())
            waittingProgress.dismiss();
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title bar belongs to the activity's layout; if absent, onResume skips all title
        // handling.
        mTitleBar = (TitleBarView)getActivity().findViewById(R.id.title_bar);
    }

    @Override
    public void onDestroy() {
        // Cancellation goes through the shared manager, which is skipped when it has already been
        // destroyed.
        if (managerTask != null &&
                (!managerTask.isDone() || !managerTask.willCancel())) {
            if (AppModelManager.shared() != null)
                AppModelManager.shared().cancelTask(managerTask);
        }
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        // Clearing the listener makes later callbacks skip host notifications where they check for
        // null.
        super.onDetach();
        mListener = null;
        AppModelManager.destory();
        AsyncFileManager.destory();
    }
    
    /**
     * The clicked view is disabled while its handler runs and re-enabled when it returns; handlers
     * only open a dialog or start an activity, so they return quickly.
     */
    private class ClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setClickable(false);
            
            int id = v.getId();
            switch(id) {
                case R.id.usr_headimg_btn:
                    onCameraClick();
                    break;
                case R.id.usr_info_buy_btn:
                    onBuyCreditClick();
                    break;
                case R.id.usr_to_edit_data:
                    onEditDataClick();
                    break;
                case R.id.usr_passwd_change:
                    onChangePasswordClick();
                    break;
            }
            
            v.setClickable(true);

        }
    }
    
    /**
     * The buy-from-home flag is cleared and buyingCredit set before launching, so onResume treats
     * the outcome as a purchase made from this screen.
     */
    private void onBuyCreditClick() {
    	AnalyticManager analyticManager=AnalyticManager.shared();
    	if(analyticManager!= null){
    		analyticManager.sendEventWithGA("Buy Credit", "from", "user_profile_buy_credit");
    	}
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity().getApplicationContext(), BuyCreditsActivity.class);
        if (SharedPrefManager.shared() == null)
            SharedPrefManager.init(getActivity().getApplicationContext());
        SharedPrefManager.shared().setBuyCreditFromHome(false);
        buyingCredit = true;
        startActivity(intent);
    }
    
    /**
     * Started for a result so REQ_CODE_INFO_UPDATE triggers a refresh and a profile-update notice
     * when editing succeeds.
     */
    private void onEditDataClick() {
        if (this.getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getActivity().getApplicationContext(), EditUserProfileActivity.class);
            startActivityForResult(intent, REQ_CODE_INFO_UPDATE);
        }
    }
    
    /**
     * Started without a result; the next onResume reloads the profile anyway.
     */
    private void onChangePasswordClick() {
        if (this.getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClass(getActivity().getApplicationContext(), PasswordChangeActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * A value of 1 starts the camera writing into the temp path, 2 starts the picture picker; any
     * other value does nothing. The text argument is not used.
     */
    private void onPictureOptChoose(int which, String text) {
        switch (which) {

        case 1:
            if (getActivity() != null) {
                Intent cameraIntent = AppUtils.takeAPicture(getActivity()
                        .getApplicationContext(), headImgTmpFilePath);
                // The camera is launched only when an intent was built and the temp path is known,
                // since onActivityResult reads the picture from that path.
                if (cameraIntent != null && !TextUtils.isEmpty(headImgTmpFilePath)) {
                    Log.i(TAG, "headImgTmpFilePath :"+headImgTmpFilePath+", headImgFilePath :"+headImgFilePath);
                    startActivityForResult(cameraIntent,
                            REQ_CODE_TAKE_PICTURE);
                    
                }
            }
            break;

        case 2:
            if (getActivity() != null) {
                Intent pickIntent = AppUtils.pickAPicture();
                if (pickIntent != null) {
                    startActivityForResult(pickIntent,
                            REQ_CODE_PICK_PICTURE);
                }
            }
            break;
        }
    }
    
    /**
     * Shows the SOURCES_PIC menu with a cancel button and forwards the tapped position to
     * onPictureOptChoose.
     */
    private void onCameraClick() {
        if (this.getActivity() != null) {
            AlertDialogUtils.showOnlyCancelButtonTitleContextMenu(this.getActivity(), 
                        getString(R.string.menu_title_picture_method), SOURCES_PIC, 
                        new AlertDialogUtils.OnContextMenuItemClickListener() {

                            public void onContextMenuItemClick( 
                                    final Dialog dialog, 
                                    final View clickedView, 
                                    final int position, 
                                    final String text) {
                                onPictureOptChoose(position, text);
                            }

                        }, null, true);
        }
    }
    
    /**
     * Implemented by the host; onAction receives the ACTION_ codes above and onLogout is called
     * after the user confirms logout.
     */
    public static interface OnUserProfileListener {
        public void onAction(int action, Object data);
        public void onLogout();
    }
}
