/*
 * Shows the detail screen for one product and drives its bottom action bar through a set of
 * purchase and download states. onCreate reads the product id (and sometimes a dealer id) from the
 * launching intent's URI; onViewCreated binds the views and calls loadProduct. The async result is
 * stored in the product field and drawn by updateView, which ends by turning the product into a
 * state with getStatus and painting it with updateBottomBar. Taps on the bar go through
 * onProductStatusContainerClicked, which moves PRODUCT_STATUS_CURRENT_STATUS and starts or pauses
 * DownloadService; local broadcasts and ProductFragment callbacks then feed progress and
 * completion back into the same bar. A static MediaPlayer plays the trial audio and is released on
 * stop, sharing, adding to the play list and view re-creation.
 */
package com.milador.musicplayalong.product;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milador.lib.receiver.MiladorBaseReceiver;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.UsrProductSyncManager;
import com.milador.musicplayalong.common.appmodel.entity3.CategoryTag;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.Recommend;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.appwidget.ProductFragment;
import com.milador.musicplayalong.common.appwidget.SimpleMediaPlayerListener;
import com.milador.musicplayalong.common.util.GartetorUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.filedownload.DownloadService;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.orhanobut.logger.Logger;
import com.umeng.socialize.ShareAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fragment is its own View.OnClickListener, so every view that onViewCreated gives `this` as
 * listener is handled by the id switch in onClick.
 */
public class ProductDetailFragmentV3 extends ProductFragment implements View.OnClickListener {
     public static final String VIEW_ONLY = "view_only";

    /**
     * Bar states 1 to 11 are stored in PRODUCT_STATUS_CURRENT_STATUS and used as the cases of
     * updateBottomBar and onProductStatusContainerClicked. They are a separate scale from the
     * numbers that ProductV3.getStatus() returns, which getStatus reads and the download handlers
     * set to 3 or 4.
     */
    public static final int PRODUCT_STATUS_PURCHASE = 1;
    public static final int PRODUCT_STATUS_VIP_DOWNLOAD = 2;
    public static final int PRODUCT_STATUS_FREE = 3;
    public static final int PRODUCT_STATUS_OPEN = 4;
    public static final int PRODUCT_STATUS_DOWNLOAD = 5;
    public static final int PRODUCT_STATUS_DOWNLOADING = 6;
    public static final int PRODUCT_STATUS_REGIONAL_LIMITATION = 7;
    public static final int PRODUCT_STATUS_NOT_SUPPORT_SINGLE_PURCHASE = 8;
    private static final int PRODUCT_STATUS_VIP_DOWNLOADING = 9;
    private static final int PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE = 10;
    private static final int PRODUCT_STATUS_DOWNLOAD_PAUSE = 11;
    private static final String TAG = "ProductDetailFragmentV3";
    private final ProgressDialog progressDialog = null;
    /**
     * Starts at -1, meaning no state has been computed yet. While it is -1, a tap on the bar falls
     * to the default case and does nothing. It is written by getStatus, by the click handler's
     * start/pause switches, by the status receiver and by onProductDownloadFinishing.
     */
    public int PRODUCT_STATUS_CURRENT_STATUS = -1;
    /**
     * Created only by updateView for package products, so it stays null for singles; onStop checks
     * for null before closing its player.
     */
    SimpleSongListAdapter simpleSongListAdapter;
    private RelativeLayout productDetailRoot;
    private RecyclerView productPreviewList;
    private AppCompatImageView productBack;
    private AppCompatImageView productShare;
    private TextView productName;
    private TextView productAuthor;
    private TextView productNameSizeDot;
    private TextView productSize;
    private LinearLayout productTagList;
    private TextView productTrailText;
    private ViewGroup productSingleIconContainer;
    private ImageView productSoloImg;
    private ImageView accImage;
    private TextView speedText;
    private TextView productDescription;
    private TextView productExpandDescription;
    private ViewStub showMore;
    private TextView packageProductTotal;
    private ViewGroup packageProductContainer;
    private RecyclerView packageProductPreviewList;
    private TextView productExpandAlbum;
    private LinearLayout productRecommendList;
    private TextView addToPlayList;
    private TextView productPriceLabel;
    private TextView productCreditLabel;
    private FrameLayout productStatusContainer;
    private ProgressBar productStatusProgress;
    private TextView productStatusText;
    private ShareAction mShareAction;


    /**
     * Null until the first loadProduct response arrives. The receivers and download callbacks
     * check it before use, because broadcasts can arrive before the fetch completes.
     */
    private ProductV3 product;
    /**
     * True from onResume until onStop. updateBottomBar does nothing while it is false, so
     * broadcasts and callbacks received in the background leave the bar unchanged.
     */
    private boolean isFragmentVisible;
    private boolean viewOnly;
    /**
     * Last progress percent that was painted. onProductDownloadingProgressChanged repaints only
     * when the percent is higher: with 41 stored, another 41 is skipped and 42 repaints.
     */
    private int previousProgress = 0;
    /**
     * Set in onCreate from the intent URI and used to match broadcast product ids and to fetch the
     * product.
     */
    private String productId;
    /**
     * Only filled from gartetor URIs with at least four path segments. When present, it is copied
     * onto the product just before the purchase flow.
     */
    private String dealerId;

    private List<Recommend> recommendList = new ArrayList<>();

    /**
     * Static, so one trial player is shared by every instance of this fragment and outlives the
     * view. It is set back to null after each release, so null means nothing is loaded; playMP3
     * uses that as its play/stop toggle.
     */
    private static MediaPlayer sPlayer;

    /**
     * Listener handed to the trial player. Playback starts only when the player reports it is
     * prepared, and completion resets the icon and frees the player.
     */
    private SimpleMediaPlayerListener simpleMediaPlayerListener = new SimpleMediaPlayerListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            sPlayer.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
            try {
                // Nulling the static field after release lets the next playMP3 tap create a fresh
                // player instead of stopping a released one.
                sPlayer.stop();
                sPlayer.release();
                sPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called. sPlayer therefore stays non-null, and the next trail tap goes down playMP3's
            // release branch.
            productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
            return true;
        }
    };

    /**
     * When a USE_GOLD_COIN broadcast arrives for a loaded product, and canRedeemProductByCredit
     * returns null for the product's credit amount, it shows the credit redemption flow. The
     * listener it passes to redeemByCredit calls redeemProduct on the shown product.
     */
    private MiladorBaseReceiver useGoldCoinPaymentReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            // The filter holds only the one action that onReceive checks again below.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.USE_GOLD_COIN");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            if ("com.milador.musicplayalong.action.USE_GOLD_COIN".equals(intent.getAction())) {
                if (ProductDetailFragmentV3.this.product != null) {
                    if (ProductCardUtils.canRedeemProductByCredit(getActivity(), product.getCredit()) == null) {
                        ProductCardUtils.redeemByCredit(getContext(), ProductDetailFragmentV3.this.product, new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View view) {
                                VdsAgent.onClick(this, view);
                                redeemProduct(product);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * When a PRODUCT_ADDED broadcast arrives, it restarts the user product sync. If the broadcast
     * names the product on screen, it also starts its download.
     */
    private MiladorBaseReceiver productAddedReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_ADDED");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
             if ("com.milador.musicplayalong.action.PRODUCT_ADDED".equals(intent.getAction())) {
                 UsrProductSyncManager usrProductSyncManager = UsrProductSyncManager.shared();
                 if (usrProductSyncManager != null) {
                     // A running sync is stopped first, so startUserProductsSyncTaskByLastTime
                     // always begins a new run rather than being skipped or overlapping.
                     if (usrProductSyncManager.userProductsTaskIsRunning()) {
                         usrProductSyncManager.stopUserProductsSync();
                     }
                     usrProductSyncManager.startUserProductsSyncTaskByLastTime();
                 }
                 String productId = intent.getStringExtra("extra_product_id");
                 if (product != null) {
                     // An empty or missing extra id is ignored; only the product currently shown
                     // triggers startDownLoad, which also paints the bar as downloading.
                     if (!TextUtils.isEmpty(productId) && TextUtils.equals(product.getProductId(), productId)) {
                         startDownLoad(PRODUCT_STATUS_DOWNLOADING);
                     }
                 }
             }
        }
    };

    /**
     * Public receiver for download progress and finish broadcasts. pauseDownload unregisters it
     * and startDownLoad registers it again, besides the attach and detach pairing.
     */
    public MiladorBaseReceiver productDownloadStatusUpdateReceiver = new MiladorBaseReceiver() {
        @Override
        public boolean registerTo(Context context) {
            IntentFilter filter = new IntentFilter();
            // The filter lists PROGRESS_UPDATE and DOWNLOAD_FINISH, and those are the actions the
            // switch below receives.
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE");
            filter.addAction("com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH");
            return localRegisterTo(context, filter);
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            String extraProductId = intent.getStringExtra("extra_product_id");
            switch (intent.getAction()) {
                case "com.milador.musicplayalong.action.PRODUCT_PROGRESS_UPDATE":
                    // Progress comes from extra_progress and defaults to 0 when the extra is
                    // missing. It is stored on the product so the bar's ProgressBar can read it.
                    if (TextUtils.equals(productId, extraProductId) && product != null) {
                        int progress = intent.getIntExtra("extra_progress", 0);
                        product.setProgress(progress);
                        updateBottomBar(PRODUCT_STATUS_DOWNLOADING);
                    }
                    // For packages, getSingleIds is split on commas. For example "a,b" with
                    // product id "b" gives a match and a second downloading repaint.
                    if (product != null && product.isPackage()
                            && Arrays.asList(product.getSingleIds().split(",")).contains(product.getProductId())) {
                        updateBottomBar(PRODUCT_STATUS_DOWNLOADING);
                    }
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FINISH":
                    if (TextUtils.equals(productId, extraProductId) && product != null) {
                        // Both the bar state and the product's own status are set. Product status
                        // 4 is what getStatus maps to the open state, so a later updateView keeps
                        // showing the play label.
                        PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_OPEN;
                        product.setStatus(4);
                        updateBottomBar(PRODUCT_STATUS_OPEN);
                    }
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_PAUSE":
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_FAILURE":
                    if (TextUtils.equals(productId, extraProductId) && product != null) {
                        if (product.isInSubscription(getActivity())) {
                            PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOAD;
                        } else {
                            PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOAD;
                        }
                        product.setStatus(3);
                        updateBottomBar(PRODUCT_STATUS_CURRENT_STATUS);
                    }
                    break;
                case "com.milador.musicplayalong.action.PRODUCT_DOWNLOAD_START":
                default:
                    break;
            }
        }
    };


    /**
     * Registers each receiver only if it is not yet registered, so repeated attaches do not
     * register twice. Registration uses the activity as context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!productAddedReceiver.isRegistered()) {
            productAddedReceiver.registerTo(activity);
        }
        if (!useGoldCoinPaymentReceiver.isRegistered()) {
            useGoldCoinPaymentReceiver.registerTo(activity);
        }
        if (!productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.registerTo(activity);
        }
    }

    /**
     * Runs before onViewCreated, which passes the parsed productId to loadProduct. Without intent
     * data, or with an unmatched scheme, both ids stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // http URIs take the id from the last path segment. For gartetor URIs, the third segment is
        // the product id and the fourth is the dealer id. With path segments [p, d, 123, 77],
        // productId is "123" and dealerId is "77". Any other scheme leaves productId null.
        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            if (TextUtils.equals(data.getScheme(), "http")) {
                productId = data.getLastPathSegment();
            } else if (TextUtils.equals(data.getScheme(),"gartetor")){
                List<String> pathSegments = data.getPathSegments();
                if (pathSegments != null) {
                    if (pathSegments.size() >= 3) {
                        productId = pathSegments.get(2);
                    }
                    if (pathSegments.size() >= 4) {
                        dealerId = pathSegments.get(3);
                    }
                }
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_detail_layout_v3, container, false);
    }

    /**
     * Starts the product fetch first and binds views after. The root is hidden here, and
     * updateView uses that INVISIBLE state as its one-time first-render flag.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadProduct(productId, true);
        // Because sPlayer is static, a trial started by an earlier instance may still be playing;
        // it is stopped and released before this screen is set up.
        if (sPlayer != null) {
            try {
                sPlayer.stop();
                sPlayer.release();
                sPlayer = null;
                productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        productDetailRoot = (RelativeLayout) view.findViewById(R.id.product_detail_root);
        productDetailRoot.setVisibility(View.INVISIBLE);
        productPreviewList = (RecyclerView) view.findViewById(R.id.product_preview_list);
        productPreviewList.setHasFixedSize(true);
        // Score preview pages scroll horizontally, with SpacesItemDecoration(8) spacing between
        // items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        productPreviewList.setLayoutManager(layoutManager);
        productPreviewList.addItemDecoration(new SpacesItemDecoration(8));
        productBack = (AppCompatImageView) view.findViewById(R.id.product_back);
        productBack.setOnClickListener(this);
        productShare = (AppCompatImageView) view.findViewById(R.id.product_share);
        productShare.setOnClickListener(this);
        productName = (TextView) view.findViewById(R.id.product_name);
        productAuthor = (TextView) view.findViewById(R.id.product_author);
        productNameSizeDot = (TextView) view.findViewById(R.id.product_name_size_dot);
        productSize = (TextView) view.findViewById(R.id.product_size);
        productTagList = (LinearLayout) view.findViewById(R.id.product_tag_container);
        productTrailText = (TextView) view.findViewById(R.id.product_trail_text);
        // The trail text, package list and expand-album views are null-checked because the
        // inflated layout may not contain them.
        if (productTrailText != null) {
            productTrailText.setOnClickListener(this);
        }
        productSingleIconContainer = (ViewGroup) view.findViewById(R.id.product_single_icon_container);
        productSoloImg = (ImageView) view.findViewById(R.id.product_solo_img);
        accImage = (ImageView) view.findViewById(R.id.acc_image);
        speedText = (TextView) view.findViewById(R.id.speed_text);
        productDescription = (TextView) view.findViewById(R.id.product_description);
        productExpandDescription = (TextView) view.findViewById(R.id.product_expand_description);
        productExpandDescription.setOnClickListener(this);
        showMore = (ViewStub) view.findViewById(R.id.show_more_view_stub);
        packageProductTotal = (TextView) view.findViewById(R.id.package_product_total);
        packageProductContainer = (ViewGroup) view.findViewById(R.id.product_package_container);
        packageProductPreviewList = (RecyclerView) view.findViewById(R.id.product_package_single_list_view);
        if (packageProductPreviewList != null) {
            // Nested scrolling is turned off so the package list of singles does not scroll on its
            // own inside the page.
            packageProductPreviewList.setNestedScrollingEnabled(false);
            packageProductPreviewList.setHasFixedSize(true);
            FullyLinearLayoutManager manager = new FullyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            packageProductPreviewList.setLayoutManager(manager);
        }
        productExpandAlbum = (TextView) view.findViewById(R.id.product_expand_album);
        if (productExpandAlbum != null) {
            productExpandAlbum.setOnClickListener(this);
        }
        productRecommendList = (LinearLayout) view.findViewById(R.id.recommend_list);
        addToPlayList = (TextView) view.findViewById(R.id.add_to_play_list);
        addToPlayList.setOnClickListener(this);
        productPriceLabel = (TextView) view.findViewById(R.id.product_price_label);
        productCreditLabel = (TextView) view.findViewById(R.id.product_credit_label);
        productStatusContainer = (FrameLayout) view.findViewById(R.id.product_status_container);
        productStatusContainer.setOnClickListener(this);
        productStatusProgress = (ProgressBar) view.findViewById(R.id.product_status_progress);
        productStatusText = (TextView) view.findViewById(R.id.product_status_text);
    }

    /**
     * When the product is already loaded, updateView skips its one-time part because the root is
     * visible, and only refreshes recommendations and the bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (product != null) {
            updateView(product);
        }
        isFragmentVisible = true;
    }

    /**
     * Stops the shared trial player and resets its icon. It marks the fragment hidden so
     * updateBottomBar stops painting, and closes any preview player owned by the package list
     * adapter.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (sPlayer != null) {
            try {
                productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
                sPlayer.stop();
                sPlayer.release();
                sPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isFragmentVisible = false;
        if (simpleSongListAdapter != null) {
            simpleSongListAdapter.ClosePlayerIfExist();
        }
    }

    /**
     * Unregisters every receiver that is still registered before the fragment leaves the activity;
     * the isRegistered checks allow one to be already off after pauseDownload.
     */
    @Override
    public void onDetach() {
        if (productAddedReceiver.isRegistered()) {
            productAddedReceiver.unregisterFrom();
        }
        if (useGoldCoinPaymentReceiver.isRegistered()) {
            useGoldCoinPaymentReceiver.unregisterFrom();
        }
        if (productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.unregisterFrom();
        }
        super.onDetach();
    }

    /**
     * Works in two phases. The block guarded by the INVISIBLE root runs once to fill titles,
     * icons, description, price and the single or package layout. The recommendation list and
     * bottom bar are refreshed on every call.
     */
    private void updateView(ProductV3 product) {
        if (productDetailRoot.getVisibility() == View.INVISIBLE) {
            productDetailRoot.setVisibility(View.VISIBLE);
            productPreviewList.setAdapter(new PreviewSheetAdapter(product.getMusicScores()));
            productName.setText(product.getTitle());
            productAuthor.setText(product.getComposerName());
            if (TextUtils.isEmpty(product.getComposerName())) {
                productNameSizeDot.setVisibility(View.GONE);
            }
            // The file size is truncated to an integer before "MB" is added, so 12.7 shows as
            // "12MB".
            productSize.setText((int)product.getFileSize() + "MB");
            createTagList(product.getTagList());
            speedText.setText(product.getItemBpm());
            ImageLoaderManager.getInstance(getContext()).displayImage(product.getAccIcon(), new ImageViewAware(accImage));
            ImageLoaderManager.getInstance(getContext()).displayImage(product.getSoloIcon(), new ImageViewAware(productSoloImg));
            String description = product.getDescription();
            String mainDescription = description;
            // The description is cut before the first "<a href=". For example "Intro<a href=...>"
            // shows as "Intro"; text without that marker is shown whole.
            if (description.contains("<a href=")) {
                mainDescription = description.substring(0, description.indexOf("<a href="));
            }
            productDescription.setText(mainDescription);
            // The credit label is shown only for a positive credit. Otherwise it is made
            // INVISIBLE, so it keeps its space in the layout.
            if (product.getCredit() > 0) {
                productCreditLabel.setText(String.format(getResources().getString(R.string.prod_detail_credit_string_formatter), product.getCredit()));
            } else {
                productCreditLabel.setVisibility(View.INVISIBLE);
            }
            productPriceLabel.setText(product.getPriceLabel());
            // Single products show the solo/accompaniment icons and the trial button and hide the
            // package block; packages do the opposite and list their singles.
            if (product.isSingle()) {
                packageProductContainer.setVisibility(View.GONE);
                productSingleIconContainer.setVisibility(View.VISIBLE);
                productTrailText.setVisibility(View.VISIBLE);
                speedText.setText(product.getItemBpm());
                ImageLoaderManager.getInstance(getContext()).displayImage(product.getAccIcon(), new ImageViewAware(accImage));
                ImageLoaderManager.getInstance(getContext()).displayImage(product.getSoloIcon(), new ImageViewAware(productSoloImg));
            } else {
                packageProductContainer.setVisibility(View.VISIBLE);
                productSingleIconContainer.setVisibility(View.GONE);
                packageProductPreviewList.setVisibility(View.VISIBLE);
                productTrailText.setVisibility(View.GONE);
                packageProductTotal.setText(String.format(getResources().getString(R.string.prod_detail_package_total), (product.getSinglesSize())));
                // On tablets every single is listed and the expand button is hidden. On phones at
                // most five are listed: with 8 singles, 5 show and the expand button stays; with
                // 3, all show and the button becomes INVISIBLE.
                if (AppUtils.isTablet(getActivity())) {
                    simpleSongListAdapter = new SimpleSongListAdapter(product.getSingles(), getActivity());
                    productExpandAlbum.setVisibility(View.GONE);
                } else {
                    if (product.getSinglesSize() > 5) {
                        simpleSongListAdapter = new SimpleSongListAdapter(product.getSingles().subList(0, 5), getActivity());
                    } else {
                        simpleSongListAdapter = new SimpleSongListAdapter(product.getSingles().subList(0, product.getSinglesSize()), getActivity());
                        productExpandAlbum.setVisibility(View.INVISIBLE);
                    }
                }
                // Tapping a listed single opens its own detail screen and closes the adapter's
                // preview player. It also unregisters the gold-coin receiver, so USE_GOLD_COIN
                // broadcasts stop being handled here until the next onAttach.
                simpleSongListAdapter.setOnItemClickListener(new SimpleSongListAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(ProductV3 product) {
                        Intent intent = ProductCardUtils.gotoProductDetail(getActivity().getApplicationContext(), product);
                        simpleSongListAdapter.ClosePlayerIfExist();
                        getActivity().startActivity(intent);
                        if (useGoldCoinPaymentReceiver.isRegistered()) {
                            useGoldCoinPaymentReceiver.unregisterFrom();
                        }
                    }
                });
                packageProductPreviewList.setAdapter(simpleSongListAdapter);
            }
        }
        // Recommendations fill the children already present in recommend_list, by position.
        // getChildAt returns null past the last child, so entries beyond the number of children
        // are skipped.
        List<Recommend> recommendList = product.getRecommendList();
        if (recommendList != null && recommendList.size() > 0) {
            for (final Recommend recommendProduct : recommendList) {
                int index = recommendList.indexOf(recommendProduct);
                RelativeLayout recommendChild = (RelativeLayout) productRecommendList.getChildAt(index);
                if (recommendChild != null) {
                    ImageLoaderManager.getInstance(getContext()).displayImage(recommendProduct.getCoverImageURL(), new ImageViewAware((ImageView) recommendChild.findViewById(R.id.product_recommend_cover_image)));
                    ((TextView)recommendChild.findViewById(R.id.product_recommend_title_text)).setText(recommendProduct.getTitle());
                    // Opens the recommended product's detail screen and resets the trial icon to
                    // the listen state.
                    recommendChild.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            Intent intent = ProductCardUtils.gotoProductDetail(getContext(), recommendProduct.getProductID(), true);
                            getContext().startActivity(intent);
                            productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
                        }
                    });
                }
            }
        }
        // The bar is repainted on every call, using the state just computed by getStatus, which
        // also stores it in PRODUCT_STATUS_CURRENT_STATUS.
        updateBottomBar(getStatus(product));
    }

    /**
     * Rebuilds the tag chips from scratch; the old chips are always removed, but new ones are
     * built only while attached, because getActivity is needed for the views and dp conversion.
     */
    private void createTagList(List<CategoryTag> categoryTags) {
        productTagList.removeAllViews();
        if (isAdded()) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // One LayoutParams object with a 5dp right margin is shared by all chips; the margin
            // is the gap between neighbouring tags.
            int margin = GartetorUtils.dp2px(5, getActivity());
            lp.setMargins(0, 0, margin, 0);

            for (int i = 0; i < categoryTags.size(); i++) {
                TextView textView = new TextView(getActivity());
                CategoryTag tag = categoryTags.get(i);
                textView.setText(tag.getName());
                textView.setPadding(GartetorUtils.dp2px(5, getActivity()),
                        GartetorUtils.dp2px(1, getActivity()),
                        GartetorUtils.dp2px(5, getActivity()),
                        GartetorUtils.dp2px(1, getActivity()));

                // Each chip gets a rounded rectangle with 5dp corners and a 1dp border.
                // Color.parseColor needs strings such as "#FF8800" and throws
                // IllegalArgumentException on text it cannot parse.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.parseColor(tag.getBgColor()));
                gradientDrawable.setCornerRadius(GartetorUtils.dp2px(5, getActivity()));
                gradientDrawable.setStroke(GartetorUtils.dp2px(1, getActivity())
                ,Color.parseColor(tag.getBorderColor()));
                textView.setBackground(gradientDrawable);
                textView.setTextColor(Color.parseColor(tag.getHexColor()));
                textView.setLayoutParams(lp);
                productTagList.addView(textView);
            }

        }
    }

    /**
     * Picks the bar state by the first rule that matches, in this order: regional limit, single
     * purchase not offered, downloading, paused, then ownership and subscription. sellStatus is
     * tested with String.contains, so "14" matches "4". Example: not owned, sellStatus "1,2", no
     * subscription, status 0 gives NOT_SUPPORT_SINGLE_PURCHASE. The same product with a
     * subscription falls through to VIP_DOWNLOAD.
     */
    private int getStatus(ProductV3 aProduct) {
        if (!aProduct.isOwn() && aProduct.getSellStatus().contains("4")) {
            this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_REGIONAL_LIMITATION;
        } else if (!aProduct.isOwn() && aProduct.getSellStatus().contains("2") && !aProduct.isInSubscription(getActivity()) && aProduct.getStatus() != 4) {
            this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_NOT_SUPPORT_SINGLE_PURCHASE;
        } else if (aProduct.getStatus() == 2) {
            if (!aProduct.isOwn() && aProduct.isInSubscription(getActivity())) {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOADING;
            } else {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOADING;
            }
        } else if (aProduct.getStatus() == 3) {
            if (!aProduct.isOwn() && aProduct.isInSubscription(getActivity())) {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE;
            } else {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOAD_PAUSE;
            }
        } else if (!aProduct.isOwn()) {
            if (aProduct.isInSubscription(getActivity())) {
                if (aProduct.getStatus() == 4) {
                    this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_OPEN;
                }else {
                    this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOAD;
                }
            } else if (aProduct.getPrice() > 0) {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_PURCHASE;
            } else {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_FREE;
            }
        } else {
            if (aProduct.getStatus() == 4) {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_OPEN;
            } else {
                this.PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOAD;
            }
        }

        return this.PRODUCT_STATUS_CURRENT_STATUS;
    }

    /**
     * Does nothing while the fragment is hidden. Every case reads product, so it must not be
     * called before the product loads. Most states set a background, a label and the ProgressBar
     * value. Unknown values, including the initial -1, only log.
     */
    private void updateBottomBar(int status) {
        if (isFragmentVisible) {
            switch (status) {
                case PRODUCT_STATUS_PURCHASE:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusText.setText(getString(R.string.prod_status_text_purchase));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_VIP_DOWNLOAD:
                    productStatusContainer.setBackground(getResources().getDrawable(R.drawable.bg_vip_download));
                    productStatusText.setText(getString(R.string.prod_status_text_vip_download));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_FREE:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusText.setText(getString(R.string.prod_detail_button_free_download));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_OPEN:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.blue1));
                    productStatusText.setText(getString(R.string.prod_detail_button_play));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_DOWNLOAD:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusText.setText(getString(R.string.prod_detail_button_download));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                // The downloading state keeps the current background and records the percent, so
                // progress callbacks repaint only when the percent grows.
                case PRODUCT_STATUS_DOWNLOADING:
                    productStatusText.setText(getString(R.string.prod_status_text_downloading));
                    productStatusProgress.setProgress(product.getProgress());
                    previousProgress = product.getProgressPercent();
                    break;
                case PRODUCT_STATUS_REGIONAL_LIMITATION:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusText.setText(getString(R.string.prod_status_text_regional_limitation));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_NOT_SUPPORT_SINGLE_PURCHASE:
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusText.setText(getString(R.string.prod_status_text_not_support_single_purchase));
                    productStatusProgress.setProgress(product.getProgress());
                    break;
                case PRODUCT_STATUS_VIP_DOWNLOADING:
                    productStatusContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_vip_download));
                    productStatusText.setText(getActivity().getString(R.string.prod_status_text_downloading));
                    productStatusProgress.setProgress(product.getProgress());
                    previousProgress = product.getProgressPercent();
                    break;
                case PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE:
                    productStatusProgress.setProgress(product.getProgress());
                    productStatusContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.bg_vip_download));
                    productStatusText.setText(getActivity().getString(R.string.prod_status_text_pause));
                    break;
                case PRODUCT_STATUS_DOWNLOAD_PAUSE:
                    productStatusProgress.setProgress(product.getProgress());
                    productStatusContainer.setBackgroundColor(getResources().getColor(R.color.p1));
                    productStatusProgress.setProgress(product.getProgress());
                    productStatusText.setText(getActivity().getString(R.string.prod_status_text_pause));
                    break;
                default:
                    Logger.t("product_detail").e("Get product status error");
                    break;
            }
        }
    }

    /**
     * Routes the bound views by id. Add-to-play-list and share also stop the trial audio, since
     * both move away from listening.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.add_to_play_list:
                ProductCardUtils.addToPlayList(getContext(), product);
                if (sPlayer != null) {
                    try {
                        sPlayer.stop();
                        sPlayer.release();
                        sPlayer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
                }
                break;
            case R.id.product_back:
                getActivity().finish();
                break;
            case R.id.product_expand_album:
                // Adds the full list of singles to the adapter and hides the expand button, so
                // this path is taken once per render.
                simpleSongListAdapter.addData(product.getSingles());
                productExpandAlbum.setVisibility(View.GONE);
                break;
            case R.id.product_expand_description:
                // Hides the expand button, then inflates the details; showMore inflates a
                // ViewStub, which can be inflated only once.
                productExpandDescription.setVisibility(View.GONE);
                showMore();
                break;
            case R.id.product_share:
                // Share type is 2 for packages and 1 otherwise, following the inline notes below.
                ShareEntity shareEntity = new ShareEntity(
                        UserUtils.getUser(getContext()).getNickName(),//nickname
                        product.isPackage() ? 2 : 1,//type 1:single,2:package
                        product.getProductId(),//commodityId
                        product.getTitle(),//commodityTitle
                        product.getDescription(),//commodityDesc
                        product.getCover()//imgUrl
                );
                // The share action is built on the first tap and reused, so later taps open it
                // with the entity captured the first time.
                if (mShareAction == null) {
                    mShareAction = UShareUtiles.showShareDialog(getContext(),shareEntity, new UShareUtiles.CustomShareListener(getActivity()));
                }
                mShareAction.open(UShareUtiles.getShareBoardConfig(getContext()));
                if (sPlayer != null) {
                    try {
                        sPlayer.stop();
                        sPlayer.release();
                        sPlayer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
                }
                break;
            case R.id.product_status_container:
                onProductStatusContainerClicked();
                break;
            case R.id.product_trail_text:
                // Toggles the trial: the first tap starts it and the next one stops it; see
                // playMP3.
                playMP3(product.getTrialMP3Url());
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the stored state rather than recomputing it. Download and pause states flip into
     * each other through startDownLoad and pauseDownload, in VIP and plain pairs. Open starts the
     * product and closes the screen. Free either opens or asks the product controller. Purchase
     * goes to the controller.
     */
    private void onProductStatusContainerClicked() {
        switch (PRODUCT_STATUS_CURRENT_STATUS) {
            case PRODUCT_STATUS_OPEN:
                openProduct(product);
                getActivity().finish();
                break;
            case PRODUCT_STATUS_FREE:
                // A free product whose status is already 4 is switched to the open state and
                // redeemed directly, without going through the controller.
                if (this.product.getStatus() == 4) {
                    PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_OPEN;
                    updateBottomBar(PRODUCT_STATUS_OPEN);
                    redeemProduct(this.product);
                } else {
                    getProductController().onFreeProductClicked(this.product);
                }
                break;
            case PRODUCT_STATUS_PURCHASE:
                if (getProductController() != null) {
                    // The dealer id from a gartetor URI is attached only on this purchase path.
                    // The application's gold-coin flag is set before the controller's purchase
                    // flow starts.
                    if (dealerId != null) {
                        product.setDealerId(dealerId);
                    }
                    GartetorApplication gartetorApplication = (GartetorApplication) this.getActivity().getApplication();
                    gartetorApplication.setShowGoldCoin(true);
                    getProductController().onProductPurchaseClicked(product);
                }
                break;
            case PRODUCT_STATUS_VIP_DOWNLOAD:
            case PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE:
                PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOADING;
                startDownLoad(PRODUCT_STATUS_VIP_DOWNLOADING);
                break;
            case PRODUCT_STATUS_VIP_DOWNLOADING:
                PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE;
                pauseDownload(PRODUCT_STATUS_VIP_DOWNLOAD_PAUSE);
                break;
            case PRODUCT_STATUS_DOWNLOAD:
            case PRODUCT_STATUS_DOWNLOAD_PAUSE:
                PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOADING;
                startDownLoad(PRODUCT_STATUS_DOWNLOADING);
                break;
            case PRODUCT_STATUS_DOWNLOADING:
                PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_DOWNLOAD_PAUSE;
                pauseDownload(PRODUCT_STATUS_DOWNLOAD_PAUSE);
                break;
            case PRODUCT_STATUS_NOT_SUPPORT_SINGLE_PURCHASE:
                Intent intentSearch = new Intent(Intent.ACTION_VIEW);
                // Opens a search through an ACTION_VIEW intent whose URI is built from the
                // scheme_search string resource, filled with the product title and the literal
                // "3".
                intentSearch.setData(Uri.parse(getString(R.string.scheme_search, product.getTitle(), "3")));
                startActivity(intentSearch);
                break;
            default:
                break;
        }
    }

    /**
     * The status receiver is unregistered first, so progress broadcasts still in flight cannot
     * repaint the bar as downloading over the pause label. The service is then told to pause this
     * product id.
     */
    private void pauseDownload(int currentStatus) {
        if (productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.unregisterFrom();
        }
        Intent startIntent = new Intent(getActivity(), DownloadService.class);
        startIntent.setAction("gartetor_download_action_pause");
        startIntent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        GartetorApplication.getApp().startService(startIntent);
        updateBottomBar(currentStatus);
    }

    /**
     * Registers the status receiver again (pauseDownload may have removed it) before starting the
     * service, so the first progress broadcast is caught. The service gets the product id and
     * type; the bar is painted right away with the given state.
     */
    private void startDownLoad(int currentStatus) {
        if (!productDownloadStatusUpdateReceiver.isRegistered()) {
            productDownloadStatusUpdateReceiver.registerTo(getActivity());
        }
        Intent startIntent = new Intent(getActivity(), DownloadService.class);
        startIntent.setAction("gartetor_download_action_start");
        startIntent.putExtra("gartetor_extra_download_product_id", product.getProductId());
        startIntent.putExtra("gartetor_extra_download_product_type", product.getProductType());
        GartetorApplication.getApp().startService(startIntent);
        updateBottomBar(currentStatus);
    }

    /**
     * Inflates the extra detail block from the ViewStub and lifts the description's line limit to
     * 100. Each field shows ": " plus its value, or empty text when the value is null; category is
     * shown without the prefix.
     */
    private void showMore() {
        if (showMore != null) {
            View productDetailInfo = showMore.inflate();
            productDescription.setMaxLines(100);
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_classic)).setText(product.getGenre() != null?":  " + product.getGenre() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_category)).setText(product.getCategory() != null?product.getCategory() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_musical_form)).setText(product.getMusicStyle() != null?":  " + product.getMusicStyle() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_style)).setText(product.getMusicKind() != null?":  " + product.getMusicKind() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_compiling)).setText(product.getPlayType() != null?":  " + product.getPlayType() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_main_instrument)).setText(product.getHaveSolo() != null?":  " + product.getHaveSolo() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_metronome)).setText(product.getHaveClick() != null?":  " + product.getHaveClick() : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_release_time)).setText(product.getPubDate() != null?":  " + product.getPubDate().substring(0, product.getPubDate().lastIndexOf(":")) : "");
            ((TextView)productDetailInfo.findViewById(R.id.product_detail_press)).setText(product.getPublishers() != null?":  " + product.getPublishers() : "");
        }
    }

    /**
     * Fetches the product through AppModelManager and subscribes with ProductFragment's subscribe.
     * Each response replaces the product field and runs updateView; the isExist flag is passed on
     * to ResponseSubscriber.
     */
    private void loadProduct(String productId, boolean isExist) {
        subscribe(AppModelManager.shared().asyncFetchProduct(productId),
                new RxUtils.ResponseSubscriber<ProductV3>(getContext(), isExist) {
                    @Override
                    public void onResponseNext(ProductV3 product) {
                        ProductDetailFragmentV3.this.product = product;
                        updateView(product);
                    }
        });
    }

    /**
     * Stores the byte position and total on the product and repaints only when the computed
     * percent rises above previousProgress. The repaint recomputes the state with getStatus, which
     * also updates PRODUCT_STATUS_CURRENT_STATUS.
     */
    @Override
    protected void onProductDownloadingProgressChanged(String productId, long progress, long total) {
        if (product != null && TextUtils.equals(productId, this.product.getProductId())) {
            product.setDownloadingPosition(progress);
            product.setDownloadingSize(total);
            if (product.getProgressPercent() > (previousProgress)) {
                updateBottomBar(getStatus(product));
                previousProgress = product.getProgressPercent();
            }
        }
    }

    /**
     * Same result as the finish broadcast: the bar switches to the open state and the product
     * status becomes 4, so later getStatus calls agree.
     */
    @Override
    protected void onProductDownloadFinishing(String productId) {
        if (product != null && TextUtils.equals(productId, this.product.getProductId())) {
            PRODUCT_STATUS_CURRENT_STATUS = PRODUCT_STATUS_OPEN;
            product.setStatus(4);
            updateBottomBar(PRODUCT_STATUS_OPEN);
        }
    }

    /**
     * Repaints whatever state is stored, without changing it, after the base class has handled the
     * failure.
     */
    @Override
    protected void onProductDownloadFailure(String productId) {
        super.onProductDownloadFailure(productId);
        if (product != null && TextUtils.equals(productId, this.product.getProductId())) {
            updateBottomBar(PRODUCT_STATUS_CURRENT_STATUS);
        }
    }

    /**
     * Reloads only when the changed list contains the product on screen; it stops at the first
     * match, so at most one fetch is made, with isExist false.
     */
    @Override
    protected void onProductChanged(List<ProductV3> products) {
        if (products != null) {
            for(ProductV3 product : products) {
                if (product != null && (this.product != null && TextUtils.equals(product.getProductId(), this.product.getProductId()))) {
                    loadProduct(product.getProductId(), false);
                    break;
                }
            }
        }
    }


    /**
     * Works as a toggle on sPlayer. A non-null player is stopped, released and nulled, and the
     * icon goes back to listen. Otherwise a new player is obtained with simpleMediaPlayerListener,
     * whose onPrepared starts playback, and the icon changes to stop.
     */
    public void playMP3(String audioUrl) {
        if (sPlayer != null) {
            try {
                sPlayer.stop();
                sPlayer.release();
                sPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_listen), null, null, null);
        } else {
            sPlayer = ProductCardUtils.obtainTrialMusicPlayer(audioUrl, simpleMediaPlayerListener);
            productTrailText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_stop), null, null, null);
        }
    }

    /**
     * Closes an open share board on rotation or other configuration changes. mShareAction is kept,
     * so the next share tap opens it again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mShareAction != null) {
            mShareAction.close();
        }
    }
}
