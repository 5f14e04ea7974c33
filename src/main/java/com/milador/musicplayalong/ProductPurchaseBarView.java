/*
 * Drives a two-row purchase bar for one product: setup binds the child views and the
 * purchase-credit button, then updateView picks backgrounds, texts, widths and click handlers from
 * the profile's status code for that product. While the view is attached, a task reposts itself
 * every UPDATE_DURATION milliseconds and calls update, which redraws the whole bar only when the
 * status code changes and otherwise animates the download progress text and image. The credit flow
 * spans activities: the purchase-credit button sets buyingCredit and opens the credit screen, and
 * the host must then call onActivityOrFragmentResume so the bar can read the stored purchase
 * amount, show the new balance and hand the product back to the listener. setup must run before
 * the first posted tick, because update and updateView read the profile, product and views that
 * setup stores. Detaching stops the task and cancels pending credit and pay transactions in the
 * shared app model.
 */
package com.milador.musicplayalong;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AlertDialogUtils;
import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.commons.appmodel.AppModelManager;
import com.milador.musicplayalong.credits.BuyCreditsActivity;

/**
 * Expects a layout with children text1, button1, text2_area, text2, text3, purchase_credit_button,
 * button2, bar1 and bar2; setup finds them by id, and most later methods use them without null
 * checks.
 */
public class ProductPurchaseBarView extends LinearLayout {
    private static final String TAG = "ProductPurchaseBarView";

    /**
     * Period in milliseconds of the refresh task and also the length of each progress animation,
     * so one animation spans about one tick.
     */
    private static final int UPDATE_DURATION = 1000;

    private UserProfile mProfile;
    private Product mProduct;
    private ProductFragment.OnActionListener mListener;

    private TextView mText1;
    private Button mButton1;

    private View mText2Area;
    private TextView mText2;
    private TextView mText3;
    private Button mPurchaseButton;

    private Button mButton2;

    /**
     * Status code last drawn; update compares the profile's current code with it to choose between
     * a full redraw and a progress refresh.
     */
    private int mStatus;
    /**
     * Progress last shown in text1 and the image, -1 when no download is shown; it is also the
     * start value of the next progress animation.
     */
    private int mProgress;

    /**
     * Chosen in setup by product type and filled with mProgress and mProductIDsNum each time the
     * progress text is written.
     */
    private String mDownloadingStrFormat;
    /**
     * Taken from the product in setup; it is the second format argument of the progress text and
     * the package total passed to the progress image.
     */
    private int mProductIDsNum;

    /**
     * Scratch format string that updateView reassigns in several cases and
     * onActivityOrFragmentResume reads again for the new balance text.
     */
    private String mStrFormat;

    /**
     * At most one animation runs: updateProgress ends any running one before it writes a value or
     * starts a new one.
     */
    private ValueAnimator mProgressAnim;

    /**
     * Supplied by the host through setup or setProgressImage; each use checks it for null first.
     */
    private WebImageView mProgressImage;

    /**
     * Only mBar2 is toggled: it is visible in every status except 6, where it is gone.
     */
    private View mBar1, mBar2;

    public ProductPurchaseBarView(Context context) {
        super(context);
    }

    public ProductPurchaseBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductPurchaseBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProductPurchaseBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the refresh loop; the first tick runs on a later pass of the message loop and
        // needs setup to have stored the profile and product by then.
        post(mUpdateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callbacks first stops the loop from reposting itself after detach.
        removeCallbacks(mUpdateTask);
        super.onDetachedFromWindow();
        // The shared model may be null, so every call is guarded; the pay transaction is cancelled
        // only when one exists, while the credit transaction is cancelled whenever the model
        // exists.
        if (AppModelManager.shared() != null) {
            if (AppModelManager.shared().getAllpayTransaction() != null) {
                AppModelManager.shared().cancelAllPayTransaction();
            }
            AppModelManager.shared().cancelCreditTransaction();
        }
    }

    // Refreshes the bar periodically while attached to the window
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            update(mProfile, mProduct);
            // Reposting at the end of each run keeps the loop going until onDetachedFromWindow
            // removes it.
            postDelayed(mUpdateTask, UPDATE_DURATION);
        }
    };

    /**
     * Set only by the purchase-credit button's success path; onActivityOrFragmentResume acts only
     * while it is true and clears it after one pass, whatever the stored values were.
     */
    private boolean buyingCredit = false;

    /**
     * Reads the purchase result left in shared preferences after the credit screen closes. With a
     * positive amount it shows balance plus amount in text3, then either reports the purchase in a
     * simple dialog or, when product credits were pending, syncs the profile and returns the
     * product to the listener.
     */
    public void onActivityOrFragmentResume() {
        if (buyingCredit) {
            // The preferences singleton is created from the application context if needed, so the
            // reads below always have an instance.
            if (SharedPrefManager.shared() == null) {
                SharedPrefManager.init(getContext().getApplicationContext());
            }
            // Purchases marked as started from home are left alone here; the purchase-credit
            // button below always marks them false.
            if (!SharedPrefManager.shared().isBuyCreditFromHome()) {
                final int amount = SharedPrefManager.shared().getBuyCreditAmount();
                int buyingProdCredits = SharedPrefManager.shared().getBuyingProductCredits();

                // A zero or negative amount means nothing to report, so only the flag is cleared.
                if (amount > 0) {
                    int total = 0;
                    // With balance 40 and amount 100 text3 shows 140; if text3 or the profile is
                    // null, total stays 0 and that 0 is the total passed to the dialog below.
                    if (mText3 != null && mProfile != null) {
                        total = mProfile.getNota() + amount;
                        mText3.setText(String.format(mStrFormat, total));
                        mText3.setVisibility(View.VISIBLE);
                    }

                    // No product credits were pending: the amount is reset first so a later resume
                    // cannot show the same success dialog again.
                    if (buyingProdCredits == 0) {
                        SharedPrefManager.shared().setBuyCreditAmount(0);
                        AlertDialogUtils.showSimpleErrorDialog(getContext(),
                                getContext().getString(android.R.string.dialog_alert_title),
                                getContext().getString(R.string.user_profile_msg_buycredit_success, amount, total),
                                getContext().getString(R.string.user_profile_gotit_btn), null, true);
                    } else {
                        // Both counters are cleared before the asynchronous sync, so another
                        // resume cannot process the same purchase twice.
                        SharedPrefManager.shared().setBuyCreditAmount(0);
                        SharedPrefManager.shared().setBuyingProductCredits(0);
                        // The comparison waits for syncInfo to report data, so it uses the
                        // refreshed balance; errors are ignored and leave the bar as it is.
                        mProfile.syncInfo(getContext(), new UserProfile.OnDataReadyListener() {
                            @Override
                            public void onDataReady(Object msg) {
                                // With a price of 120, a synced balance of 100 sends code 1
                                // straight to the listener, while a balance of 140 shows the
                                // confirm dialog, whose positive button sends code 19.
                                if (mProfile.getNota() < mProduct.getCredit()) {
                                    mListener.onProductAction(mProduct, 1);
                                } else {
                                    showPurchaseCreditCompleteDialog(amount, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mListener.onProductAction(mProduct, 19);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int error) {
                            }
                        });
                    }
                }
            }
            buyingCredit = false;
        }
    }

    /**
     * The message format receives the purchased amount, current balance, product credit price and
     * title in that order; the cancel button has no listener and only closes the dialog.
     */
    private void showPurchaseCreditCompleteDialog(int purchasedCredit,
                                                  DialogInterface.OnClickListener onClickListener) {
        Product product = mProduct;
        Resources res = getResources();

        String format = res.getString(R.string.purchase_product_with_purchased_credit);
        String message = String.format(format, purchasedCredit, mProfile.getNota(),
                product.getCredit(), product.getTitle());
        AlertDialog alert = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.confirm_purchase_button, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The message view is looked up after show(), since the dialog builds its content views
        // only when shown.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Stores the collaborators and the starting status, binds every child view and draws the bar;
     * calling it again replaces the purchase-credit listener and redraws for the new product.
     */
    public void setup(UserProfile profile, Product product, ProductFragment.OnActionListener listener,
                      WebImageView progressImage) {
        mProfile = profile;
        mProduct = product;
        mListener = listener;
        mProgressImage = progressImage;
        // Recording the status here means the first update tick redraws only if the status changed
        // since setup.
        mStatus = profile.getProductStatus(product);

        mText1 = (TextView)findViewById(R.id.text1);
        mButton1 = (Button)findViewById(R.id.button1);

        mText2Area = findViewById(R.id.text2_area);
        mText2 = (TextView)findViewById(R.id.text2);

        mText3 = (TextView)findViewById(R.id.text3);
        mPurchaseButton = (Button)findViewById(R.id.purchase_credit_button);
        mButton2 = (Button)findViewById(R.id.button2);

        // The token is validated before anything else; on success the click logs an event, marks
        // the purchase as coming from this bar, sets buyingCredit and opens BuyCreditsActivity.
        mPurchaseButton.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mProfile.validateToken(getContext(), new UserProfile.OnDataReadyListener() {
                    @Override
                    public void onDataReady(Object msg) {
                        AnalyticManager analyticManager = AnalyticManager.shared();
                        if (analyticManager != null) {
                            analyticManager.sendEventWithGA("Buy Credit", "from", "detail_buy_credit");
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The intent targets the application context, but it is started from the
                        // clicked view's context.
                        intent.setClass(v.getContext().getApplicationContext(), BuyCreditsActivity.class);

                        if (SharedPrefManager.shared() == null) {
                            SharedPrefManager.init(v.getContext().getApplicationContext());
                        }
                        // False is what onActivityOrFragmentResume requires before it handles the
                        // returned amount.
                        SharedPrefManager.shared().setBuyCreditFromHome(false);
                        // Set before startActivity so the flag is already true when the host
                        // resumes after the credit screen closes.
                        buyingCredit = true;

                        v.getContext().startActivity(intent);
                    }

                    @Override
                    public void onError(int error) {
                        // invalid token: ask the user to log in again
                        if (error == 9) {
                            // Any other error code is ignored; here confirming the dialog sends
                            // code 20 to the listener with a null product.
                            Utils.showAPIAlertDialog(getContext(),
                                    getResources().getString(R.string.err_invalid_token), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mListener.onProductAction(null, 20);
                                        }
                                    }, null);
                        }
                    }
                });
            }
        }));

        // Single products use the plain downloading text and every other type the package variant;
        // both take progress and product id count as arguments.
        if (Product.TYPE_SINGLE.equals(product.getProductType())) {
            mDownloadingStrFormat = getResources().getString(R.string.downloading_text);
        } else {
            mDownloadingStrFormat = getResources().getString(R.string.downloading_package_text);
        }
        mProductIDsNum = product.getProductIDsNum();

        mBar1 = (View)findViewById(R.id.bar1);
        mBar2 = (View)findViewById(R.id.bar2);

        updateView(profile, product);
    }


    /**
     * While downloading the new image shows the current progress without animation. In
     * every other status it is cleared with -1.
     */
    public void setProgressImage(WebImageView progressImage) {
        mProgressImage = progressImage;
        if (mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
            updateProgress(mProfile, mProduct, false);
        } else {
            mProgress = -1;
            updateProgressImage(mProgress);
        }
    }

    /**
     * Called by the refresh task every tick; a status change redraws through updateView, which
     * reads the status from the profile again.
     */
    public void update(UserProfile profile, Product product) {
        int nextStatus = profile.getProductStatus(product);
        if (nextStatus == mStatus) {
            // only a running download needs refreshing while the status stays the same
            if (mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                // An unchanged progress starts no new animation, so a running one is allowed to
                // finish.
                int progress = profile.getDownloadProgressInt(product);
                if (progress != mProgress) {
                    updateProgress(profile, product, true);
                }
            }
        } else {
            mStatus = nextStatus;
            updateView(profile, product);
        }
    }

    /**
     * With isAnim false the new progress is written to text and image at once; with true it is
     * animated from mProgress over UPDATE_DURATION. Ending a running animation first jumps it to
     * its end value, so the next start value is current.
     */
    private void updateProgress(UserProfile profile, Product product, boolean isAnim) {
        int progress = profile.getDownloadProgressInt(product);
        if (!isAnim) {
            if (mProgressAnim != null && mProgressAnim.isRunning()) {
                mProgressAnim.end();
            }

            // Storing the value lets the next tick's comparison in update see it.
            mProgress = progress;
            mText1.setText(String.format(mDownloadingStrFormat, mProgress, mProductIDsNum));
            updateProgressImage(progress);
        } else {
            if (mProgressAnim != null && mProgressAnim.isRunning()) {
                mProgressAnim.end();
            }
            // From 30 to 45, the listener below writes each new integer the animator yields within
            // one second, ending on 45.
            mProgressAnim = ValueAnimator.ofInt(mProgress, progress);
            mProgressAnim.setDuration(UPDATE_DURATION);
            mProgressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Runs only while the status is still downloading, so an animation left over from a
                    // download that has since paused or finished cannot overwrite the text or
                    // image of the new state.
                    if (mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                        int progress = (Integer) animation.getAnimatedValue();
                        if (progress != mProgress) {
                            mProgress = progress;
                            mText1.setText(String.format(mDownloadingStrFormat, mProgress, mProductIDsNum));
                            updateProgressImage(progress);
                        }
                    }
                }
            });
            mProgressAnim.start();
        }
    }

    /**
     * Single products pass only the progress; every other type also passes mProductIDsNum. A
     * progress of -1 is passed through unchanged.
     */
    private void updateProgressImage(int progress) {
        if (mProgressImage != null) {
            if (Product.TYPE_SINGLE.equals(mProduct.getProductType())) {
                mProgressImage.setProgress(progress);
            } else {
                mProgressImage.setPackageProgress(progress, mProductIDsNum);
            }
        }
    }

    /**
     * Builds button text from a price and an optional old price: with one element or an empty
     * second one, the first is returned unstyled; otherwise the second follows on a new line.
     * Element 0 must exist, and the caller's array is changed in place.
     */
    public SpannableString createTwoLineTextViewContent(final String[] inputTextLines) {
        SpannableString twoLineText = new SpannableString(inputTextLines[0]);
        if (inputTextLines.length > 1
                && !TextUtils.isEmpty(inputTextLines[1])) {
            // The padding is written back into the caller's array, and the newline index below
            // depends on this padded length.
            inputTextLines[1] = "  " + inputTextLines[1] + "  ";
            String outputTotal = inputTextLines[0] + '\n' + inputTextLines[1];
            twoLineText = new SpannableString(outputTotal);
            // For {"$3", "$5"} the text is "$3\n  $5  " (length 8), so the newline is at
            // 8 - 1 - 5 = 2, and the spans run from 2 to 8.
            final int newlineIndex = outputTotal.length() - 1 - inputTextLines[1].length();
            // All three spans share one range starting at the newline, so only the old price turns
            // light gray, shrinks to 0.8 size and is struck through.
            twoLineText.setSpan(new ForegroundColorSpan(Color.LTGRAY),
                    newlineIndex,
                    outputTotal.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            twoLineText.setSpan(new RelativeSizeSpan(0.8f),
                    newlineIndex,
                    outputTotal.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            twoLineText.setSpan(new StrikethroughSpan(),
                    newlineIndex,
                    outputTotal.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return twoLineText;
    }

    /**
     * Two switches over the same status code: the first sets colors, widths, texts and visibility,
     * the second the click handlers. Codes outside 0 to 6 match no case and leave both as they
     * were drawn before.
     */
    public void updateView(UserProfile profile, final Product product) {
        if (mProgressImage != null) {
            // The image is reset to -1 on every redraw; case 2 then fills it again through
            // updateProgress.
            mProgressImage.setProgress(-1);
        }

        int status = profile.getProductStatus(product);
        switch (status) {
            // Status 0 offers cash and credit side by side with 100dp buttons; every other case
            // widens both buttons to MATCH_PARENT.
            case 0:
                mText1.setBackgroundResource(R.drawable.purchase_color_1);
                mButton1.setBackgroundResource(R.drawable.purchase_color_2);
                mButton1.setLayoutParams(new LayoutParams(
                        (int) Utils.convertDpToPixel(100, getContext()),
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_3);
                mButton2.setBackgroundResource(R.drawable.purchase_color_4);
                mButton2.setLayoutParams(new LayoutParams(
                        (int) Utils.convertDpToPixel(100, getContext()),
                        LayoutParams.MATCH_PARENT));

                mText1.setText(getResources().getText(R.string.purchase_by_cash));
                // When an old cash price exists it becomes a struck-through second line under the
                // current price.
                mButton1.setText(createTwoLineTextViewContent(new String[]{product.getPriceLabel(), product.getPriceOldLabel()}), TextView.BufferType.SPANNABLE);

                mText2.setText(getResources().getText(R.string.purchase_by_credit));

                // text3 is filled with the balance format, then mStrFormat switches to the
                // credit-price format used for button2, which is the value it keeps after this
                // case.
                mStrFormat = getResources().getString(R.string.owner_credit);
                mText3.setText(String.format(mStrFormat, profile.getNota()));

                mText3.setVisibility(View.VISIBLE);
                mPurchaseButton.setVisibility(View.VISIBLE);
                mStrFormat = getResources().getString(R.string.credit_price);

                // The old credit price is parsed as an int and formatted like the current one; an
                // empty value gives null and a single-line button, and a non-numeric value throws
                // NumberFormatException.
                mButton2.setText(createTwoLineTextViewContent(new String[]{
                        String.format(mStrFormat, product.getCredit()),
                        (!TextUtils.isEmpty(product.getCreditOld()) ? String.format(mStrFormat, Integer.parseInt(product.getCreditOld())) : null)
                }), TextView.BufferType.SPANNABLE);

                // Clearing the paint-level strikethrough undoes what cases 5 and 6 set if the
                // button was drawn in those states; here only the span strikes the old price.
                mButton2.setPaintFlags(mButton2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                mBar2.setVisibility(VISIBLE);
                break;
            case 1:
                mText1.setBackgroundResource(R.drawable.purchase_color_1);
                mButton1.setBackgroundResource(R.drawable.purchase_color_2);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_5);
                mButton2.setBackgroundResource(R.drawable.purchase_color_6);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                mText1.setText(getResources().getText(R.string.purchased_need_download));
                mButton1.setText(getResources().getText(R.string.download_button));

                mText2.setText(getResources().getText(R.string.check_purchased));
                mText3.setText(getResources().getText(R.string.purchased_description));

                mText3.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the purchase-credit button's space in the layout; only case 0
                // makes it visible.
                mPurchaseButton.setVisibility(View.INVISIBLE);

                mButton2.setText(getResources().getText(R.string.go_to_history));

                mButton2.setPaintFlags(mButton2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                mBar2.setVisibility(VISIBLE);
                break;
            case 2:
                mText1.setBackgroundResource(R.drawable.purchase_color_1);
                mButton1.setBackgroundResource(R.drawable.purchase_color_2);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_5);
                mButton2.setBackgroundResource(R.drawable.purchase_color_6);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                // Fills text1 and the image from the current download progress without animation,
                // right after the -1 reset above.
                updateProgress(profile, product, false);
                mButton1.setText(getResources().getText(R.string.pause_button));

                mText2.setText(getResources().getText(R.string.check_purchased));
                mText3.setText(getResources().getText(R.string.purchased_description));

                mText3.setVisibility(View.VISIBLE);
                mPurchaseButton.setVisibility(View.INVISIBLE);

                mButton2.setText(getResources().getText(R.string.go_to_history));

                mButton2.setPaintFlags(mButton2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                mBar2.setVisibility(VISIBLE);
                break;
            case 3:
                mText1.setBackgroundResource(R.drawable.purchase_color_1);
                mButton1.setBackgroundResource(R.drawable.purchase_color_2);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_5);
                mButton2.setBackgroundResource(R.drawable.purchase_color_6);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                mStrFormat = getResources().getString(R.string.download_pause_text);
                // The pause text is formatted with the paused progress the profile keeps for this
                // product.
                mText1.setText(String.format(mStrFormat, profile.getPausedProgress(product)));
                mButton1.setText(getResources().getText(R.string.resume_download_button));

                mText2.setText(getResources().getText(R.string.download_other_product));
                mText3.setText(getResources().getText(R.string.purchased_description));

                mText3.setVisibility(View.VISIBLE);
                mPurchaseButton.setVisibility(View.INVISIBLE);

                mButton2.setText(getResources().getText(R.string.go_to_history));

                mButton2.setPaintFlags(mButton2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                mBar2.setVisibility(VISIBLE);
                break;
            case 4:
                mText1.setBackgroundResource(R.drawable.purchase_color_1);
                mButton1.setBackgroundResource(R.drawable.purchase_color_2);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_5);
                mButton2.setBackgroundResource(R.drawable.purchase_color_6);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                mText1.setText(getResources().getText(R.string.downloaded_text));
                mButton1.setText(getResources().getText(R.string.play));

                mText2.setText(getResources().getText(R.string.download_other_product));
                mText3.setText(getResources().getText(R.string.purchased_description));

                mText3.setVisibility(View.VISIBLE);
                mPurchaseButton.setVisibility(View.INVISIBLE);

                mButton2.setText(getResources().getText(R.string.go_to_history));

                mButton2.setPaintFlags(mButton2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                mBar2.setVisibility(VISIBLE);
                break;
            case 5:
                // Cases 5 and 6 switch to a separate color set and remove text3 from the layout
                // with GONE.
                mText1.setBackgroundResource(R.drawable.purchase_color_7);
                mButton1.setBackgroundResource(R.drawable.purchase_color_8);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_9);
                mButton2.setBackgroundResource(R.drawable.purchase_color_10);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                mText1.setText(getResources().getText(R.string.free_product_text));
                mButton1.setText(getResources().getText(R.string.download_now_button));

                mText2.setText(getResources().getText(R.string.original_price));
                mText3.setText("");

                mText3.setVisibility(View.GONE);
                mPurchaseButton.setVisibility(View.INVISIBLE);

                // The paint flag below strikes the whole button text, padded with two spaces on
                // each side like the second line from createTwoLineTextViewContent.
                mButton2.setText("  " + product.getPriceOldLabel() + "  ");

                mButton2.setPaintFlags(mButton2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                mBar2.setVisibility(VISIBLE);
                break;
            case 6:
                mText1.setBackgroundResource(R.drawable.purchase_color_7);
                // Unlike case 5, button1 here takes the same background as button2.
                mButton1.setBackgroundResource(R.drawable.purchase_color_10);
                mButton1.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                mText2Area.setBackgroundResource(R.drawable.purchase_color_9);
                mButton2.setBackgroundResource(R.drawable.purchase_color_10);
                mButton2.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                mText1.setText(getResources().getText(R.string.free_product_text));
                mButton1.setText(getResources().getText(R.string.product_not_available));

                mText2.setText(getResources().getText(R.string.original_price));
                mText3.setText("");

                mText3.setVisibility(View.GONE);
                mPurchaseButton.setVisibility(View.INVISIBLE);

                mButton2.setText("  " + product.getPriceOldLabel() + "  ");

                mButton2.setPaintFlags(mButton2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // Status 6 is the only one that hides bar2.
                mBar2.setVisibility(GONE);
                break;
        }

        // Handlers are replaced on every redraw, so each button carries only the action for the
        // current status; each is wrapped by OnSingleClickListener.
        switch (status) {
            case 0:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics category comes from product type "1" or "2"; any other
                        // type skips the event, but the listener is still called.
                        String cate = null;
                        if (TextUtils.equals(product.getProductType(), "1")) {
                            cate = "Single Detail";
                        } else if (TextUtils.equals(product.getProductType(), "2")) {
                            cate = "Package Detail";
                        }
                        AnalyticManager analyticManager = AnalyticManager.shared();
                        if (cate != null && analyticManager != null) {
                            analyticManager.sendEventWithGA(cate, "click", "cash");
                        }
                        mListener.onProductAction(product, ProductFragment.ACTION_PURCHASE_BY_CASH);
                    }
                }));
                // Mirrors the cash handler above, with the "credit" label and the credit purchase
                // action.
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cate = null;
                        if (TextUtils.equals(product.getProductType(), "1")) {
                            cate = "Single Detail";
                        } else if (TextUtils.equals(product.getProductType(), "2")) {
                            cate = "Package Detail";
                        }
                        AnalyticManager analyticManager = AnalyticManager.shared();
                        if (cate != null && analyticManager != null) {
                            analyticManager.sendEventWithGA(cate, "click", "credit");
                        }
                        mListener.onProductAction(product, ProductFragment.ACTION_PURCHASE_BY_CREDIT);
                    }
                }));
                break;
            case 1:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_START_DOWNLOAD);
                    }
                }));
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_GOTO_HISTORY);
                    }
                }));
                break;
            case 2:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_PAUSE_DOWNLOAD);
                    }
                }));
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_GOTO_HISTORY);
                    }
                }));
                break;
            case 3:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_RESUME_DOWNLOAD);
                    }
                }));
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_GOTO_HISTORY);
                    }
                }));
                break;
            case 4:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_PLAY);
                    }
                }));
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_GOTO_HISTORY);
                    }
                }));
                break;
            case 5:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_FREE_DOWNLOAD);
                    }
                }));
                // In the free state button2 only shows the old price, so its handler is removed.
                mButton2.setOnClickListener(null);
                break;
            case 6:
                // Status 6 leaves both buttons without handlers, so neither sends an action.
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(null);
                break;
        }
    }
}
