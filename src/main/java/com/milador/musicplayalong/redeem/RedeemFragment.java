/*
 * Lets the user redeem a code, either typed into a text field or read by a single-shot camera
 * barcode scan, and sends it to the app model manager. A decoded barcode fills the field and
 * clicks the redeem button, so both kinds of input reach onRedeemClicked. That method blocks
 * repeated submits with mProgressLock and shows a progress dialog. When the request completes, it
 * opens either the credit-success screen or the music screen through the MainController. On
 * failure it shows an alert or toast and arms a new scan. onResume and onPause resume and pause
 * the camera preview, and onResume also clears the input and the lock.
 */
package com.milador.musicplayalong.redeem;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.MainController;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.RedeemMusicFragment;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.api.APIErrCodeList;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.commons.api.UnavailableTokenIdException;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.lib.model.manager.MusicPlayAlongManager;
import com.milador.lib.model.manager.TaskResultListener;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.redeem.api.entity.RedeemVM;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class RedeemFragment extends Fragment {
    private static final String TAG = "RedeemFragment";
    private EditText redeemCode;
    private TextView redeem;
    /**
     * Set only by newInstance. Used for the user profile, for navigation to the result screens and
     * for logout.
     */
    private MainController controller;
    /**
     * Created in onRedeemClicked and set back to null by closeProgressingDialog, so null means no
     * dialog is tracked.
     */
    private ProgressDialog progressingDialog;
    /**
     * True while a redeem request is running, so further clicks and scan hits do nothing. It is
     * cleared on a null result, on API and other failures, on empty input, and in onResume.
     */
    private boolean mProgressLock;

    private CompoundBarcodeView mBarcodeView;

    /**
     * The controller goes into a plain field, not the arguments bundle. Only an instance made here
     * has it set.
     */
    public static final RedeemFragment newInstance(final MainController controller) {
        RedeemFragment fragment = new RedeemFragment();
        fragment.controller = controller;
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_layout, container, false);
        TextView cleanIcon = (TextView) view.findViewById(R.id.redeem_clean_input);

        redeem = (TextView) view.findViewById(android.R.id.button1);

        // Clearing the text makes the text watcher below disable the redeem button.
        cleanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redeemCode != null) {
                    redeemCode.setText(null);
                }
            }
        });

        redeemCode = (EditText) view.findViewById(R.id.redeem_input);
        // Keeps the redeem button enabled only while the field holds text. The isEnabled checks
        // skip calls that would not change the state.
        redeemCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0 && redeem != null && !redeem.isEnabled()) {
                    redeem.setEnabled(true);
                } else if (s.length() == 0 && redeem != null && redeem.isEnabled()) {
                    redeem.setEnabled(false);
                }
            }
        });
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a code of only spaces arrives as empty and gets the empty-code
                // dialog in onRedeemClicked.
                onRedeemClicked(redeemCode == null ? null : redeemCode.getEditableText().toString().trim());
            }
        });

        mBarcodeView = (CompoundBarcodeView) view.findViewById(R.id.barcode_scanner);
        mBarcodeView.getBarcodeView().setMarginFraction(0d);

        // If a device policy disables the camera, the scanner is hidden and never started.
        // Otherwise one decode is armed: decodeSingle delivers a single result, and reScan arms
        // the next one.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.getCameraDisabled(null)) {
            mBarcodeView.setVisibility(View.GONE);
        } else {
            mBarcodeView.decodeSingle(mBarcodeCallback);
        }

        mBarcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {

            }

            @Override
            public void previewStarted() {

            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraError(Exception error) {
                mBarcodeView.setVisibility(View.GONE);

            }
        });
        return view;
    }

    /**
     * Handles each armed decode. It plays an acknowledge tone, copies the text into the field,
     * shows the captured frame with result points in yellow, then clicks redeem so the scan
     * submits itself.
     */
    private BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            Log.i(TAG, "barcode result = " + result.getText());
            if (result.getText() != null) {
                // A tone volume of 100 is the top of ToneGenerator's 0 to 100 range.
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
                redeemCode.setText(result.getText());
                ImageView imageView = (ImageView) getView().findViewById(R.id.barcode_preview);
                imageView.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW));

                redeem.performClick();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Returns the screen to its scanning state after a failed redeem. It arms another single
     * decode and clears both the typed code and the captured frame.
     */
    private void reScan() {
        mBarcodeView.decodeSingle(mBarcodeCallback);
        redeemCode.setText(null);
        ImageView imageView = (ImageView) getView().findViewById(R.id.barcode_preview);
        imageView.setImageBitmap(null);

    }

    /**
     * Dismissing is posted to the UI thread, and the call is skipped once the fragment has no
     * activity. Setting the field to null makes a second call do nothing.
     */
    private void closeProgressingDialog() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressingDialog != null) {
                        if (progressingDialog.isShowing()) {
                            progressingDialog.dismiss();
                            progressingDialog.cancel();
                        }
                        progressingDialog = null;
                    }

                }
            });
        }
    }

    /**
     * Closes the dialog and opens the music screen, built from the current user profile and the
     * controller's product action listener.
     */
    private void onRedeemedMusic(RedeemVM rvm) {
        closeProgressingDialog();
        RedeemMusicFragment musicFragment = RedeemMusicFragment.newInstance(controller.getUserProfile(), controller
                .getProductPageActionListener(null));
        musicFragment.setMainController(controller);
        controller.openSubActivity(musicFragment);
    }

    /**
     * SuccessRedeemFragment reads the redeemed amount from AppModelManager, which the completion
     * callback fills in before this method runs.
     */
    private void onRedeemedCredit(RedeemVM rvm) {
        closeProgressingDialog();
        controller.openSubActivity(SuccessRedeemFragment.newInstance(controller, controller
                .getProductPageActionListener(null)));
    }

    /**
     * Shared entry for the button and for barcode scans. Any call while mProgressLock is set is
     * ignored.
     */
    private void onRedeemClicked(String code) {
        if (!mProgressLock) {
            mProgressLock = true;
            AnalyticManager analyticManager = AnalyticManager.shared();
            if (analyticManager != null) {
                analyticManager.sendEventWithGA("Redeem Screen", "click");
            }
            // Hides the soft keyboard from whichever view holds focus, so it does not cover the
            // dialog.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // The dialog is shown before the input is checked, so the empty-input branch below has
            // to close it again.
            progressingDialog = AppUtils.showProgressDialog(getActivity(), R.layout.progressbar, null);
            // Sends the request only when the code is non-empty and both the controller and the
            // user profile exist.
            if (!TextUtils.isEmpty(code) && controller != null && controller.getUserProfile() != null) {
                String tokenId = controller.getUserProfile().getTokenID();
                final AppModelManager aMgr = AppModelManager.shared();
                final Context appContext = getActivity().getApplicationContext();
                // redeemByCode reports back through exactly one of the two listener methods below.
                aMgr.redeemByCode(tokenId, code, new TaskResultListener<RedeemVM>() {
                    @Override
                    public void onCompleted(String action, RedeemVM result) {
                        AnalyticManager analyticManager = AnalyticManager.shared();
                        if (analyticManager != null) {
                            analyticManager.sendEventWithGA("Redeem Screen", "click");
                        }
                        // The application context was captured before the request, so this
                        // broadcast can still go out after the fragment loses its activity. It is
                        // sent on every completion, even when the result is null.
                        Intent intent = new Intent("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS");
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        // The result is stored before navigating, because SuccessRedeemFragment
                        // reads it in onCreateView.
                        aMgr.setRedeemVM(result);
                        if (result != null) {
                            // redeem credit
                            if (TextUtils.equals(RedeemVM.TYPE_CREDIT, result.getType())) {
                                onRedeemedCredit(result);
                            }
                            // redeem music
                            else if (TextUtils.equals(RedeemVM.TYPE_MUSIC, result.getType())) {
                                onRedeemedMusic(result);
                            }
                        } else {
                            closeProgressingDialog();
                            mProgressLock = false;
                        }
                    }

                    @Override
                    public void onException(final MusicPlayAlongTask<RedeemVM> task,
                            final MusicPlayAlongManager manager, final Throwable problem) {
                        // Clears any earlier result so it cannot be shown as this redemption's
                        // outcome.
                        aMgr.setRedeemVM(null);
                        // With no activity or no problem object, nothing is shown.
                        if (getActivity() != null && problem != null) {
                            final Activity activity = getActivity();
                            closeProgressingDialog();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An unavailable token logs the user out and arms a new scan.
                                    // The lock stays set here until the next onResume clears it.
                                    if (problem instanceof UnavailableTokenIdException) {
                                        UnavailableTokenIdException err = (UnavailableTokenIdException) problem;
                                        Utils.showAPIAlertDialog(getActivity(), err.getMessage(),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        controller.logout();
                                                        reScan();
                                                    }
                                                }, null);
                                    } else if (problem instanceof MusicPlayAlongAPIException) {
                                        MusicPlayAlongAPIException err = (MusicPlayAlongAPIException) problem;
                                        Utils.showAPIAlertDialog(getActivity(), err.getMessage(),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mProgressLock = false;
                                                        reScan();
                                                    }
                                                }, new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        mProgressLock = false;
                                                        reScan();
                                                    }
                                                });

                                    } else {
                                        // Looks up a readable text for the message through
                                        // APIErrCodeList and falls back to the raw message when
                                        // there is no entry.
                                        String msg = APIErrCodeList.getError(problem.getMessage());
                                        if (msg == null) {
                                            msg = problem.getMessage();
                                        }
                                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                        mProgressLock = false;
                                        reScan();
                                    }
                                }
                            });
                        }
                    }
                });

            } else {
                // Reached for empty input or a missing controller or profile. Pressing OK on the
                // error dialog focuses the field and selects its text for retyping.
                closeProgressingDialog();
                mProgressLock = false;
                AlertDialogUtils.showSimpleErrorDialog(getActivity(), getString(R.string.global_dialog_title_error),
                        getString(R.string.redeem_msg_empty_redeemcode), getString(android.R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (redeemCode != null) {
                                    redeemCode.requestFocus();
                                    redeemCode.selectAll();
                                }

                            }
                        }, false);
            }
        }
    }

    /**
     * Every resume starts fresh: the title is set, the field is cleared, the lock is released and
     * the camera preview resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        TitleBarView titleBarView = (TitleBarView) getActivity().findViewById(R.id.title_bar);
        if (titleBarView != null) {
            titleBarView.setTitle(getString(R.string.global_redeem));
            getView().findViewById(R.id.title_bar_padding).getLayoutParams().height =
                    titleBarView.getCollapsedHeight();
        }

        if (redeemCode != null) {
            redeemCode.setText(null);
        }
        mProgressLock = false;
        Log.i(TAG, "onResume, reset progress lock");
        mBarcodeView.resume();

        // Translation is reset to 0 first, so the offset below is measured from the view's
        // untranslated position. The measurement is posted, so it runs after this callback returns
        // instead of during resume.
        mBarcodeView.setTranslationY(0f);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                mBarcodeView.setTranslationY(calculateBarcodeViewTranslationY());
            }
        });


        // The camera policy is checked again on each resume, because it may have changed while the
        // fragment was paused.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.getCameraDisabled(null)) {
            mBarcodeView.setVisibility(View.GONE);
        } else {
            mBarcodeView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Gives the distance in screen pixels from the preview image's top to the input area's bottom.
     * For example, an area at top 300 with height 200 has its bottom at 500; with the preview top
     * at 420 the result is 80, which moves the scanner down 80 px. The result is negative when the
     * preview top lies below the area's bottom.
     */
    private float calculateBarcodeViewTranslationY() {
        float marginDp = 100;
        Utils.convertDpToPixel(marginDp, getActivity());
        View area = getView().findViewById(R.id.input_area);
        View previewimage = getView().findViewById(R.id.barcode_preview);

        int[] myAreaLocationOnScreen = new int[2];
        area.getLocationOnScreen(myAreaLocationOnScreen);

        int areaBottom = myAreaLocationOnScreen[1] + area.getHeight();

        previewimage.getLocationOnScreen(myAreaLocationOnScreen);
        int previewImageTop = myAreaLocationOnScreen[1];
        float offsetY = areaBottom - previewImageTop;

        return offsetY;
    }

    /**
     * Pauses the camera while the fragment is not visible. onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppModelManager.shared() == null) {
            AppModelManager.initManager(activity.getApplicationContext());
        }
    }
}
