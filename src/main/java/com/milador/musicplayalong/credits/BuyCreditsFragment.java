/*
 * Lets the user pick a pack of 1, 10 or 50 credits, tagged "A0001", "A0010" or "A0050". A tap
 * disables the buttons and shows a confirm dialog with the credit count from
 * IAPType.CREDIT_NUMBER_MAP. Confirming starts PaymentsChooserActivity with the user's token and
 * the type. The isBuyFromHome flag, read at attach, decides whether the host activity finishes
 * after that hand-off and whether transactions are cancelled at detach. On resume in home mode, a
 * positive amount stored by the payment screen is cleared, the profile is synced and a success
 * dialog is shown.
 */
package com.milador.musicplayalong.credits;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.UserProfile;
import com.milador.musicplayalong.Utils;
import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity.IAPType;

public class BuyCreditsFragment extends Fragment {

    /**
     * Set only through newInstance and not kept in saved state; onResume uses it without a null
     * check when a bought amount is pending.
     */
    private UserProfile userProfile;
    /**
     * Copied from SharedPrefManager in onAttach, so later changes to the preference do not affect
     * this instance.
     */
    private boolean isBuyFromHome;

    private View buy1Btn;
    private View buy10Btn;
    private View buy50Btn;

    public static final BuyCreditsFragment newInstance(UserProfile profile) {
        BuyCreditsFragment f = new BuyCreditsFragment();

        f.setUserProfile(profile);

        return f;
    }

    void setUserProfile(UserProfile profile) {
        userProfile = profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buy_credits_layout, container, false);

        BuyBtnsClickHandler clickHandler = new BuyBtnsClickHandler();
        buy1Btn = view.findViewById(R.id.crd_buy_1_btn);
        buy1Btn.setOnClickListener(clickHandler);
        buy10Btn = view.findViewById(R.id.crd_buy_10_btn);
        buy10Btn.setOnClickListener(clickHandler);
        buy50Btn = view.findViewById(R.id.crd_buy_50_btn);
        buy50Btn.setOnClickListener(clickHandler);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The android.R.id.custom view is hidden only when the host is BuyCreditsActivity.
        if(this.getActivity() instanceof BuyCreditsActivity) {
            if(getView() != null && getView().findViewById(android.R.id.custom) != null) {
                getView().findViewById(android.R.id.custom).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // SharedPrefManager is initialised if needed before the flag is read, because shared()
        // would otherwise return null here.
        if(SharedPrefManager.shared() == null) {
            SharedPrefManager.init(getActivity().getApplicationContext());
        }

        isBuyFromHome = SharedPrefManager.shared().isBuyCreditFromHome();
    }

    @Override
    public void onDetach() {

        // In home mode, leaving this screen cancels all pay transactions and the shared credit
        // transaction.
        if(isBuyFromHome && AppModelManager.shared() != null) {
            AppModelManager.shared().cancelAllPayTransaction();
            AppModelManager.shared().cancelCreditTransaction();
        }

        super.onDetach();
    }

    @Override
    public void onResume() {

        TitleBarView titleBarView = (TitleBarView) getActivity().findViewById(R.id.title_bar);
        if (titleBarView != null) {
            titleBarView.setTitle(getString(R.string.crd_buy_title));
        }

        if(SharedPrefManager.shared() == null) {
            SharedPrefManager.init(getActivity());
        }
        final int amount = SharedPrefManager.shared().getBuyCreditAmount();
        // Example: after AliPayInfoActivity stores 10 on success, the next resume in home mode
        // resets the amount to 0 first, so a later resume does not repeat the dialog, and then
        // shows 10 in the success message.
        if(SharedPrefManager.shared().isBuyCreditFromHome() && amount > 0) {

            SharedPrefManager.shared().setBuyCreditAmount(0);

            // The progress dialog is dismissed in both onDataReady and onError; on error nothing
            // else is shown.
            final ProgressDialog progressDialog = Utils.showProgressDialog(getActivity(), null, null);

            userProfile.syncInfo(getActivity(), new UserProfile.OnDataReadyListener() {

                @Override
                public void onDataReady(Object data) {
                    progressDialog.dismiss();
                    // A screen left while the sync ran shows nothing.
                    if (!isAdded()) {
                        return;
                    }

                    AlertDialogUtils.showSimpleErrorDialog(getActivity(),
                            getString(android.R.string.dialog_alert_title),
                            getString(R.string.user_profile_msg_buycredit_success,
                                    amount, userProfile.getNota()),
                            getString(R.string.user_profile_gotit_btn),
                            null,
                            true);
                }

                @Override
                public void onError(int status) {
                    progressDialog.dismiss();
                }
            });
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Toggles clickability of all three buttons; the null checks cover calls made before
     * onCreateView has found them.
     */
    private void enableButtons(boolean isClickable) {
        if(buy1Btn != null) {
            buy1Btn.setClickable(isClickable);
        }

        if(buy10Btn != null) {
            buy10Btn.setClickable(isClickable);
        }

        if(buy50Btn != null) {
            buy50Btn.setClickable(isClickable);
        }
    }

    private void confirmingBuyCredit(final String whichType) {

        // An empty token is sent when no profile is set; the value is copied into a final local so
        // the dialog listener can use it.
        String tokenId = "";
        if(userProfile != null) {
            tokenId = userProfile.getTokenID();
        }

        final String tokenID = tokenId;
        AlertDialogUtils.showConfirmDialog(getActivity(), null,
                getString(R.string.crd_dialog_msg_keeping_connection,
                        IAPType.CREDIT_NUMBER_MAP.get(whichType)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling only makes the buttons clickable again.
                        enableButtons(true);
                    }
                },
                getString(android.R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent buyIntent = new Intent(Intent.ACTION_VIEW);
                        buyIntent.setClass(v.getContext(), PaymentsChooserActivity.class);
                        buyIntent.putExtra(PaymentsChooserActivity.EXTRA_DATA_TOKEN, tokenID);
                        buyIntent.putExtra(PaymentsChooserActivity.EXTRA_DATA_IAP_TYPE, whichType);

                        BuyCreditsFragment.this.startActivity(buyIntent);

                        // The buttons are made clickable again after the launch, so they work if
                        // the user comes back to this fragment.
                        enableButtons(true);

                        // Outside home mode the host activity closes once the payment chooser has
                        // started.
                        if(!isBuyFromHome && getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
    }

    private void onBuyButtonsClicked(final String whichType) {

        // Disabled first so further taps cannot open more confirm dialogs while one is showing.
        enableButtons(false);

        confirmingBuyCredit(whichType);
    }

    private class BuyBtnsClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            int id = v.getId();

            String type = null;

            switch (id) {
                case R.id.crd_buy_1_btn:
                    type = "A0001";
                    break;

                case R.id.crd_buy_10_btn:
                    type = "A0010";
                    break;

                case R.id.crd_buy_50_btn:
                    type = "A0050";
                    break;
            }

            // A click from any other view leaves the type null and is ignored, with no analytics
            // event.
            if(type != null) {
                onBuyButtonsClicked(type);

                AnalyticManager analyticManager = AnalyticManager.shared();
                if(analyticManager != null) {
                    // The analytics event, with the pack type as its label, is sent only after the
                    // confirm flow has started.
                    analyticManager.sendEventWithGA("Buy Credit", "click", type);
                }
            }
        }
    }
}
