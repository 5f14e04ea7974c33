/*
 * Connects product buttons and product events to a host screen, which is either an Activity or a
 * support Fragment: each constructor sets exactly one of the two host fields. Clicks are routed to
 * ProductCardUtils dialogs and player intents, to a credit redemption request followed by a
 * download service start, or to the credit purchase helper. ProductManager change and download
 * callbacks are posted to the host's main handler and forwarded to a ProductActivity or
 * ProductFragment host. The host must call onCreate to register with ProductManager and onDestroy
 * to unregister. The credit helper is built in onCreate for an activity host or in
 * onAttachedActivity for a fragment host, and destroyed again in onDestroy or onDetach.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milador.lib.model.api.UnavailableTokenIdException;
import com.milador.lib.model.manager.task.MusicPlayAlongTask;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.ProductManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity.CreditTransactionStatus;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.UserSubscription;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.common.widget.ProductButton;
import com.milador.musicplayalong.credit.CreditPurchaseHelperV3;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance serves as ProductManager change and download listener, ProductButton click listener
 * and credit purchase listener, so all product traffic for a host flows through it.
 */
public class ProductController implements

    ProductManager.OnProductChangedListenerV3,
    ProductManager.OnProductDownloadListenerV3,
    ProductButton.OnProductButtonClicksListener,
    CreditPurchaseHelperV3.OnCreditPurchaseListener {

    /**
     * Plain holder for list query settings; all fields start null or 0. Its constructor is
     * package-private, so callers outside this package get instances from
     * obtainProductListCriteria.
     */
    public static class ProductListCriteria {
        private String category;
        private String filter;
        private int sorting;
        private String testLevel;

        ProductListCriteria() {
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getFilter() {
            return filter;
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        public int getSorting() {
            return sorting;
        }

        public void setSorting(int sorting) {
            this.sorting = sorting;
        }

        public String getTestLevel() {
            return testLevel;
        }

        public void setTestLevel(String testLevel) {
            this.testLevel = testLevel;
        }
    }

    /**
     * Set only by the Activity constructor and cleared by onDetach; while it is null,
     * supportFragment supplies the host.
     */
    private Activity activity;
    private Fragment supportFragment;
    /**
     * Null until onCreate (activity host) or onAttachedActivity (fragment host) builds it, and
     * null again after onDestroy or onDetach; every purchase path checks it first and does nothing
     * while it is null.
     */
    private CreditPurchaseHelperV3 creditPurchaseHelper;

    public ProductController(Activity activity) {
        this.activity = activity;
    }

    public ProductController(Fragment supportFragment) {
        this.supportFragment = supportFragment;
    }

    /**
     * For a fragment host this is the fragment's current activity, which is null before attach and
     * after detach, so callers must handle null.
     */
    private Activity getActivity() {
        if (activity != null) {
            return activity;
        } else if (supportFragment != null) {
            return supportFragment.getActivity();
        }
        return null;
    }

    /**
     * Only GartetorActivity and GartetorFragment hosts provide a builder. For any other host this is
     * null and startRedeemingProduct does nothing.
     */
    private ModelApi.ModelApiBuilder getModelApiBuilder() {
        if (activity instanceof GartetorActivity) {
            return ((GartetorActivity) activity).modelApiBuilder();
        }
        if (supportFragment instanceof GartetorFragment) {
            return ((GartetorFragment) supportFragment).modelApiBuilder();
        }
        return null;
    }

    /**
     * Null for hosts other than GartetorActivity or GartetorFragment. runOnUI then drops every product
     * event without notice.
     */
    private Handler getMainHandler() {
        if (activity instanceof GartetorActivity) {
            return ((GartetorActivity) activity).getMainHandler();
        }
        if (supportFragment instanceof GartetorFragment) {
            return ((GartetorFragment) supportFragment).getMainHandler();
        }
        return null;
    }

    private Bundle getFragmentArgs() {
        if (supportFragment != null) {
            return supportFragment.getArguments();
        }
        return null;
    }

    /**
     * Returns null when no host activity is reachable, and that null is passed straight on to
     * ProductCardUtils by the share picker.
     */
    private Context getApplicationContext() {
        Activity activity = getActivity();
        if (activity != null) {
            return activity.getApplicationContext();
        }

        return null;
    }

    private void startActivity(Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else if (supportFragment != null) {
            supportFragment.startActivity(intent);
        }
    }

    /**
     * Starting through the fragment means the result comes back to that fragment's
     * onActivityResult, which ProductFragment forwards here.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (supportFragment != null) {
            supportFragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The posted runnables read the activity and supportFragment fields when they run, not when
     * posted, so an event that runs after onDetach finds both null and is ignored.
     */
    private void runOnUI(Runnable runnable) {
        Handler handler = getMainHandler();
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void runOnUIDelay(Runnable runnable, long delay) {
        Handler handler = getMainHandler();
        if (handler != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    public final ProductListCriteria obtainProductListCriteria() {
        return new ProductListCriteria();
    }

    /**
     * The share intent is wrapped in ACTION_PICK_ACTIVITY, so the chooser only returns the picked
     * target instead of launching it; the chosen intent comes back under request code 10008 and is
     * handled in onActivityResult.
     */
    public void startProductShareActivityPicker(ProductV3 product) {
        Intent shareIntent = ProductCardUtils.createProductShareIntent(getApplicationContext(), product);
        Intent chooserIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        startActivityForResult(chooserIntent, 10008);
    }

    /**
     * Does nothing when the host activity or the product is null; the same guard applies to the
     * two download methods below.
     */
    void receiveProduct(ProductV3 product) {
        Activity activity = getActivity();
        if (activity != null && product != null) {
            ProductCardUtils.receiveProduct(activity, product);
        }
    }

    void downloadProduct(ProductV3 product) {
        Activity activity = getActivity();
        if (activity != null && product != null) {
            ProductCardUtils.downloadProduct(activity, product);
        }
    }

    void downloadProducts(List<ProductV3> productList) {
        Activity activity = getActivity();
        if (activity != null && productList != null) {
            ProductCardUtils.downloadAllProducts(activity, productList);
        }
    }

    /**
     * Precondition: product is non-null, because its id is read before any check. On a successful
     * redemption response it starts a user product sync if none is running, then starts
     * DownloadService for the redeemed product. If UsrProductSyncManager.shared() returns null,
     * neither the sync nor the download happens.
     */
    void startRedeemingProduct(final ProductV3 product) {
        if (getModelApiBuilder() != null) {
            AppModelManager.shared()
                    .redeemProductByCredit(product.getProductId())
                    .subscribe(new RxUtils.ResponseSubscriber<GartetorUser>(GartetorApplication.mContext) {
                        @Override
                        public void onResponseNext(GartetorUser gartetorUser) {
                            UsrProductSyncManager userProductManager = UsrProductSyncManager.shared();
                            if (userProductManager != null) {
                                // Only starts a new sync when none is in progress, so repeated
                                // redemptions do not stack sync tasks.
                                if (!userProductManager.userProductsTaskIsRunning()) {
                                    userProductManager.startUserProductsSyncTaskByLastTime();
                                }

                                // The host is read again when the response arrives, because the
                                // controller may have been detached meanwhile; in that case the
                                // application object is the intent's context.
                                Activity activity = ProductController.this.activity;
                                if (activity == null) {
                                    if (supportFragment != null) {
                                        activity = supportFragment.getActivity();
                                    }
                                }

                                Intent downloadServiceIntent = new Intent(
                                    activity != null ? activity : GartetorApplication.getApp(), DownloadService.class);
                                // The action and both extras are the keys DownloadService is
                                // started with; the product type travels with the id so the
                                // service does not have to look it up.
                                downloadServiceIntent.setAction("gartetor_download_action_start");
                                downloadServiceIntent.putExtra("gartetor_extra_download_product_id",
                                    product.getProductId());
                                downloadServiceIntent.putExtra("gartetor_extra_download_product_type",
                                    product.getProductType());
                                GartetorApplication.getApp().startService(downloadServiceIntent);
                            }
                        }
                    });
        }
    }

    /**
     * A single product opens the player on a one-id list at index 0. A package opens the package
     * player on the ids of all its singles, in getSingles order, starting at index 0; for example,
     * singles a, b and c give the list [a, b, c] with position 0.
     */
    void openProduct(ProductV3 product) {
        Activity activity = getActivity();
        if (activity != null && product != null) {
            Intent playerIntent;
            if (product.isSingle()) {
                playerIntent = ProductCardUtils.getPlayerIntent(activity,
                    new ArrayList<String>(Arrays.asList(product.getProductId())),
                    0);
            } else {
                List<String> productIds = new ArrayList<String>();
                for (ProductV3 single : product.getSingles()) {
                    productIds.add(single.getProductId());
                }

                playerIntent = ProductCardUtils.getPackagePlayerIntent(activity, productIds, 0);
            }

            startActivity(playerIntent);
        }
    }

    /**
     * The product is handed to ProductCardUtils.purchase with a click listener; only when that
     * listener fires is an order created. An empty dealer id is not passed on, and with no helper,
     * before creation or after destroy, the click does nothing.
     */
    void purchaseProduct(final ProductV3 product) {
        Activity activity = getActivity();
        if (activity != null) {
            ProductCardUtils.purchase(activity, product, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (creditPurchaseHelper != null && product != null) {
                        creditPurchaseHelper.setProductId(product.getProductId());
                        if (!TextUtils.isEmpty(product.getDealerId())) {
                            creditPurchaseHelper.setDealerId(product.getDealerId());
                        }
                        creditPurchaseHelper.asyncCreateOrder();
                    }
                }
            });
        }
    }

    @Override
    public void beforeCreditPurchase(Activity purchaseActivity, MusicPlayAlongTask task) {
        // DO NOTHING.
    }

    @Override
    public void onCreidtPurchased(Activity activity, CreditTransactionStatus status) {
        // DO NOTHING.
    }

    /**
     * Works like purchaseProduct but orders the subscription number instead of a product id. It
     * starts the order at once, with no confirming click, and does nothing when the helper or the
     * subscription is null.
     */
    void subscribeVIP(UserSubscription userSubscription) {
        if (creditPurchaseHelper != null && userSubscription != null) {
            creditPurchaseHelper.setVipSubscriptionNo(userSubscription.getSubscriptionNum());
            if (!TextUtils.isEmpty(userSubscription.getDealerId())) {
                creditPurchaseHelper.setDealerId(userSubscription.getDealerId());
            }
            creditPurchaseHelper.asyncCreateOrder();
        }
    }

    /**
     * Only request code 10008 is handled, and only with RESULT_OK; a cancelled picker shares
     * nothing.
     */
    void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // share app picker started by startProductShareActivityPicker
            case 10008: {
                if (resultCode == Activity.RESULT_OK) {
                    ProductCardUtils.onProductShareActivitySelected(getActivity(), data);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * For a fragment host the activity field is null, so the helper is not built here but in
     * onAttachedActivity. The listener registration must be matched by onDestroy, or
     * ProductManager keeps calling this controller.
     */
    void onCreate(Bundle savedInstanceState) {
        if (activity != null && creditPurchaseHelper == null) {
            CreditPurchaseHelperV3.Builder builder = new CreditPurchaseHelperV3.Builder(activity);
            builder.setPurchaseListener(this);
            creditPurchaseHelper = builder.build();
            creditPurchaseHelper.init(activity);
        }

        ProductManager productManager = ProductManager.shared();
        if (productManager != null) {
            productManager.registerOnProductChangedListenerV3(this);
            productManager.registerOnProductDownloadListenerV3(this);
        }
    }

    void onViewCreated(View view, Bundle savedInstanceState) {
        // DO NOTHING.
    }

    void onViewStateRestored(Bundle savedInstanceState) {
        // DO NOTHING.
    }

    /**
     * Returning null makes ProductFragment use its superclass view.
     */
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Returning false tells ProductFragment that the superclass onDestroyView must still run.
     */
    boolean onDestroyView() {
        return false;
    }

    void onResume() {
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.resume();
        }
    }

    void onPause() {
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.pause();
        }
    }

    void onBackground() {
        // DO NOTHING.
    }

    void onForeground() {
        // DO NOTHING.
    }

    /**
     * After this, ProductManager no longer delivers change or download events. The helper is
     * nulled, so a later onDetach skips destroying it again.
     */
    void onDestroy() {
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.destory();
            creditPurchaseHelper = null;
        }

        ProductManager productManager = ProductManager.shared();
        if (productManager != null) {
            productManager.unregisterOnProductChangedListenerV3(this);
            productManager.unregisterOnProductDownloadListenerV3(this);
        }
    }

    /**
     * Clearing both host fields makes getActivity return null, so later actions and posted events
     * do nothing. This also drops the controller's hold on the host.
     */
    void onDetach() {
        if (creditPurchaseHelper != null) {
            creditPurchaseHelper.destory();
            creditPurchaseHelper = null;
        }

        this.activity = null;
        this.supportFragment = null;
    }

    void onAttached(Activity activity) {
        // DO NOTHING.
    }

    /**
     * Fragment-host counterpart of the helper setup in onCreate. The null check keeps a second
     * onActivityCreated from building another helper.
     */
    void onAttachedActivity(Bundle savedInstanceState) {
        if (supportFragment != null) {
            Activity activity = getActivity();
            if (creditPurchaseHelper == null && activity != null) {
                CreditPurchaseHelperV3.Builder builder = new CreditPurchaseHelperV3.Builder(activity);
                builder.setPurchaseListener(this);
                creditPurchaseHelper = builder.build();
                creditPurchaseHelper.init(activity);
            }
        }
    }

    /**
     * Visibility drives the helper the same way as onResume and onPause: true resumes it, false
     * pauses it. With no helper, nothing happens.
     */
    void onVisibleToUserChanged(boolean isVisibleToUser) {
        if (isVisibleToUser && creditPurchaseHelper != null) {
            creditPurchaseHelper.resume();
        } else if (creditPurchaseHelper != null) {
            creditPurchaseHelper.pause();
        }
    }

    /**
     * A free product still goes through the ProductCardUtils.purchase dialog; its confirming click
     * starts a credit redemption instead of a purchase order.
     */
    @Override
    public void onFreeProductClicked(final ProductV3 product) {
        Activity activity = getActivity();
        if (activity != null) {
            ProductCardUtils.purchase(activity, product, new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    startRedeemingProduct(product);
                }
            });
        }
    }

    @Override
    public void onProductPurchaseClicked(ProductV3 product) {
        purchaseProduct(product);
    }

    @Override
    public void onRestoreDownloadClicked(ProductV3 product) {
        // DO NOTHING.
    }

    @Override
    public void onProductDownloadClicked(ProductV3 product) {
        downloadProduct(product);
    }

    @Override
    public void onProductPlayClicked(ProductV3 product) {
        openProduct(product);
    }

    @Override
    public void onProductReceiveClicked(ProductV3 product) {
        receiveProduct(product);
    }

    /**
     * Posted to the main handler, then forwarded to a ProductActivity or ProductFragment host; any
     * other host type ignores the list.
     */
    @Override
    public void onProductChanged(final List<ProductV3> productList) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductChanged(productList);
                } else if (supportFragment != null && supportFragment instanceof ProductFragment) {
                    ((ProductFragment) supportFragment).onProductChanged(productList);
                }
            }
        });
    }

    @Override
    public void onProductDownloadPendding(final String productId) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductDownloadPendding(productId);
                } else if (supportFragment != null && supportFragment instanceof ProductFragment) {
                    ((ProductFragment) supportFragment).onProductDownloadPendding(productId);
                }
            }
        });
    }

    /**
     * Sizes are passed through unchanged; any percentage is left to the host.
     */
    @Override
    public void onProductDownloadingProgressChanged(final String productId, final long downloadedSize, final long totalSize) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductDownloadingProgressChanged(productId, downloadedSize, totalSize);
                } else if (supportFragment != null && supportFragment instanceof ProductFragment) {
                    ((ProductFragment) supportFragment).onProductDownloadingProgressChanged(productId, downloadedSize, totalSize);
                }
            }
        });
    }

    @Override
    public void onProductDownloadFinishing(final String productId) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductDownloadFinishing(productId);
                } else if (supportFragment != null && supportFragment instanceof ProductFragment) {
                    ((ProductFragment) supportFragment).onProductDownloadFinishing(productId);
                }
            }
        });
    }

    /**
     * Only a ProductActivity host receives the ready event; a fragment host does not.
     */
    @Override
    public void onProductReady(final String productId) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductReady(productId);
                }
            }
        });
    }

    /**
     * The failure is forwarded to the host first. Then an UnavailableTokenIdException shows a
     * re-login dialog, but only for a fragment host and only while the shared-preference flag says
     * no logout message is showing. The flag is set before the dialog, so a burst of failures
     * opens a single dialog.
     */
    @Override
    public void onProductDownloadFailure(final String productId, final Throwable e) {
        runOnUI(new Runnable() {
            @Override
            public void run() {
                if (activity != null && activity instanceof ProductActivity) {
                    ((ProductActivity) activity).onProductDownloadFailure(productId);
                } else if (supportFragment != null && supportFragment instanceof ProductFragment) {
                    ((ProductFragment) supportFragment).onProductDownloadFailure(productId);
                }

                if (e instanceof UnavailableTokenIdException) {
                    if (supportFragment != null) {
                        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();
                        if (sharedPrefManager.isLogoutMessageShowing() == false) {
                            sharedPrefManager.setLogoutMessageShowing(true);
                            UserUtils.showReLoginDialog(supportFragment.getContext());
                        }
                    }
                }
            }
        });
    }

    /**
     * Plays a single within the given list, starting at its own index. For example, ids [a, b, c]
     * with product b start at position 1. If the id is not in the list, indexOf gives -1, which is
     * passed on as the position. A package product does nothing here.
     */
    @Override
    public void onProductPlayClicked(List<String> productIds, ProductV3 product) {
        Context context = getActivity();
        if (context != null && product != null) {
            if (product.isSingle()) {
                int pos = productIds.indexOf(product.getProductId());
                Intent playIntent = ProductCardUtils.getPlayerIntent(context, productIds, pos);
                context.startActivity(playIntent);
            } else {
                // Do Nothing here
            }
        }
    }
}
