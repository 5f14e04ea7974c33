/*
 * Shows a sheet-music player for one or more products. It builds a PlayerModel either from a
 * playlist fetched through AppModelManager or from product ids resolved through ProductHelper,
 * then asks PlayController to create a controller. Once controllerListener receives onReady, the
 * controller is wired into the sheet pager and the playlist adapter, and later playback callbacks
 * refresh the pages and toolbar through updateViews. onStart loads the list and onStop stores the
 * current product index and releases controller and model, so returning to the screen rebuilds
 * both at the saved index. A horizontal playlist strip shows status and download progress, and
 * panel dialogs are tracked one at a time in openDialog.
 */
package com.milador.musicplayalong.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.milador.musicplayalong.AnalyticManager;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.analytic.GartetorTracker;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.GartetorAPIResultHandlerV3;
import com.milador.musicplayalong.common.appmodel.ProductHelper;
import com.milador.musicplayalong.common.appmodel.entity3.MissionLog;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.appwidget.ProductController;
import com.milador.musicplayalong.common.util.GartetorCoachMarkUtils;
import com.milador.musicplayalong.common.util.MissionUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.widget.ProductView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.List;

/**
 * Button clicks from the toolbar, page arrows, playlist tab and tune indicator all arrive at
 * onClick through this class being their listener.
 */
public class PlayerActivity extends ProductActivity implements View.OnClickListener {
    private static final String TAG = "PlayerActivity";
    /**
     * Intent extra keys read in onCreate and onNewIntent. When both a playlist id and an id list
     * are present, loadProductList uses the playlist id.
     */
    public static final String KEY_PRODUCT_LIST = "prod_list";
    public static final String KEY_PRODUCT_LIST_INDEX = "prod_list_index";
    public static final String KEY_PLAY_TRIAL_PRODUCT = "trial_playing";
    public static final String KEY_PLAYLIST_ID = "playlist_id";

    /**
     * Layout modes picked by getLayoutMode and applied by updateViews. Note editing wins over
     * playing, and normal is the fallback.
     */
    private static final int LAYOUT_MODE_NORMAL = 0;
    private static final int LAYOUT_MODE_PLAYING = 1;
    private static final int LAYOUT_MODE_EDIT_NOTE = 2;

    /**
     * Replaced on every new intent. defaultProductListIndex is also overwritten in onStop with the
     * controller's index, so the next onStart resumes on the same product.
     */
    private List<String> productIdList;
    private String playlistId;
    private int defaultProductListIndex;

    /**
     * Both are rebuilt on each load. controller stays null until PlayController reports onReady,
     * so code touching it must check for null or run only after that point.
     */
    private PlayerModel model;
    private PlayController controller;

    private Handler handler;
    private TextView bpmText;
    private ImageView replayButton;
    private ImageView playButton;
    private ImageView metronomeButton;
    private ImageView repeatButton;
    private View bottomControlArea;
    private View topControlArea;
    private View leftPageButton;
    private View rightPageButton;
    private MusicSheetViewPager sheetViewPager;
    private SheetViewPagerAdapter sheetPagerAdapter;
    private View playlistTab;
    private RecyclerView playlistView;
    private ListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView modeText;
    private TextView tuneIndicator;
    private BpmDialog bpmDialog;
    private Dialog openDialog;

    /**
     * isTrial is read only in onCreate, so onNewIntent keeps the earlier value. isPlayListOpen
     * records whether the playlist strip is expanded and gates the list refresh work in
     * onProductChanged and onProductDownloadingProgressChanged.
     */
    private boolean isTrial;
    private boolean isPlayListOpen;
    /**
     * wakeLock is true when the auto-sleep preference is off. isStopped tells onNewIntent whether
     * onStart will reload the list anyway.
     */
    private boolean wakeLock;
    private boolean isStopped;

    /**
     * Duration log for the product being shown. It is saved and replaced on each product change,
     * and saved and cleared in onStop.
     */
    private MissionLog durationMissionLog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.player);

        // A missing list or playlist id yields null, and a missing index falls back to 0, the
        // first product.
        productIdList = getIntent().getStringArrayListExtra(KEY_PRODUCT_LIST);
        playlistId = getIntent().getStringExtra(KEY_PLAYLIST_ID);
        isTrial = getIntent().getBooleanExtra(KEY_PLAY_TRIAL_PRODUCT, false);
        defaultProductListIndex = getIntent().getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);
        handler = new Handler();

        findViewById(R.id.top_control_back).setOnClickListener(this);
        replayButton = (ImageView) findViewById(R.id.player_replay_button);
        replayButton.setOnClickListener(this);
        playButton = (ImageView)findViewById(R.id.player_play_button);
        playButton.setOnClickListener(this);
        repeatButton = (ImageView)findViewById(R.id.player_repeat_button);
        repeatButton.setOnClickListener(this);
        metronomeButton = (ImageView) findViewById(R.id.player_metronome_button);
        metronomeButton.setOnClickListener(this);
        findViewById(R.id.player_reset_button).setOnClickListener(this);
        findViewById(R.id.player_bpm_button).setOnClickListener(this);
        bpmText = (TextView) findViewById(R.id.player_bpm_text);
        findViewById(R.id.player_mixer_button).setOnClickListener(this);
        findViewById(R.id.player_video_button).setOnClickListener(this);
        findViewById(R.id.player_sheet_index_button).setOnClickListener(this);
        findViewById(R.id.player_mode_button).setOnClickListener(this);
        modeText = (TextView) findViewById(R.id.player_mode_text);
        findViewById(R.id.player_note_button).setOnClickListener(this);
        findViewById(R.id.player_more_button).setOnClickListener(this);
        tuneIndicator = (TextView) findViewById(R.id.tune_indicator);
        tuneIndicator.setOnClickListener(this);
        sheetViewPager = (MusicSheetViewPager) findViewById(R.id.sheet_flipper);
        sheetPagerAdapter = new SheetViewPagerAdapter(this, sheetViewPager);
        topControlArea = findViewById(R.id.top_control_area);
        bottomControlArea = findViewById(R.id.bottom_control_area);
        leftPageButton = findViewById(R.id.left_page);
        leftPageButton.setOnClickListener(this);
        rightPageButton = findViewById(R.id.right_page);
        rightPageButton.setOnClickListener(this);
        playlistView = (RecyclerView) findViewById(R.id.play_list);
        // The strip is built with stable ids and a fixed size, scrolling horizontally through
        // ListAdapter.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        adapter.setHasStableIds(true);
        playlistView.setAdapter(adapter);
        // Image loading pauses while the strip is dragged or settling and resumes when it comes to
        // rest, keeping cover decoding off the scroll.
        playlistView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    ImageLoader.getInstance().resume();
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                case RecyclerView.SCROLL_STATE_SETTLING:
                    ImageLoader.getInstance().pause();
                    break;
                default:;
                }
            }
        });
        playlistTab = findViewById(R.id.playlist_tab);
        playlistTab.setOnClickListener(this);

        SharedPrefManager prefMgr = SharedPrefManager.shared();
        // Read once per creation, so changing the preference affects only screens created
        // afterwards.
        wakeLock = !prefMgr.isPlayerAutoSleep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is added here and cleared in onPause, so the screen is held on
        // only while the player is in the foreground.
        if (wakeLock) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the screen leaves the foreground. The null check covers a pause
        // that comes before the controller is ready.
        if (controller != null && controller.isPlaying()) {
            controller.pause();
        }
        if (wakeLock) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GartetorCoachMarkUtils.showCoachMark(this, "coach_page_player", null);
        isStopped = false;
        // The criteria argument is not used by this override. Reloading on every start matters
        // because onStop released the previous model and controller.
        loadProductList(null);
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        productIdList = intent.getStringArrayListExtra(KEY_PRODUCT_LIST);
        playlistId = intent.getStringExtra(KEY_PLAYLIST_ID);
        // Only these three fields are taken from the new intent.
        defaultProductListIndex = intent.getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);
        // The id list, playlist id and index are all replaced. A stopped screen reloads them in
        // onStart; otherwise the current controller and model are released and rebuilt here.
        if (!isStopped) {
            if (controller != null) {
                controller.stopAndRelease();
            }
            if (model != null) {
                model.stopAndRelease();
            }
            loadProductList(null);
        }

        // The strip is collapsed for the new list. updateViews runs only when a controller exists
        // because it dereferences it unconditionally.
        isPlayListOpen = false;
        if (controller != null) {
            updateViews();
        }
    }

    @Override
    protected void loadProductList(ProductController.ProductListCriteria criteria) {
        // The playlist path is asynchronous and reports through postResult. The id path resolves
        // each product synchronously. With neither set nothing is loaded and controller stays
        // null.
        if (playlistId != null) {
            AppModelManager modelManager = AppModelManager.shared();
            modelManager.getPlayerProductsFromPlaylist(playlistId, new GartetorAPIResultHandlerV3<List<ProductV3>>() {
                @Override
                protected void postResult(String action, List<ProductV3> result) {
                    onLoadedProductList(result);
                }
            });
        } else if (productIdList != null) {
            // Products are added in the order of the id list, which fixes the index that
            // defaultProductListIndex refers to.
            List<ProductV3> productList = new ArrayList<>();
            for (String pId : productIdList) {
                ProductV3 product = ProductHelper.obtain(this).getPlayerProduct(pId);
                productList.add(product);
            }
            onLoadedProductList(productList);
        }
    }

    @Override
    protected void onLoadedProductList(List<ProductV3> list) {
        // A fresh model is built on each load. The previous one has already been released by
        // onStop or onNewIntent before this runs.
        model = new PlayerModel(this, isTrial);
        model.setProductList(list);
        model.loadData(new OnDataReadyListener<PlayerModel>() {
            @Override
            public void onReady(final PlayerModel data) {
                // Posting to the handler, created in onCreate on the main thread, keeps the
                // adapter refresh and controller creation on the UI thread whatever thread
                // delivers onReady.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // The controller starts at defaultProductListIndex and reports back
                        // through controllerListener, which is where this activity's controller
                        // field is finally set.
                        PlayController.createPlayController(PlayerActivity.this, data, defaultProductListIndex, controllerListener);
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set before anything is released so that an onNewIntent arriving while stopped leaves the
        // reload to onStart.
        isStopped = true;

        if (controller != null) {
            // Remembering the index lets the reload in onStart resume on the same product instead
            // of the one named in the intent.
            defaultProductListIndex = controller.getProductListIndex();
            if (controller.isPlaying()) {
                controller.pause();
            }
            controller.stopAndRelease();
        }
        if (model != null) {
            model.stopAndRelease();
        }
        // Flushing here closes the duration log for the product on screen when the player stops.
        if (durationMissionLog != null) {
            MissionUtils.saveLog(durationMissionLog);
            durationMissionLog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Clears runnables posted by controller callbacks so none of them touch views after
            // the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Redraws the whole screen from current state. Toolbar icons change only once the controller
     * is ready, while the strip and layout mode update every time. Callers must ensure controller
     * is non-null.
     */
    private void updateViews() {
        if (controller.isReady()) {
            bpmText.setText(String.valueOf(controller.getBPM()));
            playButton.setImageResource(controller.isPlaying() ? R.drawable.ic_sheet_tool_stop_states : R.drawable.ic_sheet_tool_play_states);
            metronomeButton.setImageResource(controller.isClickOn() ? R.drawable.ic_sheet_tool_metronome_on_p : R.drawable.ic_sheet_tool_metronome_off);
            // INVISIBLE keeps the button's space in the toolbar when the product has no click
            // track.
            metronomeButton.setVisibility(controller.hasClick() ? View.VISIBLE : View.INVISIBLE);
            replayButton.setSelected(controller.isReplay());
            // The indicator shows the tone value only while a tone is sounding. Tapping it stops
            // the tone in onClick.
            if (controller.isPlayingTone()) {
                tuneIndicator.setVisibility(View.VISIBLE);
                tuneIndicator.setText(String.valueOf(controller.getTune()));
            } else {
                tuneIndicator.setVisibility(View.GONE);
            }
            ModePanelDialog.setModeTextView(modeText, controller);
            switch (controller.getLoopMode()) {
            case PlayController.LOOP_MODE_NONE:
                repeatButton.setImageResource(R.drawable.ic_sheet_tool_not_repeat_song);
                break;
            case PlayController.LOOP_MODE_SINGLE:
                repeatButton.setImageResource(R.drawable.ic_sheet_tool_repeat_song_1_p);
                break;
            case PlayController.LOOP_MODE_ALL:
                repeatButton.setImageResource(R.drawable.ic_sheet_tool_repeat_song_p);
                break;
            }
        }
        // The strip appears only when the list holds more than one product. Here expand and
        // collapse pass false, while the tab click passes true.
        if (isListMode()) {
            if (isPlayListOpen) {
                SlideAnimationUtils.expand(playlistView, false);
                adapter.notifyDataSetChanged();
            } else {
                SlideAnimationUtils.collapse(playlistView, false);
            }
            playlistTab.setVisibility(View.VISIBLE);
        } else {
            SlideAnimationUtils.hide(playlistView);
            playlistTab.setVisibility(View.GONE);
        }

        // Normal mode shows both bars and insets the sheet by their heights. Playing hides
        // everything and removes all margins. Note editing shows the page arrows and keeps only
        // the top inset.
        switch (getLayoutMode()) {
        case LAYOUT_MODE_NORMAL:
            animateViewVisibility(topControlArea, View.VISIBLE);
            animateViewVisibility(bottomControlArea, View.VISIBLE);
            animateViewVisibility(leftPageButton, View.GONE);
            animateViewVisibility(rightPageButton, View.GONE);
            animateViewMargin(sheetViewPager, 0, getResources().getDimensionPixelSize(R.dimen.aja_player_top_bar_height), 0, getResources().getDimensionPixelSize(R.dimen.aja_player_bottom_bar_height));
            break;
        case LAYOUT_MODE_PLAYING:
            animateViewVisibility(topControlArea, View.GONE);
            animateViewVisibility(bottomControlArea, View.GONE);
            animateViewVisibility(leftPageButton, View.GONE);
            animateViewVisibility(rightPageButton, View.GONE);
            animateViewMargin(sheetViewPager, 0, 0, 0, 0);
            break;
        case LAYOUT_MODE_EDIT_NOTE:
            animateViewVisibility(topControlArea, View.GONE);
            animateViewVisibility(bottomControlArea, View.GONE);
            animateViewVisibility(leftPageButton, View.VISIBLE);
            animateViewVisibility(rightPageButton, View.VISIBLE);
            animateViewMargin(sheetViewPager, 0, getResources().getDimensionPixelSize(R.dimen.aja_player_top_bar_height), 0, 0);
            break;
        }
    }

    /**
     * Animates the view's margins to the given values over 300 ms.
     */
    private void animateViewMargin(View view, int left, int top, int right, int bottom) {
        MarginAnimation animation = new MarginAnimation(view, left, top, right, bottom);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    /**
     * Showing first cancels any running fade-out so its end listener cannot hide the view again.
     * It also clears the listener before fading alpha back to 1. Hiding fades to 0 and applies the
     * visibility only when the fade ends.
     */
    private void animateViewVisibility(final View view, final int visibility) {
        switch (visibility) {
        case View.VISIBLE:
            view.animate().cancel();
            view.setVisibility(visibility);
            view.animate().setDuration(300).alpha(1.f)
                    .setListener(null);
            break;
        case View.GONE:
        case View.INVISIBLE:
            view.animate().setDuration(300).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            view.setVisibility(visibility);
                        }
                    });
            break;
        }
    }

    private boolean isListMode() {
        // Example: a single product gives a count of 1, so the strip and its tab are hidden. Two
        // products show it.
        return adapter.getItemCount() > 1 ? true : false;
    }

    /**
     * Stays normal until the controller is ready. Example: playing while note mode is on gives
     * EDIT_NOTE, because note mode is checked first.
     */
    private int getLayoutMode() {
        int mode = LAYOUT_MODE_NORMAL;
        if (controller.isReady() && sheetPagerAdapter != null) {
            if (sheetPagerAdapter.isNoteMode()){
                mode = LAYOUT_MODE_EDIT_NOTE;
            } else if (controller.isPlaying()){
                mode = LAYOUT_MODE_PLAYING;
            }
        }
        return mode;
    }

    /**
     * The previous log is saved before a new one is obtained, so each product gets its own
     * duration record. A trace is sent only when a tracker exists.
     */
    private void logOnNewProduct(String productId) {
        if (durationMissionLog != null) {
            MissionUtils.saveLog(durationMissionLog);
            durationMissionLog = null;
        }
        durationMissionLog = MissionUtils.obtainMission4(productId);
        GartetorTracker bt = AnalyticManager.shared().getGartetorTracker();
        if (bt != null) {
            Trace t = bt.trace().type("player").action("product").value(productId);
            AnalyticManager.shared().sendGartetorTrace(t);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Until the controller exists, only the back button responds.
        if (controller == null && view.getId() != R.id.top_control_back) {
            return;
        }
        // Every case below except back can dereference controller, which the guard above
        // guarantees is set.
        switch (view.getId()){
        case R.id.top_control_back:
            exit();
            break;
        case R.id.player_replay_button:
            controller.setReplay(!controller.isReplay());
            break;
        case R.id.player_reset_button:
            controller.reset();
            break;
        case R.id.player_play_button:
            controller.onPlayButtonTouched();
            break;
        case R.id.player_repeat_button:
            controller.toggleLoopMode();
            break;
        case R.id.player_metronome_button:
            controller.toggleClick();
            break;
        case R.id.playlist_tab:
            // Opening refreshes the rows and scrolls to the product the controller is on, found by
            // its index in the model.
            isPlayListOpen = isPlayListOpen ? false : true;
            if (isPlayListOpen) {
                SlideAnimationUtils.expand(playlistView, true);
                adapter.notifyDataSetChanged();
                playlistView.getLayoutManager().scrollToPosition(model.getProductIndex(controller.getProduct()));
            } else {
                SlideAnimationUtils.collapse(playlistView, true);
            }
            break;
        case R.id.player_mixer_button:
            showMixerPanel();
            break;
        case R.id.player_bpm_button:
            // The BPM dialog opens only when the controller reports its processor enabled.
            // Otherwise the tap does nothing.
            if (controller.isProcessorEnabled()) {
                startBpmDialog();
            }
            break;
        case R.id.player_mode_button:
            controller.setNextPlayingMode();
            break;
        case R.id.player_more_button:
            showMorePanel();
            break;
        case R.id.player_video_button:
            showVideoPanel();
            break;
        case R.id.player_note_button:
            showNotePanel();
            break;
        case R.id.player_sheet_index_button:
            showSheetIndexPanel();
            break;
        case R.id.left_page: {
            // Both arrows clamp to the page range. Example: on page 0 the left arrow stays on 0.
            // On the last of 5 pages, 4, the right arrow stays on 4.
            int leftPage = Math.max(sheetViewPager.getCurrentItem() - 1, 0);
            sheetPagerAdapter.enableNotePage(leftPage);
            break;
        }
        case R.id.right_page: {
            int rightPage = Math.min(sheetViewPager.getCurrentItem() + 1, sheetPagerAdapter.getCount() - 1);
            sheetPagerAdapter.enableNotePage(rightPage);
            break;
        }
        case R.id.tune_indicator: {
            controller.stopPlayingTone();
            tuneIndicator.setVisibility(View.GONE);
            break;
        }
        }
    }

    @Override
    protected void onProductChanged(List<ProductV3> products) {
        // Changes are applied only while the strip is open. Each incoming product is matched to
        // the model list by product id, and the match is keyed by its list index.
        if (isPlayListOpen && products != null) {
            List<ProductV3> data = model.getProductList();
            SparseArray<ProductV3> changeList = new SparseArray<>();
            for (ProductV3 newProduct : products) {
                for (ProductV3 p : data) {
                    if (p.getProductId().equals(newProduct.getProductId())) {
                        changeList.put(data.indexOf(p), newProduct);
                    }
                }
            }
            if (changeList.size() > 0) {
                for (int i = 0; i < changeList.size(); i++) {
                    int index = changeList.keyAt(i);
                    ProductV3 changedProduct;
                    // Moving into the in-device status reloads the full player product from ProductHelper. Any
                    // other change copies only the status onto the existing entry.
                    if (data.get(index).getStatus() != ProductV3.PRODUCT_STATUS_IN_DEVICE && changeList.get(index).getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
                        changedProduct = ProductHelper.obtain(this).getPlayerProduct(changeList.get(index).getProductId());
                    } else {
                        changedProduct = data.get(index);
                        changedProduct.setStatus(changeList.get(index).getStatus());
                    }
                    // The model is updated, then only that row is rebound rather than the whole
                    // list.
                    model.updateProductList(index, changedProduct);
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    protected void onProductDownloadingProgressChanged(String productId, long position, long size) {
        // Progress is applied only while the strip is open. The position and size are written onto
        // the model's product even when its row is off screen. The visible row is redrawn only
        // when the percentage actually changes.
        if (isPlayListOpen) {
            List<ProductV3> data = model.getProductList();
            boolean foundProduct = false;
            for (ProductV3 p : data) {
                if (p != null && p.getProductId().equals(productId)) {
                    foundProduct = true;
                    p.setDownloadingPosition(position);
                    p.setDownloadingSize(size);
                    int newProgress = p.getProgressPercent();
                    // findViewByPosition returns null for rows not laid out, which skips the
                    // redraw.
                    View view = layoutManager.findViewByPosition(data.indexOf(p));
                    if (view != null && view instanceof ProductView) {
                        ProductView productView = (ProductView) view;
                        if (productView.getProgressLevel() != newProgress) {
                            productView.setProgressLevel(newProgress);
                        }
                    }
                }
                // The search stops at the first product with a matching id.
                if (foundProduct) {
                    break;
                }
            }
        }
    }

    /**
     * Receives controller events. onReady and onProductUpdate update views directly, while the
     * playback callbacks post their work to the handler.
     */
    PlayController.OnUpdateListener controllerListener = new PlayController.OnUpdateListener() {

        @Override
        public void onReady(PlayController controller) {
            // The field is set before any view update because updateViews and onClick depend on
            // it.
            PlayerActivity.this.controller = controller;
            sheetViewPager.setup(controller);
            sheetPagerAdapter.setModel(controller, model);
            updateViews();
            logOnNewProduct(controller.getProductId());
        }

        @Override
        public void onProductUpdate(int productListIndex) {
            // The pager moves to the new product's sheets, and a new duration log starts for it.
            sheetPagerAdapter.seekToProduct(productListIndex);
            updateViews();
            logOnNewProduct(controller.getProductId());
        }

        @Override
        public void onStatusUpdate() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sheetPagerAdapter.setReplayMarks();
                    sheetPagerAdapter.invalidPages();
                    updateViews();
                }
            });
        }

        @Override
        public void onPlay(final int productListIndex, final Beat beat) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sheetPagerAdapter.setCursorByBeat(productListIndex, beat);
                    sheetPagerAdapter.invalidPages();
                    updateViews();
                }
            });
        }

        @Override
        public void onPause(final int productListIndex, final Beat beat) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sheetPagerAdapter.invalidPages();
                    updateViews();
                }
            });
        }

        @Override
        public void onPlayingBeatUpdate(final int productListIndex, final Beat beat) {
            // Called on every beat, so only the cursor moves. The toolbar is not rebuilt here.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sheetPagerAdapter.setCursorByBeat(productListIndex, beat);
                }
            });
        }

        @Override
        public void onStop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sheetPagerAdapter.invalidPages();
                    updateViews();
                }
            });
        }

    };

    /**
     * Rows show each product of the model with its cover, status and selection. Tapping a row
     * opens that product's detail screen.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.MyViewHolder> implements View.OnClickListener {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PlayerProductView v = (PlayerProductView) LayoutInflater.from(parent.getContext()).inflate(R.layout.player_product_view, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (v.getTag() != null && v.getTag() instanceof ProductV3) {
                ProductV3 product = (ProductV3) v.getTag();
                // Any non-zero status counts as having a status.
                boolean hasStatus = product.getStatus() != 0 ? true : false;
                Intent intent = ProductCardUtils.gotoProductDetail(PlayerActivity.this, product.getProductId(), hasStatus);
                startActivity(intent);
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Captured so the asynchronous cover callback can address the row it was started for.
            final int loadingPosition = position;
            ProductV3 product = model.getProduct(position);
            PlayerProductView productView = (PlayerProductView) holder.itemView;
            productView.bindProduct(product);
            productView.setOnProductButtonClicksListener(getProductController());
            productView.setProductList(model.getProductList());
            productView.setOnClickListener(this);
            productView.setTag(product);
            // A row is selected when its stable id equals the current product's order hash code,
            // the same value getItemId returns.
            if (controller != null && controller.isReady()) {
                productView.setSelected(getItemId(position) == controller.getProduct().getOrderHashCode());
            }
            // NonViewAware receives the decoded bitmap without binding a view. The bitmap is sent
            // back as a change payload, so only the cover is updated through the payload overload.
            ImageLoader.getInstance().displayImage(product.getCover(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                @Override
                public boolean setImageBitmap(Bitmap bitmap) {
                    notifyItemChanged(loadingPosition, bitmap);
                    return true;
                }
            });
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position, List<Object> payloads) {
            // Only the first payload is checked. A Bitmap replaces just the cover, and other
            // payload types are ignored.
            if (!payloads.isEmpty()) {
                if (payloads.get(0) instanceof Bitmap) {
                    PlayerProductView productView = (PlayerProductView) holder.itemView;
                    productView.bindCoverImage((Bitmap)payloads.get(0));
                }
            } else {
                // With no payload, the base adapter falls through to the full bind above.
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public int getItemCount() {
            // Zero until the model exists, which keeps the strip empty before loading.
            return model != null ? model.getPlaylistSize() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Stable ids, enabled in onCreate, come from each product's order hash code.
            return model.getProduct(position).getOrderHashCode();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public MyViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    /**
     * A second tap while the note panel shows closes it. Otherwise any other panel is replaced.
     * The dismiss listener clears openDialog only if it still holds this dialog, and it refreshes
     * views because note mode changes the layout.
     */
    private void showNotePanel() {
        if (openDialog != null && openDialog instanceof NotePanelDialog && openDialog.isShowing()) {
            closePanelDialog();
        } else {
            NotePanelDialog dialog = new NotePanelDialog(this, controller, sheetViewPager, sheetPagerAdapter);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (openDialog == dialog) {
                        closePanelDialog();
                    }
                    updateViews();
                }
            });
            openPanelDialog(dialog);
            updateViews();
        }
    }

    /**
     * Same toggle pattern as the note panel. This one can also be cancelled by touching outside
     * it.
     */
    private void showMorePanel() {
        if (openDialog != null && openDialog instanceof MorePanelDialog && openDialog.isShowing()) {
            closePanelDialog();
        } else {
            MorePanelDialog dialog = new MorePanelDialog(this, controller);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (openDialog == dialog) {
                        closePanelDialog();
                    }
                }
            });
            openPanelDialog(dialog);
        }
    }

    /**
     * Same toggle pattern. The dismiss listener releases the reference only while this dialog is
     * still the current one.
     */
    private void showVideoPanel() {
        if (openDialog != null && openDialog instanceof VideoPanelDialog && openDialog.isShowing()) {
            closePanelDialog();
        } else {
            VideoPanelDialog dialog = new VideoPanelDialog(this, controller);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (openDialog == dialog) {
                        closePanelDialog();
                    }
                }
            });
            openPanelDialog(dialog);
        }
    }

    /**
     * This panel has no dismiss listener, so after an outside-touch cancel openDialog still refers
     * to it until the next panel opens or closes.
     */
    private void showMixerPanel() {
        if (openDialog != null && openDialog instanceof MixerPanelDialog && openDialog.isShowing()) {
            closePanelDialog();
        } else {
            MixerPanelDialog dialog = new MixerPanelDialog(this, controller);
            dialog.setCanceledOnTouchOutside(true);
            openPanelDialog(dialog);
        }
    }

    private void showSheetIndexPanel() {
        //TODO: show index
    }

    /**
     * Dismisses the tracked panel and forgets it. It is a no-op when none is open.
     */
    private void closePanelDialog() {
        if (openDialog != null) {
            openDialog.dismiss();
            openDialog = null;
        }
    }

    /**
     * Any current panel is closed first, so only the newly shown dialog is recorded.
     */
    private void openPanelDialog(Dialog dialog) {
        closePanelDialog();
        VdsAgent.showDialog(dialog);
        openDialog = dialog;
    }

    /**
     * The BPM dialog is tracked apart from openDialog. A second tap closes it. Its dismiss
     * listener refreshes the BPM text and drops the reference, so the next opening builds a dialog
     * bound to the current controller.
     */
    private void startBpmDialog() {
        if (bpmDialog != null && bpmDialog.isShowing()) {
            bpmDialog.dismiss();
            bpmDialog = null;
        } else {
            if (bpmDialog == null) {
                bpmDialog = new BpmDialog(this, controller);
                bpmDialog.setCanceledOnTouchOutside(true);
                bpmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updateViews();
                        bpmDialog = null;
                    }
                });
            }
            if (!bpmDialog.isShowing()) {
                bpmDialog.show();
            }
        }
    }

    /**
     * Finishing runs onPause and onStop, which pause playback and release the controller and
     * model.
     */
    private void exit() {
        finish();
    }


}
