/*
 * Shows the outcome of a credit redemption: credits before, credits redeemed, credits after, up to
 * two banner images, and a button leading to the store. The amounts come from the RedeemVM that
 * RedeemFragment stored in AppModelManager and from the user profile taken when newInstance ran.
 * One ButtonsClickHandler serves both banners and the store button, telling them apart by view id
 * and reading each banner from its view's tag.
 */
package com.milador.musicplayalong.redeem;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.MainController;
import com.milador.musicplayalong.ProductFragment;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.TitleBarView;
import com.milador.musicplayalong.UserProfile;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.commons.appmodel.entity.Banner;
import com.milador.lib.utility.BitmapUtils;
import com.milador.musicplayalong.redeem.api.entity.RedeemVM;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SuccessRedeemFragment extends Fragment {
    private TextView beforeCredit;
    private TextView redeemedCredit;
    private TextView afterCredit;
    private TextView forwardToStore;
    private ImageView ad1;
    private ImageView ad2;
    private MainController controller;
    private UserProfile userProfile;
    private ProductFragment.OnActionListener listener;

    /**
     * The profile is read from the controller once, here. A null controller leaves both the
     * profile and the controller null.
     */
    final static SuccessRedeemFragment newInstance(final MainController controller,
            final ProductFragment.OnActionListener listener) {
        SuccessRedeemFragment f = new SuccessRedeemFragment();
        f.userProfile = (controller == null ? null : controller.getUserProfile());
        f.controller = controller;
        f.listener = listener;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        TitleBarView titleBarView = (TitleBarView) getActivity().findViewById(R.id.title_bar);
        if (titleBarView != null) {
            titleBarView.setTitle(getString(R.string.redeem_title_success));
            getView().findViewById(R.id.title_bar_padding).getLayoutParams().height =
                    titleBarView.getCollapsedHeight();
            titleBarView.showBackButton();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_success_redeem, container, false);
        beforeCredit = (TextView) view.findViewById(R.id.suc_redeem_last_credits);
        redeemedCredit = (TextView) view.findViewById(R.id.suc_redeemed_credits);
        afterCredit = (TextView) view.findViewById(R.id.suc_redeem_total_credits);

        ad1 = (ImageView) view.findViewById(R.id.suc_redeem_ad1);
        ad2 = (ImageView) view.findViewById(R.id.suc_redeem_ad2);

        forwardToStore = (TextView) view.findViewById(android.R.id.button1);

        ButtonsClickHandler clickHandler = new ButtonsClickHandler();
        if (forwardToStore != null) {
            forwardToStore.setOnClickListener(clickHandler);

        }

        if (AppModelManager.shared() != null) {
            RedeemVM rvm = AppModelManager.shared().getRedeemVM();
            // The profile's nota is taken as the total that already includes the redemption. For
            // example, a credit of 50 with a nota of 120 shows before 70, redeemed 50, total 120.
            // Without a profile it shows before 0 and a total equal to the redeemed credit.
            int currCredit = (rvm == null ? 0 : rvm.getCredit());
            int bCredit = (userProfile == null ? 0 : userProfile.getNota() - currCredit);
            int totalCredit = (userProfile == null ? currCredit : userProfile.getNota());

            if (beforeCredit != null) {
                beforeCredit.setText(getString(R.string.redeem_desc_before_redeem_credit, bCredit));
            }
            if (redeemedCredit != null) {
                redeemedCredit.setText(getString(R.string.redeem_desc_redeemed_credit, currCredit));
            }
            if (afterCredit != null) {
                afterCredit.setText(getString(R.string.redeem_desc_after_redeem_credit, totalCredit));
            }

            // Only the first two banners are used, one per image view, and any further banners are
            // skipped. A null banner is still set as the tag, but clicking it does nothing.
            if (rvm != null) {
                if (rvm.getBanners() != null) {
                    for (int i = 0, c = (rvm.getBanners().size()); i < c; ++i) {
                        Banner banner = rvm.getBanners().get(i);
                        if (i == 0 && ad1 != null) {
                            ad1.setTag(banner);
                            ad1.setOnClickListener(clickHandler);
                            if (banner != null) {
                                if (!TextUtils.isEmpty(banner.getImage())) {
                                    ImageLoader.getInstance().displayImage(banner.getImage(), ad1);
                                }
                            }
                        }
                        if (i == 1 && ad2 != null) {
                            ad2.setTag(banner);
                            ad2.setOnClickListener(clickHandler);
                            if (banner != null) {
                                if (!TextUtils.isEmpty(banner.getImage())) {
                                    ImageLoader.getInstance().displayImage(banner.getImage(), ad2);
                                }
                            }
                        }
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Hands both banner views to BitmapUtils.recycleImage before the view hierarchy is torn
        // down.
        if (ad1 != null) {
            BitmapUtils.recycleImage(ad1);
        }
        if (ad2 != null) {
            BitmapUtils.recycleImage(ad2);
        }
        super.onDestroyView();
    }

    /**
     * Forwards the banner's link type and URL to the controller only when the URL is non-empty and
     * a controller is present.
     */
    private void onADClicked(Banner banner) {
        if (banner != null) {
            if (!TextUtils.isEmpty(banner.getLinkUrl())) {
                if (controller != null) {
                    controller.onADBannerClicked(banner.getLinkType(), banner.getLinkUrl());
                }
            }
        }
    }

    /**
     * Passes no product and the action code 18 to the listener given to newInstance.
     */
    private void onForwardToStoreClicked() {
        listener.onProductAction(null, 18);
    }

    private class ButtonsClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.suc_redeem_ad1:
                case R.id.suc_redeem_ad2:
                    // The tag check turns any tag that is not a Banner into null, which
                    // onADClicked ignores.
                    onADClicked(v.getTag() instanceof Banner ? (Banner) v.getTag() : null);
                    break;
                case android.R.id.button1:
                    onForwardToStoreClicked();
                    break;
                default:
                    break;
            }
        }
    }
}
