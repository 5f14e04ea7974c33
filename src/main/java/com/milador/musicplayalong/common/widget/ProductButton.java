/*
 * Shows the action for one product (price, download, resume, progress, play, view, update, free or
 * receive) and sends taps on it to an OnProductButtonClicksListener. setProduct runs updateViews,
 * which hides every part and then reveals the ones that fit the product's numeric status. onClick
 * switches on the same status values, so the listener call mirrors what is displayed. A sell
 * status of "4" shows a regional-restriction text and blocks every tap. setProduct must come
 * before any tap, and showUpdate and the id list should be set before binding or clicking so they
 * take effect.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class ProductButton extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "ProductButton";

    /**
     * Read by updateViews and onClick without a null check, so it must be set through setProduct
     * first.
     */
    private ProductV3 product;
    /**
     * When null, a play tap reports only the product; when set, its ids and this product's
     * position in it drive playback.
     */
    private List<String> productIdList;
    private Button actionButton;
    private View progressPie;
    private TextView packageProgress;
    /**
     * Pie indicator whose level this class always sets as a percentage, either directly or
     * computed from byte counts.
     */
    private PieProgressDrawable progressDrawable;
    private OnProductButtonClicksListener clicksListener;
    private TextView regionalRestrictedText;
    /**
     * Matters only for owned or subscribed status-4 products that need a redownload. It is read at
     * the next setProduct and at each tap.
     */
    private boolean showUpdate;
    private boolean isPackage;

    public interface OnProductButtonClicksListener {
        void onProductDownloadClicked(ProductV3 product);
        void onProductPlayClicked(ProductV3 product);
        void onProductPlayClicked(List<String> productIds, ProductV3 product);
        void onFreeProductClicked(ProductV3 product);
        void onProductPurchaseClicked(ProductV3 product);
        void onProductReceiveClicked(ProductV3 product);
        void onRestoreDownloadClicked(ProductV3 product);
    }

    public ProductButton(Context context) {
        super(context);
        init(context, null);
    }

    public ProductButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProductButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Both the inner button and the whole layout forward taps to onClick, so tapping anywhere on
     * the strip triggers the action.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.product_button_view, this, true);

        progressPie = findViewById(R.id.progress_pie);
        packageProgress = (TextView) findViewById(R.id.package_progress);
        actionButton = (Button) findViewById(R.id.product_action_button);
        actionButton.setOnClickListener(this);
        setOnClickListener(this);

        progressDrawable = new PieProgressDrawable();
        progressDrawable.setBorderWidth(1, getResources().getDisplayMetrics());
        progressDrawable.setColor(ContextCompat.getColor(getContext(), R.color.a0));
        ((ImageView) findViewById(R.id.progress_pie_image))
                .setImageDrawable(progressDrawable);

        regionalRestrictedText = (TextView) findViewById(R.id.regional_restricted_text);

        showUpdate = false;
    }

    public void setProductList(List<String> productIdList, boolean isPackage) {
        this.productIdList = productIdList;
        this.isPackage = isPackage;
    }

    public int getProgressLevel() {
        return progressDrawable.getLevel();
    }

    /**
     * Invalidates the drawable so the new level is redrawn.
     */
    public void setProgressLevel(int level) {
        progressDrawable.setLevel(level);
        progressDrawable.invalidateSelf();
    }

    public boolean isShowUpdate() {
        return showUpdate;
    }

    public void setShowUpdate(boolean showUpdate) {
        this.showUpdate = showUpdate;
    }

    /**
     * Multiplies before dividing so integer math keeps the percentage; for example, 3000 of 12000
     * gives 300000 / 12000 = 25. total must be non-zero, because long division by zero throws
     * ArithmeticException.
     */
    public void updateProductDownloading(long downloaded, long total) {
        progressDrawable.setLevel((int) (downloaded * 100 / total));
        progressDrawable.invalidateSelf();
    }

    public void setOnProductButtonClicksListener(OnProductButtonClicksListener listener) {
        clicksListener = listener;
    }

    /**
     * This is the only caller of updateViews, so later changes to showUpdate or to the
     * subscription show only after another setProduct.
     */
    public void setProduct(ProductV3 product) {
        this.product = product;
        updateViews();
    }

    private void updateViews() {
        // Reset
        packageProgress.setVisibility(GONE);
        progressPie.setVisibility(GONE);
        actionButton.setVisibility(GONE);
        regionalRestrictedText.setVisibility(GONE);

        // Statuses not listed here leave everything hidden.
        switch (product.getStatus()) {
            case 7:
                showReceivingText();
                break;
            case 0:
                // A regionally restricted product shows only the restriction text, even when a
                // subscription would otherwise offer a download.
                if (TextUtils.equals(product.getSellStatus(), "4")) {
                    regionalRestrictedText.setVisibility(VISIBLE);
                    break;
                }
                // 如果是会员，显示下载
                // 如果不是会员，显示价格
                if (product.isInSubscription(getContext())) {
                    showDownloadButton();
                } else {
                    showPriceButtonLabel();
                }

                break;
            case 1:
                // A package with some singles already downloaded shows a resume button and a
                // done/total count; for example, 3 of 10 reads "3/10" in t1 color. Any other
                // product shows the plain download button.
                if (product.isPackage() && product.getDownloadedSinglesCount() > 0) {
                    showPackageResumeButton();
                    showProgressText(product.getDownloadedSinglesCount() + "/" + product.getSinglesSize(), R.color.t1);
                } else {
                    showDownloadButton();
                }
                break;
            case 2: {
                // While downloading, only the pie and, for a package, the count appear; with no
                // button, a tap in this state does nothing.
                progressPie.setVisibility(VISIBLE);
                progressDrawable.setLevel(product.getProgressPercent());
                progressDrawable.invalidateSelf();
                if (product.isPackage()) {
                    showProgressText(product.getDownloadedSinglesCount() + "/" + product.getSinglesSize(), R.color.a0);
                }
                break;
            }
            case 3:
                showResumeButton();
                if (product.isPackage()) {
                    showProgressText(product.getDownloadedSinglesCount() + "/" + product.getSinglesSize(), R.color.e2);
                }
                break;
            case 4:
                // Nothing is shown unless the product is owned or subscribed. The update button
                // appears only when a redownload is needed and showUpdate is on; otherwise a
                // package gets the view button and a single gets the play button.
                if (product.isOwn() || product.isInSubscription(getContext())) {
                    if (product.isNeedToRedownload() && showUpdate) {
                        showUpdateButton();
                    } else if (product.isPackage()) {
                        showViewButton();
                    } else {
                        showPlayButton();
                    }
                }
                break;
            case 5:
                showFreeButton();
                break;
        }
    }

    /**
     * Like each show helper below, this sets the shared actionButton's visibility, background,
     * text color and text; only the last helper called in updateViews takes effect.
     */
    private void showPriceButtonLabel() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_a0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_a0));
        actionButton.setText(product.getPriceLabel());
    }

    private void showReceivingText() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_a0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_a0));
        actionButton.setText(R.string.my_gifts_button_receive);
    }

    private void showUpdateButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_a0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_a0));
        actionButton.setText(R.string.notification_button_update);
    }

    private void showFreeButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_a0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_a0));
        actionButton.setText(R.string.global_product_button_free);
    }

    private void showResumeButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_e2);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_e2));
        actionButton.setText(R.string.global_product_button_download_pause);
    }

    private void showPackageResumeButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_t1);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_t1));
        actionButton.setText(R.string.global_product_button_download_pause);
    }

    private void showPlayButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_b0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_b0));
        actionButton.setText(R.string.global_product_button_in_device);
    }

    private void showViewButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_b0);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_b0));
        actionButton.setText(R.string.global_product_button_in_device_package);
    }

    private void showDownloadButton() {
        actionButton.setVisibility(VISIBLE);
        actionButton.setBackgroundResource(R.drawable.bg_states_btn_t1);
        actionButton.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.text_states_t1));
        actionButton.setText(R.string.global_product_button_in_history);
    }

    /**
     * Shows the package count text in the given color resource, next to the button or the pie.
     */
    private void showProgressText(String progressText, int colorId) {
        packageProgress.setVisibility(VISIBLE);
        packageProgress.setTextColor(ContextCompat.getColor(getContext(), colorId));
        packageProgress.setText(progressText);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // With no listener set, a tap is ignored, including the package-player launch that would
        // not need one.
        if (clicksListener == null) {
            return;
        }

        // Matches the restriction check in updateViews, so a restricted product ignores taps
        // whatever its status.
        if (TextUtils.equals(product.getSellStatus(), "4")) {
            return;
        }

        switch (product.getStatus()) {
            case 7:
                clicksListener.onProductReceiveClicked(product);
                break;
            case 0:
                if (product.isInSubscription(getContext())) {
                    clicksListener.onProductDownloadClicked(product);
                } else {
                    clicksListener.onProductPurchaseClicked(product);
                }
                break;
            case 1:
                clicksListener.onProductDownloadClicked(product);
                // Reset text to waiting text
                actionButton.setText(R.string.global_product_button_in_history_waiting);
                break;
            case 2:
                break;
            case 3:
                clicksListener.onRestoreDownloadClicked(product);
                break;
            case 4:
                // 如果拥有/会员：有更新时重新下载，否则直接播放
                if (product.isOwn() || product.isInSubscription(getContext())) {
                    if (product.isNeedToRedownload() && showUpdate) {
                        clicksListener.onProductDownloadClicked(product);
                    } else {
                        // With a list and the package flag, the package player starts directly at
                        // this product's index in the list, which is -1 if it is absent. A list
                        // without the flag goes to the listener with the list, and no list reports
                        // the product alone.
                        if (productIdList != null) {
                            if (isPackage) {
                                Intent intent = ProductCardUtils.getPackagePlayerIntent(getContext(),
                                    productIdList, productIdList.indexOf(product.getProductId()));
                                getContext().startActivity(intent);
                            } else {
                                clicksListener.onProductPlayClicked(productIdList, product);
                            }
                        } else {
                            clicksListener.onProductPlayClicked(product);
                        }
                    }
                }
                break;
            case 5:
                clicksListener.onFreeProductClicked(product);
                break;
        }
    }

}
