/*
 * Drives the signed-in main screen by swapping fragments in one container, and in the drawer,
 * through the activity's fragment manager. start() must run first: it places the profile page in
 * the drawer and picks the first page, either the store or the welcome and instrument pages that
 * end at the store. Product, store and profile pages report user actions through listeners built
 * here, and these turn them into downloads, playback, page changes or a logout. showStore clears
 * the whole back stack so the store becomes the root, while openSubActivity stacks pages so back
 * returns to the page below.
 */
package com.milador.musicplayalong;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.milador.musicplayalong.api.Search;
import com.milador.musicplayalong.api.StoreProduct;
import com.milador.musicplayalong.user.UserProfileFragment;
import com.milador.musicplayalong.music.MusicInfo;

import java.util.List;
import java.util.Map;

/**
 * Runs the main part of the older app once the user is signed in: the welcome and instrument pages
 * until a primary instrument is chosen, then the store, and the pages the store and the product
 * pages open (product, package, player, history). Pages open in the container on the back stack;
 * the drawer holds the user's profile.
 */
public class MainController {
    private static final String TAG = "MainController";

    /** Audio processor of the player: 0 plays with the media player, others through SoundTouch. */
    private static final int AUDIO_PROCESSOR_TYPE = 1;

    /**
     * Implemented by the activity that hosts the controller; onLogout receives the status that
     * caused the logout.
     */
    public interface OnMainControlListener {
        void onLogout(int errorCode);

        void exitActivity();
    }

    private final Activity mActivity;
    private final int mContainerId;
    private final UserProfile mProfile;
    private final DrawerLayout mDrawerLayout;
    private final OnMainControlListener mListener;
    private final FragmentManager mFM;
    /**
     * Created with the controller, so it posts to the looper of the thread that built it; play()
     * uses it to open the player on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set by start() and null before that, which is why onActivityResult and updateDrawer check
     * it.
     */
    private UserProfileFragment mProfileFragment;

    public MainController(Activity activity, int containerId, UserProfile profile, DrawerLayout drawerLayout,
            OnMainControlListener listener) {
        mActivity = activity;
        mContainerId = containerId;
        mProfile = profile;
        mDrawerLayout = drawerLayout;
        mListener = listener;
        // Every page change goes through the activity's framework fragment manager, so the pages
        // must be android.app fragments.
        mFM = activity.getFragmentManager();
    }

    public int getContainerId() {
        return mContainerId;
    }

    public UserProfile getUserProfile() {
        return mProfile;
    }

    public void start() {
        // The drawer's profile page goes in first, so it exists before any page can ask for a
        // drawer refresh.
        mProfileFragment = UserProfileFragment.newInstance(mProfileListener);
        mFM.beginTransaction().replace(R.id.drawer_content, mProfileFragment).commit();

        // A user who has already picked a primary instrument skips the welcome and instrument
        // pages.
        if (mProfile.isPrimaryInsSelected()) {
            showStore();
        } else {
            // The welcome page is the root, with no back entry. Its exit opens the instrument page
            // on the back stack, and that page's exit calls showStore, which also pops the
            // instrument page.
            mFM.beginTransaction()
                    .replace(mContainerId, WelcomeFragment.newInstance(new PageCallbackListener() {
                        @Override
                        public void onExit(Object object) {
                            openSubActivity(InstrumentSelectFragment.newInstance(mDrawerLayout, new PageCallbackListener() {
                                @Override
                                public void onExit(Object object) {
                                    showStore();
                                }
                            }));
                        }
                    }))
                    .commit();
        }
    }

    private void showStore() {
        // Popping with a null name and INCLUSIVE removes every back stack entry at once, so the
        // new store replaces the root page and back cannot return to a stacked page.
        mFM.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The store page is built anew each time, with the store ID read from the profile, so a
        // changed store takes effect here.
        mFM.beginTransaction()
                .replace(mContainerId, StoreFragment.newInstance(mProfile, mProfile.getStoreID(mActivity), mStoreListener))
                .commit();
    }

    /**
     * Opens a page above the current one; back returns to it.
     */
    public void openSubActivity(Fragment fragment) {
        // The profile drawer sits on the right; closing it keeps the new page from opening behind
        // it.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawers();
        }
        mFM.beginTransaction()
                .replace(mContainerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void startHistoryPage(boolean addToBackStack) {
        // The history page's product actions go through the controller, with no page listener
        // after it.
        HistoryFragment history = HistoryFragment.newInstance(mProfile, getProductPageActionListener(null));
        history.setMainController(this);
        if (addToBackStack) {
            openSubActivity(history);
        } else {
            // Without a back entry the history page replaces the current page, and back does not
            // return to the page it replaced.
            mFM.beginTransaction().replace(mContainerId, history).commit();
        }
    }

    /**
     * The listener of the product pages; a page that has its own listener passes it to be called
     * after the controller's handling.
     */
    public ProductFragment.OnActionListener getProductPageActionListener(final ProductFragment.OnActionListener next) {
        // The controller acts first and then calls next, so a page's own listener already sees the
        // effect, such as a started download.
        return new ProductFragment.OnActionListener() {
            @Override
            public void onProductAction(Object data, int action) {
                handleProductAction(data, action);
                if (next != null) {
                    next.onProductAction(data, action);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private void handleProductAction(Object data, int action) {
        // Each case checks the data's type first; data of any other type is ignored rather than
        // cast.
        switch (action) {
            case ProductFragment.ACTION_START_DOWNLOAD:
            case ProductFragment.ACTION_FREE_DOWNLOAD:
                if (data instanceof Product) {
                    mProfile.download(mActivity, (Product) data);
                }
                break;
            case ProductFragment.ACTION_PAUSE_DOWNLOAD:
                if (data instanceof Product) {
                    mProfile.pauseDownload((Product) data);
                }
                break;
            case ProductFragment.ACTION_RESUME_DOWNLOAD:
                if (data instanceof Product) {
                    mProfile.resumeDownload((Product) data);
                }
                break;
            case ProductFragment.ACTION_PLAY:
                if (data instanceof Product) {
                    play((Product) data);
                }
                break;
            case ProductFragment.ACTION_VIEW_PRODUCT:
                if (data instanceof Product) {
                    viewProduct((Product) data);
                }
                break;
            // The list's elements are cast without a check, so every element must be a Product or
            // the loop fails with a ClassCastException.
            case ProductFragment.ACTION_DOWNLOAD_ALL:
                if (data instanceof List) {
                    for (Product product : (List<Product>) data) {
                        mProfile.download(mActivity, product);
                    }
                }
                break;
            case ProductFragment.ACTION_PAUSE_ALL:
                if (data instanceof List) {
                    for (Product product : (List<Product>) data) {
                        mProfile.pauseDownload(product);
                    }
                }
                break;
            // Both history actions open the history page on the back stack.
            case ProductFragment.ACTION_GOTO_HISTORY:
            case ProductFragment.ACTION_VIEW_HISTORY:
                startHistoryPage(true);
                break;
            case ProductFragment.ACTION_VIEW_STORE:
                showStore();
                break;
            // A finished cash purchase refreshes the drawer, which reloads the user's information.
            case ProductFragment.ACTION_BUY_PRODUCT_CASH_COMPLETED:
                onUserProfileUpdate();
                break;
            case 20:
                // The token is no longer valid: the user signs in again.
                logout();
                break;
            // Actions not listed here are left to the page listener passed to
            // getProductPageActionListener.
            default:
                Log.d(TAG, "product action " + action + " is handled by its page");
                break;
        }
    }

    /**
     * The product is opened by its ID, so its store record is loaded again before a page opens.
     */
    private void viewProduct(final Product product) {
        viewProduct(product.getProductID());
    }

    /**
     * A package opens its package page, any other product its product page.
     */
    private void viewProduct(String productId) {
        // The progress wheel is shown before the request and dismissed on both the data path and
        // the error path.
        final android.app.ProgressDialog progress = Utils.showProgressDialog(mActivity, null, null);
        mProfile.getProduct(mActivity, productId, new UserProfile.OnDataReadyListener() {
            @Override
            public void onDataReady(Object data) {
                progress.dismiss();
                // The data is taken to be a StoreProduct. Its type decides between the package
                // page, built from its show product, and the product page.
                StoreProduct storeProduct = (StoreProduct) data;
                if (Product.TYPE_PACKAGE.equals(storeProduct.getProductType())) {
                    openSubActivity(PackageFragment.newInstance(mProfile, storeProduct.getShowProduct(),
                            getProductPageActionListener(null)));
                } else {
                    openSubActivity(ProductFragment.newInstance(mProfile, storeProduct,
                            getProductPageActionListener(null)));
                }
            }

            @Override
            public void onError(int error) {
                progress.dismiss();
                Utils.showAPIAlertDialog(mActivity, error);
            }
        });
    }

    private void play(Product product) {
        // Loads the product's music information, then opens the player on the back stack with the
        // fixed audio processor.
        mProfile.getProduct(mActivity, product, new MusicInfo.OnDataReadyListener() {
            @Override
            public void onDataReady(final Object info) {
                // The page change is posted to mHandler so the transaction runs on the
                // controller's thread, whichever thread delivers the data.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        openSubActivity(PlayerFragment.newInstance(mProfile, (MusicInfo) info, AUDIO_PROCESSOR_TYPE));
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                Utils.showAPIAlertDialog(mActivity, errorCode);
            }
        });
    }

    /**
     * Receives the store page's events: product taps, searches, errors, store changes and banner
     * taps.
     */
    private final StoreFragment.OnActionListener mStoreListener = new StoreFragment.OnActionListener() {
        @Override
        public void onProductClick(Product product) {
            viewProduct(product);
        }

        @Override
        public void onSearch(Map<String, String> searchParams) {
            // A search opens a results page built from a Search that carries the token and the
            // page's parameters.
            openSubActivity(SearchFragment.newInstance(mProfile,
                    new Search(mActivity, mProfile.getTokenID(), searchParams), getProductPageActionListener(null)));
        }

        @Override
        public void onAPIError(int errorCode) {
            // An invalid token signs the user out; any other status shows its message.
            if (errorCode == Utils.ERROR_INVALID_TOKEN) {
                logout();
            } else {
                Utils.showAPIAlertDialog(mActivity, errorCode);
            }
        }

        @Override
        public void onChangeStore(String storeID) {
            // The new store ID is saved before showStore, which reads it back when it builds the
            // store page.
            mProfile.setStoreID(mActivity, storeID);
            showStore();
        }

        @Override
        public void onBannerClick(int bannerID, String url) {
            onADBannerClicked(bannerID, url);
        }

        @Override
        public void onAction(int action) {
        }
    };

    /**
     * Receives the events of the drawer's profile page.
     */
    private final UserProfileFragment.OnUserProfileListener mProfileListener = new UserProfileFragment.OnUserProfileListener() {
        @Override
        public void onAction(int action, Object data) {
            switch (action) {
                case UserProfileFragment.ACTION_VIEW_STORE:
                    // The drawer closes before the store is rebuilt in the container.
                    mDrawerLayout.closeDrawers();
                    showStore();
                    break;
                case UserProfileFragment.ACTION_PROFILE_UPDATE:
                    // The profile is synced with the server; neither outcome changes the screen.
                    mProfile.syncInfo(mActivity, new UserProfile.OnDataReadyListener() {
                        @Override
                        public void onDataReady(Object success) {
                        }

                        @Override
                        public void onError(int error) {
                        }
                    });
                    break;
                case UserProfileFragment.ACTION_EXCEPTION:
                    Log.w(TAG, "profile page: " + data);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLogout() {
            logout();
        }
    };

    /**
     * A banner's link opens in the browser.
     */
    public void onADBannerClicked(int linkType, String url) {
        // An empty or null URL does nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, the failure is only logged.
            Log.w(TAG, "no activity for " + url);
        }
    }

    /**
     * A link into the app opens the product it names (its "id" parameter), else the store.
     */
    public void handleUrlScheme(Intent intent) {
        // A missing intent, or one without data, is ignored.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return;
        }
        // For example, data ending in "?id=123" opens the page of product "123" once its record
        // loads; data with no id opens the store.
        String productId = uri.getQueryParameter("id");
        if (!TextUtils.isEmpty(productId)) {
            viewProduct(productId);
        } else {
            showStore();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes both to the page in the container and to the drawer's profile page,
        // since either may have started the activity.
        Fragment f = mFM.findFragmentById(mContainerId);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
        if (mProfileFragment != null) {
            mProfileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Refreshes the profile shown in the drawer: its page is built anew, which reloads the user's
     * information.
     */
    public void updateDrawer() {
        if (mProfileFragment != null && mProfileFragment.isAdded()) {
            // Detaching and reattaching the same fragment destroys and rebuilds its view, which
            // reloads the profile. The commit is allowed after the state is saved, so a late
            // refresh does not throw.
            mFM.beginTransaction().detach(mProfileFragment).attach(mProfileFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Called when the user's information has changed; it only refreshes the drawer.
     */
    public void onUserProfileUpdate() {
        updateDrawer();
    }

    public void logout() {
        // The controller does not sign out by itself: it reports the invalid-token status and the
        // listener decides what happens. With a null listener this does nothing.
        if (mListener != null) {
            mListener.onLogout(Utils.ERROR_INVALID_TOKEN);
        }
    }
}
