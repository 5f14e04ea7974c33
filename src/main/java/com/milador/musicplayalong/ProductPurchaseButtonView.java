/*
 * Shows the purchase and download controls for one product, picking button labels, description
 * text, colors and click actions from a status number that UserProfile reports for that product.
 * setup must run first: it stores the profile, product, listener and optional progress image,
 * finds the child views and draws the first state. While the view is attached, a repeating task
 * calls update every UPDATE_DURATION milliseconds. update redraws everything through updateView
 * when the status changes, or animates download progress through updateProgress while the status
 * stays downloading. The credit purchase path chains a confirmation or shortage dialog, a token
 * check, the credit store screen and a local broadcast that resumes the purchase once credits
 * arrive.
 */
package com.milador.musicplayalong;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.credits.BuyCreditsActivity;

public class ProductPurchaseButtonView extends LinearLayout {
    private static final String TAG = "ProductPurchaseButton";
    /**
     * Milliseconds used both as the polling interval of mUpdateTask and as the length of each
     * progress animation, so one poll's animation normally finishes as the next poll arrives.
     */
    private static final int UPDATE_DURATION = 1000;

    private ProductFragment.OnActionListener mListener;

    private UserProfile mProfile;
    private Product mProduct;
    /**
     * Status last drawn; update compares the freshly read status against it to choose between a
     * full redraw and a progress-only refresh, and updateView switches on it rather than on a
     * parameter.
     */
    private int mStatus;
    /**
     * Progress value currently on screen, not necessarily the profile's; during an animation it
     * holds the latest animated step, and it is the start value of the next animation.
     */
    private int mProgress;
    /**
     * Optional image that mirrors download progress; every use checks it for null, so setup may
     * pass null.
     */
    private WebImageView mProgressImage;
    /**
     * Scratch format string, reloaded in updateView for statuses 0 and 3 right before use.
     */
    private String mStrFormat;
    /**
     * Chosen in setup by product type; always formatted with the current progress and
     * mProductIDsNum, in that order.
     */
    private String mDownloadingStrFormat;
    private ValueAnimator mProgressAnim;
    /**
     * Count read once from the product in setup and passed both to the downloading text and to the
     * package form of the progress image.
     */
    private int mProductIDsNum;

    private Button mButton1;
    private Button mButton2;
    private TextView mOrText;
    private TextView mDescription;

    /**
     * The constructors only forward to LinearLayout; the children are looked up later in setup, so
     * button1, button2, or_text and description must already be inflated into this view by then.
     */
    public ProductPurchaseButtonView(Context context) {
        super(context);
    }

    public ProductPurchaseButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductPurchaseButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProductPurchaseButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the polling loop at once; because mUpdateTask dereferences mProfile and mProduct,
        // setup must have run before the view reaches a window.
        post(mUpdateTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the polling loop, which would otherwise keep reposting itself.
        removeCallbacks(mUpdateTask);

        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS");
        // The receiver field is static, so this unregisters the single registered receiver even
        // when another instance of this view registered it.
        if (mPurchaseCreditReceiver != null) {
            bManager.unregisterReceiver(mPurchaseCreditReceiver);
        }

        super.onDetachedFromWindow();
    }

    public void setup(UserProfile profile, Product product, ProductFragment.OnActionListener listener,
                      WebImageView progressImage) {
        mProfile = profile;
        mProduct = product;
        mListener = listener;
        mProgressImage = progressImage;

        mStatus = profile.getProductStatus(product);

        mButton1 = (Button)findViewById(R.id.button1);
        mButton2 = (Button)findViewById(R.id.button2);

        mOrText = (TextView)findViewById(R.id.or_text);

        mDescription = (TextView)findViewById(R.id.description);
        // A single product and a package use different downloading texts, but both are formatted
        // with the same two arguments.
        if (Product.TYPE_SINGLE.equals(product.getProductType()))
            mDownloadingStrFormat = getResources().getString(R.string.downloading_text);
        else
            mDownloadingStrFormat = getResources().getString(R.string.downloading_package_text);

        mProductIDsNum = product.getProductIDsNum();

        updateView(profile, product);
    }

    /**
     * The view is rebuilt only when the status changes. Within the same status, only downloading
     * reacts, animating when progress differs from what is shown. Other per-status values,
     * such as the paused progress in status 3, stay as drawn until the status changes.
     */
    public void update(UserProfile profile, Product product) {
        int status = profile.getProductStatus(product);
        if (status == mStatus) {
            if (mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                // A poll landing mid-animation also differs here, since mProgress then holds an
                // animated step; updateProgress ends that animation, jumping to its target, and
                // animates on from there.
                int progress = profile.getDownloadProgressInt(product);
                if (progress != mProgress) {
                    updateProgress(profile, product, true);
                }
            }
        } else {
            mStatus = status;
            updateView(profile, product);
        }
    }


    /**
     * Shows the profile's current progress either at once (anim false, used when entering the
     * downloading status) or as an animation from mProgress over UPDATE_DURATION. At progress 0 a
     * single product shows the preparing text instead of the formatted one; a package always shows
     * the formatted text.
     */
    private void updateProgress(UserProfile profile, final Product product, boolean anim) {
        final int progress = profile.getDownloadProgressInt(product);
        if (!anim) {
            // Ending first matters: end() delivers the final animated value to the listener, so
            // stopping it before the assignment below keeps the leftover animation from
            // overwriting the value set here.
            if (null != mProgressAnim && mProgressAnim.isRunning()) {
                mProgressAnim.end();
            }

            mProgress = progress;
            if (mProgress == 0 && Product.TYPE_SINGLE.equals(product.getProductType())) {
                mDescription.setText(R.string.download_preparing);
            } else {
                mDescription.setText(String.format(mDownloadingStrFormat, mProgress, mProductIDsNum));
            }
            updateProgressImage(progress);
        } else {
            // Ending the old animation delivers its target, so the new one starts from there; for
            // example, a 40-to-60 animation still running when the profile reports 80 jumps to 60,
            // then a new animation runs 60 to 80.
            if (null != mProgressAnim && mProgressAnim.isRunning()) {
                mProgressAnim.end();
            }

            // ofInt produces whole numbers between the two ends; a 40-to-60 run over 1000 ms
            // passes through the values in between.
            mProgressAnim = ValueAnimator.ofInt(mProgress, progress);
            mProgressAnim.setDuration(UPDATE_DURATION);
            mProgressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator can keep ticking after the status leaves downloading. Skipping then keeps
                    // it from overwriting the new status's description and image.
                    if (mStatus == UserProfile.PRODUCT_STATUS_DOWNLOADING) {
                        int progress = (Integer)animation.getAnimatedValue();
                        // Consecutive ticks often carry the same integer, so text and image are
                        // rewritten only when the shown value changes.
                        if (progress != mProgress) {
                            mProgress = progress;
                            if (mProgress == 0 && Product.TYPE_SINGLE.equals(product.getProductType())) {
                                mDescription.setText(R.string.download_preparing);
                            } else {
                                mDescription.setText(String.format(mDownloadingStrFormat, mProgress, mProductIDsNum));
                            }

                            updateProgressImage(progress);
                        }
                    }
                }
            });
            mProgressAnim.start();
        }
    }

    /**
     * The type is read from mProduct, not from the product passed to updateProgress; single
     * products pass the plain value, packages pass mProductIDsNum along with it.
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
     * Base for the credit-purchase receiver; it stores the product at construction and leaves
     * onReceive to the anonymous subclass built in purchaseByCredit. As a non-static inner class,
     * each instance also holds the view that created it.
     */
    public abstract class PurchaseCreditBroadcastReceiver extends BroadcastReceiver {
        private final Product mProduct;

        public PurchaseCreditBroadcastReceiver(Product product) {
            super();
            mProduct = product;
        }
    }

    /**
     * Static, so one receiver slot is shared by all instances of this view; each new registration
     * first unregisters whatever is held here.
     */
    private static PurchaseCreditBroadcastReceiver mPurchaseCreditReceiver;

    /**
     * Redraws the control for mStatus in two passes: the first switch sets visibility, text and
     * colors, the second sets click actions. A status outside 0 to 6 hits the default branches and
     * leaves the previous labels and listeners in place.
     */
    private void updateView(UserProfile profile, final Product product) {
        if (mProgressImage != null) {
            // Resets the image with -1 before the switch; only status 2 sets a real value again,
            // through updateProgress.
            mProgressImage.setProgress(-1);
        }

        switch (mStatus) {
            // Status 0 is the only state offering both buttons: the credit price on button1 and
            // the cash price label on button2, joined by the or text.
            case 0:
                mStrFormat = getResources().getString(R.string.credit_price);
                mButton1.setVisibility(VISIBLE);
                mButton1.setText(String.format(mStrFormat, product.getCredit()));

                mDescription.setVisibility(INVISIBLE);
                mDescription.setText("");
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_2));

                mOrText.setVisibility(VISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(product.getPriceLabel());
                mButton2.setBackgroundResource(R.drawable.purchase_color_2);
                break;
            case 1:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mDescription.setVisibility(VISIBLE);
                mDescription.setText(R.string.purchased_need_download);
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_2));

                mOrText.setVisibility(INVISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(R.string.download_button);
                mButton2.setBackgroundResource(R.drawable.purchase_color_2);
                break;
            case 2:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mDescription.setVisibility(VISIBLE);
                // Draws the starting progress without animation, which also records it in
                // mProgress so later polls in update animate from it.
                updateProgress(profile, product, false);
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_2));

                mOrText.setVisibility(INVISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(R.string.pause_button);
                mButton2.setBackgroundResource(R.drawable.purchase_color_2);
                break;
            case 3:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mStrFormat = getResources().getString(R.string.download_pause_text);
                mDescription.setVisibility(VISIBLE);
                mDescription.setText(String.format(mStrFormat, profile.getPausedProgress(product)));
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_2));

                mOrText.setVisibility(INVISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(R.string.resume_download_button);
                mButton2.setBackgroundResource(R.drawable.purchase_color_2);
                break;
            case 4:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mDescription.setVisibility(VISIBLE);
                mDescription.setText(R.string.downloaded_text);
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_2));

                mOrText.setVisibility(INVISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(R.string.play);
                mButton2.setBackgroundResource(R.drawable.purchase_color_2);
                break;
            case 5:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mDescription.setVisibility(VISIBLE);
                mDescription.setText(R.string.free_product_text);
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_8));

                mOrText.setVisibility(INVISIBLE);

                mButton2.setVisibility(VISIBLE);
                mButton2.setText(R.string.download_now_button);
                mButton2.setBackgroundResource(R.drawable.purchase_color_8);
                break;
            case 6:
                mButton1.setVisibility(INVISIBLE);
                mButton1.setText("");

                mDescription.setVisibility(VISIBLE);
                mDescription.setText(R.string.product_not_available);
                mDescription.setTextColor(getResources().getColor(R.color.purchase_color_10));

                mOrText.setVisibility(INVISIBLE);

                // GONE rather than INVISIBLE takes button2 out of the layout, as status 6 offers
                // no action.
                mButton2.setVisibility(GONE);
                mButton2.setText("");
                mButton2.setBackgroundResource(R.drawable.purchase_color_8);
                break;
            default:
                break;
        }

        // Listeners are reassigned on every redraw; clearing button1 in statuses 1 to 6 and both
        // buttons in status 6 keeps no action from an earlier status attached.
        switch (mStatus) {
            case 0:
                mButton1.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through purchaseByCredit, which decides between confirmation and
                        // the shortage path, instead of reporting straight to the listener as
                        // button2 does.
                        purchaseByCredit(mProduct);
                    }
                }));
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_PURCHASE_BY_CASH);
                    }
                }));
                break;
            case 1:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_START_DOWNLOAD);
                    }
                }));
                break;
            case 2:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_PAUSE_DOWNLOAD);
                    }
                }));
                break;
            case 3:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_RESUME_DOWNLOAD);
                    }
                }));
                break;
            case 4:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_PLAY);
                    }
                }));
                break;
            case 5:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(OnSingleClickListener.wrap(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onProductAction(product, ProductFragment.ACTION_FREE_DOWNLOAD);
                    }
                }));
                break;
            case 6:
                mButton1.setOnClickListener(null);
                mButton2.setOnClickListener(null);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the balance from getNota with the product's credit price. If it covers the price, a
     * confirmation dialog reports action 19 to the listener on confirm. Otherwise the token is
     * validated first, and only on success is the shortage dialog shown.
     */
    private void purchaseByCredit(Product product) {
        UserProfile profile = mProfile;
        if (profile.getNota() >= product.getCredit()) {
            showPurchaseConfirmDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onProductAction(product, 19);
                }
            });
        } else {
            mProfile.validateToken(getContext(), new UserProfile.OnDataReadyListener() {
                @Override
                public void onDataReady(Object data) {
                    showShortCreditDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // record to GA
                            AnalyticManager analyticManager = AnalyticManager.shared();
                            if (analyticManager != null) {
                                analyticManager.sendEventWithGA("Buy Credit",
                                        "from",
                                        "purchase_completed");
                            }
                            // The activity class is resolved against the application context,
                            // while the start itself uses this view's context.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getContext().getApplicationContext(), BuyCreditsActivity.class);
                            if (SharedPrefManager.shared() == null) {
                                // SharedPrefManager may not be initialized yet
                                SharedPrefManager.init(getContext().getApplicationContext());
                            }
                            SharedPrefManager.shared().setBuyCreditFromHome(false);
                            getContext().startActivity(intent);

                            LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(getContext());
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS");
                            // Drops the receiver from any earlier attempt so only the newest one
                            // listens.
                            if (mPurchaseCreditReceiver != null) {
                                bManager.unregisterReceiver(mPurchaseCreditReceiver);
                            }

                            mPurchaseCreditReceiver = new PurchaseCreditBroadcastReceiver(product) {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Unregisters first, so each receiver handles at most one
                                    // broadcast.
                                    bManager.unregisterReceiver(this);
                                    if (intent.getAction().equals("com.milador.musicplayalong.RECEIVE_PURCHASE_CREDIT_SUCCESS")) {
                                        Log.i(TAG, "RECEIVE_PURCHASE_CREDIT_SUCCESS");
                                        // Refreshes the profile before comparing, so the balance
                                        // checked below includes the newly bought credits.
                                        mProfile.syncInfo(context, new UserProfile.OnDataReadyListener() {
                                            @Override
                                            public void onDataReady(Object data) {
                                                if (mProfile.getNota() < product.getCredit()) {
                                                    // Still short: runs the whole credit path again,
                                                    // which validates the token and shows the shortage
                                                    // dialog with the new, smaller shortfall.
                                                    purchaseByCredit(product);
                                                } else {
                                                    // The purchased_credit extra falls back to 0 when
                                                    // the broadcast does not carry it.
                                                    showPurchaseCreditCompleteDialog(
                                                            intent.getIntExtra("purchased_credit", 0),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    mListener.onProductAction(product, 19);
                                                                }
                                                            }
                                                    );
                                                }
                                            }

                                            @Override
                                            public void onError(int status) {

                                            }
                                        });
                                    }
                                }
                            };
                            // Registered only after the store activity has been started, with the
                            // filter above, which admits only the success action.
                            bManager.registerReceiver(mPurchaseCreditReceiver, intentFilter);
                        }
                    });
                }

                @Override
                public void onError(int status) {
                    // status 9: invalid token
                    if (status == 9) {
                        // Any other error status shows nothing.
                        Utils.showAPIAlertDialog(getContext(),
                                getResources().getString(R.string.err_invalid_token),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Reports action 20 with no product.
                                        mListener.onProductAction(null, 20);
                                    }
                                },
                                null
                        );
                    }
                }
            });
        }
    }

    /**
     * Arguments go in the order purchased amount, current balance, price, title, and the string
     * resource must consume them in that order.
     */
    private void showPurchaseCreditCompleteDialog(int purchasedCredit,
                                                  final DialogInterface.OnClickListener onClickListener) {
        Product product = mProduct;
        String message = String.format(getResources().getString(R.string.purchase_product_with_purchased_credit),
                purchasedCredit, mProfile.getNota(), product.getCredit(), product.getTitle());
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.confirm_purchase_button, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The message view exists only once show() has built the dialog, so centering comes
        // afterward; the other two dialog helpers end the same way.
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    private void showPurchaseConfirmDialog(final DialogInterface.OnClickListener onClickListener) {
        Product product = mProduct;
        // Title comes before price here, the reverse of the completion dialog's order.
        String message = String.format(getResources().getString(R.string.confirm_purchase_by_credit), product.getTitle(), product.getCredit());
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.confirm_purchase_button, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    private void showShortCreditDialog(final DialogInterface.OnClickListener onClickListener) {
        Product product = mProduct;
        // Shortfall is price minus balance; a price of 50 with a balance of 30 shows 20.
        int shortNumber = product.getCredit() - mProfile.getNota();

        String message = String.format(getContext().getString(R.string.credit_short_dialog_message), shortNumber);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(R.string.purchase_credit, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    /**
     * Polls by reposting itself after each run; the chain starts in onAttachedToWindow and ends
     * with removeCallbacks in onDetachedFromWindow.
     */
    private Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            update(mProfile, mProduct);
            // Reposted after update returns, so the next poll is scheduled UPDATE_DURATION after
            // this one finishes rather than on a fixed clock.
            postDelayed(mUpdateTask, UPDATE_DURATION);
        }
    };
}
