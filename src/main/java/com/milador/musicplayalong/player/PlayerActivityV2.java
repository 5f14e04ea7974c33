/*
 * Runs the sheet-music player screen. It reads product ids from the launching intent and builds a
 * PlayerModelV2 in onStart. When the model reports ready and storage permission is granted, it
 * builds a PlayControllerV2 and hands it to the sheet pager, mixer, volume list and playlist
 * panel. Toolbar taps go through onClick to the controller or to dialogs. Listeners registered in
 * onStart (player, sheet pager, note, mode, MIDI device, Bluetooth, settings broadcast) call back
 * into updateButtonFunctionality and updateViews, and onStop releases the controller, the model
 * and every one of those listeners, so each onStart rebuilds them.
 */
package com.milador.musicplayalong.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.GartetorApplication;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.GartetorUser;
import com.milador.musicplayalong.common.appmodel.entity3.ProductV3;
import com.milador.musicplayalong.common.appmodel.entity3.ShareEntity;
import com.milador.musicplayalong.common.appwidget.ProductActivity;
import com.milador.musicplayalong.common.util.AlertDialogUtils;
import com.milador.musicplayalong.common.util.ProductCardUtils;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UShareUtiles;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.player.Midi.MidiDeviceManager;
import com.milador.musicplayalong.player.model.MidiNote;
import com.milador.musicplayalong.settings.MidiDeviceActivity;
import com.milador.musicplayalong.settings.PlayerBackgroundsActivity;
import com.milador.musicplayalong.user.VipStatusActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;

import java.util.List;

import rx.Subscriber;

/**
 * Extends ProductActivity, whose getProductController, subscribe and onProductChanged members are
 * used below for downloads, purchases, user fetches and status refreshes. One shared onClick
 * serves every toolbar button.
 */
public class PlayerActivityV2 extends ProductActivity implements View.OnClickListener {

	/**
	 * Intent extra holding a string ArrayList of product ids. It is read once in onCreate and
	 * passed unchanged to the model, and it may be null if the extra is absent.
	 */
	public static final String KEY_PRODUCT_LIST = "prod_list";
	/**
	 * Intent extra holding the index into that list to open. It defaults to 0 when absent, and
	 * onPause writes the current index back into the launch intent, so the next onStart opens the
	 * same product.
	 */
	public static final String KEY_PRODUCT_LIST_INDEX = "prod_list_index";

	/**
	 * Boolean intent extra passed to PlayerModelV2. onPause also saves it with the list; it
	 * defaults to false.
	 */
	public static final String KEY_PLAY_PACKAGE = "prod_play_package";

	/**
	 * Local broadcast action. settingsUpdateReceiver answers it by calling model.updateSettings.
	 */
	public static final String ACTION_UPDATE_PLAYER_SETTINGS = "ACTION_UPDATE_PLAYER_SETTINGS";


	/**
	 * Current user, first read from UserUtils. onLoadedUserInformation replaces it with a freshly
	 * fetched user before rerunning the VIP check.
	 */
	private GartetorUser user;
	private List<String> productIdList;
	/**
	 * Index of the product the controller last reported ready on, or -1 before the first ready
	 * status. onStart resets it to -1, and onPause only saves the playlist when it is 0 or more.
	 */
	private int currentProductIndex;
	/**
	 * Records whether onResume added keep-screen-on, so onPause clears the flag only when it was
	 * added.
	 */
	private boolean wakeLock;
	/**
	 * Set when the user leaves on purpose: the system back key, the top back button, or cancel in
	 * either VIP prompt. onPause then clears the saved playlist instead of storing it. Nothing in
	 * this class resets it to false.
	 */
	private boolean backPressed;
	/**
	 * True while the user has moved the sheet away from the playing beat. While it is true,
	 * per-beat auto-scroll is skipped; it clears once the beat becomes visible again.
	 */
	private boolean pageScrolled;

	// model and controller
	private PlayerModelV2 model;


	/**
	 * Created in onCreate on the main thread. It defers controller setup and exam-mode changes to
	 * the main queue, and onDestroy drops its pending callbacks.
	 */
	private Handler handler;

	// view components
	private SheetRecyclerView sheetListView;
	/**
	 * Shows the pre-count text of the playing beat; it is hidden when there is none.
	 */
	private TextView preCountStringView;
	/**
	 * Null until setupPlayerController succeeds. onClick and onNewIntent return early while it is
	 * null.
	 */
	private PlayerController playerController;
	/**
	 * Share board built on the first share tap for the current product. onStatusUpdate sets it to
	 * null on a product switch, so the next tap builds one with the new product's data.
	 */
	private ShareAction mShareAction;
	private MixerLayout mixer;
	private VolumeLayout volumeList;
	private PlaylistPanel playlistPanel;
	private TextView tuneIndicator;
	/**
	 * Progress ring, optional in the layout. It receives beat time divided by total duration on
	 * each beat.
	 */
	private CircleProgressView progressView;

	private ImageView playButton;
	private ImageView replayButton;
	private ImageView repeatButton;

	private TextView transposeText;
	private TextView tuneText;
	private TextView bpmButton;

	private View examButton;
	private View tutorButton;


	private View noteButton;
	private View resetButton;
	private View transposeButton;
	private View tuneButton;
	private View midiButton;

	private View savePicButton;
	private View settingButton;
	private View shareButton;
	private View moreButton;

	/**
	 * TutorManager singleton, fetched in onStart. It grades MIDI input in tutor mode and is
	 * released statically in onStop.
	 */
	private TutorManager tutorManager;
    /**
     * MidiDeviceManager singleton bound to the application context. Its readiness decides whether
     * the tutor button toggles tutor mode or asks for device setup.
     */
    private MidiDeviceManager midiDeviceManager;

	/**
	 * Launch counter read from preferences in onStart. Each start without network raises the
	 * stored value by one. Once the value read reaches KEY_CLICKTIME, an unowned product gets the
	 * networking prompt instead of the VIP prompt.
	 */
	private int timeOfClick;
    /**
     * Threshold of 50 for the counter above; the comparison is >=.
     */
    private int KEY_CLICKTIME = 50;
    /**
     * Cursor delay in milliseconds. It starts from the stored preference and goes to the
     * controller once in setupPlayerController. The Bluetooth listener sets it to 200 or 0
     * afterwards.
     */
    private long audioDeviceDelay;

	/**
	 * Fixes orientation, inflates the layout and looks up the views. Most listeners are attached
	 * here, but the views get no data until setupPlayerController runs after the model is ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reverse landscape is requested before the layout is inflated whenever either static
		// landscape or fit-width mode of PlayerModelV2 is on.
		if (PlayerModelV2.isLandScapeMode() || PlayerModelV2.isFitScreenWidthMode()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}

		setContentView(R.layout.player_v2);

		// retrieve user information
		user = UserUtils.getUser(this);

		// retrieve product id list from intent
		Intent intent = getIntent();
		productIdList = intent.getStringArrayListExtra(KEY_PRODUCT_LIST);

		handler = new Handler();

		// back button
		findViewById(R.id.top_control_back).setOnClickListener(this);

		// play/stop button
		findViewById(R.id.player_play_button).setOnClickListener(this);

		// replay button
		replayButton = (ImageView) findViewById(R.id.player_replay_button);
		// Most toolbar buttons are optional in the layout, so each lookup is null-checked.
		// tuneIndicator and playButton are used without a check and must exist.
		if (replayButton != null) {
			replayButton.setOnClickListener(this);
		}

		// note button
		noteButton = findViewById(R.id.player_note_button);
		if (noteButton != null) {
			noteButton.setOnClickListener(this);
		}

		// tune button
		tuneButton = findViewById(R.id.player_tune_button);
		if (tuneButton != null) {
			tuneButton.setOnClickListener(this);
		}

		// tune button text
		tuneText = (TextView) findViewById(R.id.player_tune_text);

		// Tapping the tune indicator stops the reference tone; updateViews shows the indicator
		// only while that tone plays.
		tuneIndicator = (TextView) findViewById(R.id.tune_indicator);
		tuneIndicator.setOnClickListener(this);

		// repeat button
		repeatButton = (ImageView) findViewById(R.id.player_repeat_button);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// reset button
		resetButton = findViewById(R.id.player_reset_button);
		if (resetButton != null) {
			resetButton.setOnClickListener(this);
		}

		// transpose button
		transposeButton = findViewById(R.id.player_transpose_button);
		if (transposeButton != null) {
			transposeButton.setOnClickListener(this);
		}

		// transpose button text
		transposeText = (TextView) findViewById(R.id.player_transpose_text);

		// bpm button
		bpmButton = (TextView) findViewById(R.id.player_bpm_button);
		if (bpmButton != null) {
			bpmButton.setOnClickListener(this);
		}

		// play/stop button
		playButton = (ImageView) findViewById(R.id.player_play_button);
		// The play button was already given this listener by id above. Setting it again replaces
		// it with the same listener.
		playButton.setOnClickListener(this);

		// instrument mixer
		mixer = (MixerLayout) findViewById(R.id.player_mixer);

		// exam button
		examButton = findViewById(R.id.player_exam_button);
		if (examButton != null) {
			examButton.setOnClickListener(this);
		}

		// tutor button
		tutorButton = findViewById(R.id.player_tutor_button);
		if (tutorButton != null) {
			tutorButton.setOnClickListener(this);
		}
		settingButton = findViewById(R.id.player_setting_button);
		if (settingButton != null) {
			settingButton.setOnClickListener(this);
		}
		// download original sheet music button
		savePicButton = findViewById(R.id.player_save_pic_button);
		if (savePicButton != null) {
			savePicButton.setOnClickListener(this);
		}

		// MIDI setting button
		midiButton = findViewById(R.id.player_midi_button);
		if (midiButton != null) {
			midiButton.setOnClickListener(this);
		}

		// volume list
		volumeList = (VolumeLayout) findViewById(R.id.volume_panel);

		// share button
		shareButton = findViewById(R.id.player_share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(this);
		}


		// The mixer, volume list, playlist panel and sheet pager are only looked up here. They
		// receive the model and controller in setupPlayerController.
		playlistPanel = (PlaylistPanel) findViewById(R.id.playlist_panel);

		// more button
		moreButton = findViewById(R.id.player_more_button);
		if (moreButton != null) {
			moreButton.setOnClickListener(this);
		}

		// menu button
		if (findViewById(R.id.player_menu_button) != null) {
			findViewById(R.id.player_menu_button).setOnClickListener(this);
		}

		// May be null; onPlayingBeatUpdate checks it before each update.
		progressView = (CircleProgressView) findViewById(R.id.player_progress_view);

		// sheet music view pager
		sheetListView = (SheetRecyclerView) findViewById(R.id.sheet_view_pager);

		preCountStringView = (TextView) findViewById(R.id.pre_count_text);

		// The repeat button stays hidden. updateViews still keeps its icon in step with the loop
		// mode, and updateExamMode still clears the loop mode.
		if (repeatButton != null) {
			repeatButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Only in landscape, and only when focus is gained, are the immersive-sticky full-screen flags
	 * applied again. In portrait, and on focus loss, the system UI flags are left as they are.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// immersive full screen in landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final View decorView = getWindow().getDecorView();
			if (hasFocus) {
				decorView.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	/**
	 * Builds a fresh model and registers every listener. It runs before the model is ready, so the
	 * controller is still null here. Each registration has a matching removal in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// reset current product index
		currentProductIndex = -1;

		// create model and set on ready listener
		Intent intent = getIntent();
		boolean playPackage = intent.getBooleanExtra(KEY_PLAY_PACKAGE, false);

		// The ready callback does not touch views directly. It posts to the main-thread handler,
		// so the permission check and controller setup run on the UI thread.
		model = new PlayerModelV2(this, productIdList, playPackage, 3, new OnDataReadyListener<PlayerModelV2>() {
			@Override
			public void onReady(PlayerModelV2 data) {


				handler.post(new Runnable() {
					@Override
					public void run() {
						// On API 23 and above, write-storage permission must be granted before
						// setup. Otherwise the request with code 200 is made, and setup waits for
						// onRequestPermissionsResult.
						if (Build.VERSION.SDK_INT > 22 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
							requestPermissions(permissions, 200);
						} else {
							setupPlayerController();
						}
					}
				});

			}
		});

		// show vip renew dialog
		int index = intent.getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);
		// The product at the launch index, default 0, decides which prompt, if any, is shown. It
		// is read right after the model is constructed.
		ProductV3 product = model.getProduct(index);

		// The value is read before the stored increment. With 49 stored and no network, this start
		// sees 49 and gets no networking prompt, while 50 is stored for the next start.
		timeOfClick = SharedPrefManager.shared().getTimeOfClick();
		if (!AppUtils.isNetworkAvailable(this)){
			SharedPrefManager prefConfig = SharedPrefManager.shared();
			prefConfig.setTimeOfClick(timeOfClick + 1);
		}

		// Owned products never get a prompt. For an unowned product, a count of 50 or more opens
		// the networking prompt. Otherwise vipSub runs, which prompts only when there is no active
		// VIP subscription.
		if (timeOfClick >= KEY_CLICKTIME && !product.isOwn()){
			clickNetworking();
		} else {
			vipSub(product);
		}

		// register receivers
		// settings update receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_PLAYER_SETTINGS);
		// The receiver is local to the app and removed in onStop, so settings updates are handled
		// only while the screen is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(settingsUpdateReceiver, filter);

		// note controller update listener
		NoteController.instance(this).addUpdateListener(noteListener);

		// tune dialog listener
		PlayTone.setUpdateListener(new PlayTone.UpdateListener() {
			@Override
			void onStatusUpdate() {
				updateViews();
			}
		});

		// sheet page view listener
		sheetListView.addUpdateListener(sheetViewListener);

		midiDeviceManager = MidiDeviceManager.instance(getApplicationContext());
        midiDeviceManager.addUpdateListener(midiDeviceListener);

		tutorManager =TutorManager.instance();


		// exam mode update listener
		ModeController.instance().addUpdateListener(modeListener);

		// The Bluetooth listener is registered on the application-context singleton and removed in
		// onStop.
		BluetoothProfileManager.instance(getApplicationContext()).addUpdateListener(bluetoothProfileListener);

		// If the shared preference manager is not yet created, it is initialised here. The stored
		// cursor delay then becomes the starting audioDeviceDelay; without a manager the previous
		// value stays.
		SharedPrefManager prefConfig = SharedPrefManager.shared();
		if(prefConfig == null){
			SharedPrefManager.init(this);
			prefConfig = SharedPrefManager.shared();
		}
		if (prefConfig != null) {
			audioDeviceDelay = prefConfig.getCursorDelayMsec();
		}
	}

    //press back or networking
    private void clickNetworking(){
        // Cancel marks a deliberate exit and closes the player. The networking button refetches
        // the user with a progress dialog, and the response reruns the check in
        // onLoadedUserInformation.
        AlertDialogUtils.show2ButtonsDialog(PlayerActivityV2.this,
                getString(R.string.isvip_title),
                getString(R.string.isvip_click_message),
                getString(R.string.global_button_cancel), new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        backPressed = true;
                        finish();
                    }
                }, getString(R.string.global_button_networking), new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        loadUserInformation(true);
                    }
                });
    }

    /**
     * Prompts only when the user has no active VIP subscription and does not own the product.
     * Renew starts VipStatusActivity as a new task from the application context and does not
     * finish this player.
     */
    private void vipSub(ProductV3 product) {
        //VIP renew dialog
        if (!(user.isInVipSubscription(PlayerActivityV2.this)) && !product.isOwn()) {
            AlertDialogUtils.show2ButtonsDialog(PlayerActivityV2.this,
                    getString(R.string.isvip_title),
                    getString(R.string.isvip_message),
                    getString(R.string.global_button_cancel), new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            backPressed = true;
                            finish();
                        }
                    }, getString(R.string.global_button_renew), new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setClass(getApplicationContext(), VipStatusActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Fetches the user asynchronously through AppModelManager. showDialog goes to the response
     * subscriber, and each successful response is handed to onLoadedUserInformation.
     */
    private void loadUserInformation(boolean showDialog) {
		Subscriber<PackedData<GartetorUser>> subscriber = new RxUtils.ResponseSubscriber<GartetorUser>(this, showDialog) {
			@Override
			public void onResponseNext(GartetorUser response) {
				onLoadedUserInformation(response);
			}
		};

		AppModelManager manager = AppModelManager.shared();
		rx.Observable<PackedData<GartetorUser>> observable = manager.asyncFetchUser();
		subscribe(observable, subscriber);
	}

	/**
	 * A stored counter of 0 reruns the VIP check for the launch product with the new user. Any
	 * other value reopens the networking prompt; this method never changes the counter, so the
	 * prompt can repeat.
	 */
	private void onLoadedUserInformation(GartetorUser response) {
		user = response;

        //vip renew counter
        int num = SharedPrefManager.shared().getTimeOfClick();
        if (num == 0){
            Intent intent = getIntent();
            int index = intent.getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);
            ProductV3 product = model.getProduct(index);
            vipSub(product);
        } else {
            clickNetworking();
        }
	}

	/**
	 * Only request code 200 with a granted first result posts setup. A denial or an empty result
	 * array leaves the controller null, and every controller button stays inert.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 200) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						setupPlayerController();
					}
				});
			}
		}
	}

	/**
	 * Builds the controller from the ready model. It gives the controller the cursor delay, the
	 * status listener and the launch index before the sheet pager, mixer, volume list and playlist
	 * panel receive it.
	 */
	private void setupPlayerController() {
		int index = getIntent().getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);

		// create player controller
		try {
			// A constructor failure is printed and the activity finishes. The early return keeps
			// the views from receiving a null controller.
			playerController = new PlayControllerV2(model);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
        playerController.setAudioDeviceDelay(audioDeviceDelay);
		playerController.addUpdateListener(playerListener);
		// The second argument carries whether playback was running (see onNewIntent). Here it is
		// false, so the launch product loads without starting.
		playerController.setProductIndex(index, false);

		// setup sheet view pager
		try {
			// An IllegalStateException from the pager finishes the activity, but the mixer, volume
			// list and playlist below are still set up in this call.
			sheetListView.setup(model, playerController, productController, index);
		} catch (IllegalStateException e) {
			finish();
		}

		// setup mixer layout
		mixer.setup(model, playerController);

		// setup volume list
		volumeList.setup(model, playerController);

		// setup playlist panel
		playlistPanel.setup(model, playerController, productController);
	}

	/**
	 * Pauses and logs a stop if playing, then detaches and releases the controller. It leaves exam
	 * mode, releases the model, logs the close, and removes each listener registered in onStart.
	 * Static caches shared by sheet views and dialogs are cleared as well.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playerController != null) {
			if (playerController.isPlaying()) {
				playerController.pause();
				LogUtils.onProductStop();
			}
			playerController.removeUpdateListener(playerListener);
			playerController.stopAndRelease();
		}
		ModeController.instance().removeUpdateListener(modeListener);
		// ModeController is a singleton that outlives this activity. Exam mode is therefore
		// switched off here, with the cursor shown and touch unlocked, before the screen stops.
		if (ModeController.instance().isExamMode()) {
			ModeController.instance().setExamMode(false);
			ModeController.instance().setCursorVisible(true);
			ModeController.instance().setTouchLock(false);
		}
		if (model != null) {
			model.stopAndRelease();
		}

		LogUtils.onProductClose();

		// unregister receivers
		LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsUpdateReceiver);

		NoteController.instance(this).removeUpdateListener(noteListener);

		PlayTone.removeUpdateListener();
		PlayTone.stopPlayingTone();

		// sheet view pager listener
		sheetListView.removeUpdateListener(sheetViewListener);
		sheetListView.stopAndRelease();

		// destroy static instances
		SheetViewV2.sSlashMask = null;
		BitmapMemoryCache.release();
		MenuPanelDialog.closeDialog();
		MorePanelDialog.closeDialog();

        TutorManager.stopAndRelease();
        if (midiDeviceManager != null) {
            midiDeviceManager.removeUpdateListener(midiDeviceListener);
        }
		BluetoothProfileManager.instance(getApplicationContext()).removeUpdateListener(bluetoothProfileListener);
	}

	/**
	 * Drops any queued setup or exam-mode runnables before the activity goes away, and releases
	 * the share API bound to this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		UMShareAPI.get(this).release();
	}

	/**
	 * Switches product in place and keeps the play state. If the controller was ready and playing,
	 * it is paused, and the new product is asked to play. Before setup the intent is ignored.
	 * setIntent is never called, so getIntent still returns the launch intent.
	 */
	@Override
	@Instrumented
	protected void onNewIntent(Intent intent) {
		VdsAgent.onNewIntent(this, intent);

		if (playerController == null) {
			return;
		}

		boolean playing = false;
		int index = intent.getIntExtra(KEY_PRODUCT_LIST_INDEX, 0);

		if (playerController.isReady()) {
			if (playerController.isPlaying()) {
				playerController.pause();
				playing = true;
			}
		}
		playerController.setProductIndex(index, playing);
		sheetListView.setProductIndex(index);
	}

	/**
	 * Keeps the screen on unless the user enabled player auto sleep in preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// wake lock
		wakeLock = !SharedPrefManager.shared().isPlayerAutoSleep();
		if (wakeLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Unless the user backed out, or no product ever became ready, the id list, current index and
	 * package flag are saved so playback can resume. Otherwise null, 0 and false clear the saved
	 * list. The current index is also written into the launch intent for the next onStart.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// wake lock
		if (wakeLock) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// cache product id list and current index
		if (!backPressed && currentProductIndex >= 0) {
			Intent intent = getIntent();
			boolean playPackage = intent.getBooleanExtra(KEY_PLAY_PACKAGE, false);

			SharedPrefManager prefManager = SharedPrefManager.shared();
			prefManager.setPlayerProductList(productIdList, currentProductIndex, playPackage);
		} else {
			SharedPrefManager prefManager = SharedPrefManager.shared();
			prefManager.setPlayerProductList(null, 0, false);
		}

		if (currentProductIndex >= 0) {
			Intent intent = getIntent();
			intent.putExtra(KEY_PRODUCT_LIST_INDEX, currentProductIndex);
		}
	}

	/**
	 * Marks a deliberate exit before the default back handling finishes the activity, so onPause
	 * clears the saved playlist.
	 */
	@Override
	public void onBackPressed() {
		backPressed = true;
		super.onBackPressed();
	}

	/**
	 * Share results are forwarded to UMShareAPI first. On return from the MIDI device screen, if a
	 * device is ready and tutor mode is off, tutor mode is turned on; resultCode is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == MidiDeviceActivity.REQUEST_CODE_CONNECT && midiDeviceManager.isReady() && tutorManager.getMode() == TutorManager.MODE_OFF) {
            toggleTutorMode();
        }
	}

	/**
	 * The top back button finishes even before setup. Every other button needs the controller and
	 * does nothing until it exists. After a back tap the switch below runs too, but has no case
	 * for that id.
	 */
	@Override
	@Instrumented
	public void onClick(View v) {
		VdsAgent.onClick(this, v);
		if (v.getId() == R.id.top_control_back) {
			backPressed = true;
			finish();
		}

		if (playerController == null) {
			return;
		}
		switch (v.getId()) {
			// Playback pauses before the note panel opens; the panel is given no extra argument.
			case R.id.player_note_button: {
				// pause if need
				if (playerController.isPlaying()) {
					playerController.pause();
				}
				NotePanelDialogV2.showDialog(this, null);
				break;
			}
			case R.id.player_transpose_button: {
				SemiTransposeDialog.showDialog(this, playerController);
				break;
			}
			case R.id.player_bpm_button: {
				// The tempo dialog opens only when the controller's processor is enabled;
				// otherwise the tap is ignored.
				if (playerController.isProcessorEnabled()) {
					BpmDialog.showDialog(this, playerController);
				}
				break;
			}
			case R.id.player_play_button: {
				if (playerController.isPlaying()) {
					playerController.pause();
				} else {
					playerController.play(PlayConfig.ID_DEFAULT_PLAY_CONFIG);
				}
				break;
			}
			// Reset also clears the tutor's collected notes, so grading restarts with playback.
			case R.id.player_reset_button: {
				playerController.reset();
				tutorManager.resetMidiNoteList();
				break;
			}
			case R.id.player_repeat_button: {
				playerController.toggleLoopMode();
				break;
			}
			case R.id.player_replay_button: {
				playerController.setReplay(!playerController.isReplay());
				break;
			}
			case R.id.player_tune_button: {
				TuneDialog.showDialog(this, playerController);
				break;
			}
			// The MIDI button opens the cursor delay dialog, not the device screen.
			case R.id.player_midi_button: {
				CursorDelayDialog.showDialog(this, playerController);
				break;
			}
			case R.id.tune_indicator: {
				PlayTone.stopPlayingTone();
				break;
			}
			case R.id.player_more_button: {
				MorePanelDialog.showDialog(this, playerController, model,
                        ModeController.instance(), tutorManager);
				break;
			}
			case R.id.player_menu_button: {
				// closeDialog returns true when a menu panel was open, so a second tap just closes
				// it. Otherwise the panel opens at the bottom start, with the second control bar's
				// width and 0 passed as the remaining arguments. If that bar is absent, nothing
				// opens.
				if (!MenuPanelDialog.closeDialog()) {
					View v0 = findViewById(R.id.second_control_bar);
					if (v0 != null) {
						MenuPanelDialog.showDialog(this, playerController, model, Gravity.START | Gravity.BOTTOM, v0.getWidth(), 0);
					}
				}
				break;
			}
			// Only flips the flag. modeListener reacts to the change and applies it through
			// updateExamMode.
			case R.id.player_exam_button: {
				ModeController.instance().setExamMode(!ModeController.instance().isExamMode());
				break;
			}
            case R.id.player_tutor_button: {
                // A product without MIDI shows a notice. With MIDI, a ready device toggles tutor
                // mode; without a device, the setup prompt opens, and its result comes back
                // through onActivityResult.
                if (!playerController.isMidiEnabled()) {
                    AlertDialogUtils.showDialog(this, R.drawable.ic_popup_info, R.drawable.bg_dialog_solid, null,
                            getString(R.string.player_tutor_notice_no_function), null, null, null,
                            getString(R.string.global_button_confirm), null, true);
                } else {
                    if (midiDeviceManager.isReady()) {
                        toggleTutorMode();
                    } else {
                        showTutorDeviceSettingDialog();
                    }
                }
				break;
            }
			case R.id.player_setting_button:
				goToPlayerBackgroundSettings();
				break;
			case R.id.player_save_pic_button:
				// Saving is allowed only when the product's music files report a download flag of
				// 1. Any other value shows a short toast.
				if(model.getProduct(playerController.getProductIndex()).getMusicFiles().getCanDownloadMusic()==1){
					SavePicUtils.saveAndDecryptePic(model,playerController.getProductIndex());
				}else{
					Toast toast = Toast.makeText(GartetorApplication.mContext,R.string.download_unavailable,Toast.LENGTH_SHORT);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast((Toast) toast);
					}
				}
				break;
			case R.id.player_share_button: {
				// The share entity is built on every tap, but it is used only while no share
				// action exists. mShareAction is cleared on a product switch in onStatusUpdate and
				// closed on a MIDI connection change.
				if (playerController.isReady()) {
					if (playerController.getProductIndex() >= 0) {
						ProductV3 product = model.getProduct(playerController.getProductIndex());
						ShareEntity shareEntity = new ShareEntity(UserUtils.getUser(this).getNickName(),
								1, product.getProductId(), product.getTitle(), product.getDescription(),
								product.getCover());

						// create the share action only once per product
						if (mShareAction == null) {
							mShareAction = UShareUtiles.showShareDialog(this, shareEntity, new UShareUtiles.CustomShareListener(this));
						}

						mShareAction.open(UShareUtiles.getShareBoardConfig(this));
					}
				}
				break;
			}
		}
	}

    /**
     * The single button opens MidiDeviceActivity for a result with REQUEST_CODE_CONNECT, which
     * onActivityResult checks to turn tutor mode on.
     */
    private void showTutorDeviceSettingDialog() {
        AlertDialogUtils.showDialog(this, R.drawable.ic_popup_info, R.drawable.bg_dialog_solid, null,
                getString(R.string.tutor_dialog_no_device_title), null, null,
                null, getString(R.string.tutor_dialog_setting_button), new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        Intent midiIntent = new Intent(Intent.ACTION_VIEW);
                        midiIntent.setClass(PlayerActivityV2.this, MidiDeviceActivity.class);
                        startActivityForResult(midiIntent, MidiDeviceActivity.REQUEST_CODE_CONNECT);
                    }
                }, true);
    }

    /**
     * Flips between off and mode 1; any other mode is left as it is. Turning tutor mode on resets
     * playback to the start. Buttons and views are refreshed in both cases.
     */
    private void toggleTutorMode() {
        switch(tutorManager.getMode()) {
            case TutorManager.MODE_OFF:
                tutorManager.setMode1();
                break;
            case TutorManager.MODE_1:
                tutorManager.setModeOff();
                break;
        }
        // reset playback when tutor mode is on
        if (tutorManager.getMode() != TutorManager.MODE_OFF) {
            playerController.reset();
        }
        updateButtonFunctionality();
        updateViews();
    }

	private void goToPlayerBackgroundSettings(){
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setClass(getApplicationContext(), PlayerBackgroundsActivity.class);
		startActivity(intent);
	}

	/**
	 * Runs after modeListener has paused playback. Entering exam mode saves the mixer switches,
	 * disables solo and click, and forces the accompaniment on at its default volume. It also
	 * clears replay, collapses both panels, clears looping, and restarts from the top with the
	 * cursor hidden and touch locked. Leaving restores solo, click and the saved switches, shows
	 * the cursor and unlocks touch; replay and loop settings are not restored.
	 */
	private void updateExamMode() {
		if (ModeController.instance().isExamMode()) {
			playerController.saveMusicSwitchStatus();
			playerController.setSoloEnable(false);
			playerController.setClickEnable(false);

			// make sure accompaniments are on, and reset their volume
			playerController.setAccOn(true);
			final int accIndex = playerController.getAccIndex();
			// An accompaniment index of -1 means there is none, so no volume is set.
			if(accIndex != -1) {
				playerController.setVolume(accIndex, playerController.getDefaultVolume(accIndex));
			}

			if (playerController.isReplay()) {
				playerController.setReplay(false);
			}
			if (volumeList.isExpand()) {
				volumeList.toggleExpand();
			}
			if (playlistPanel.isExpand()) {
				playlistPanel.toggleExpand();
			}
			if (playerController.getLoopMode() != PlayerController.LOOP_MODE_NONE) {
				playerController.setLoopMode(PlayerController.LOOP_MODE_NONE);
			}

			playerController.reset();
			playerController.play(PlayConfig.ID_DEFAULT_PLAY_CONFIG);

			ModeController.instance().setCursorVisible(false);
			ModeController.instance().setTouchLock(true);
		} else {
			// restore solo and click tracks
			playerController.setSoloEnable(true);
			playerController.setClickEnable(true);

			// restore previous mixer setting
			playerController.restoreMusicSwitchStatus();

			ModeController.instance().setCursorVisible(true);
			ModeController.instance().setTouchLock(false);
		}
	}

	/**
	 * Recomputes enabled states from the model, the controller, the mode and the tutor. The six
	 * general buttons share one rule; BPM, exam, tutor, reset, repeat and more each have their
	 * own. Play is enabled when the sheet pager reports it is playable.
	 */
	private void updateButtonFunctionality() {
		View[] views = new View[] {
				replayButton,
				shareButton,
				noteButton,
				transposeButton,
				tuneButton,
				settingButton
		};
		for (View v : views) {
			if (v != null) {
				v.setEnabled(PlayerUtils.isButtonEnabled(model, playerController, ModeController.instance(), tutorManager));
			}
		}

		if (bpmButton != null) {
			bpmButton.setEnabled(PlayerUtils.isBpmButtonEnabled(model, playerController, ModeController.instance()));
		}
		if (examButton != null) {
			examButton.setEnabled(PlayerUtils.isExamButtonEnabled(model, playerController, tutorManager));
		}
		if (tutorButton != null) {
			tutorButton.setEnabled(PlayerUtils.isTutorButtonEnabled(playerController, ModeController.instance()));
		}
		if (resetButton != null) {
			resetButton.setEnabled(PlayerUtils.isResetButtonEnabled(playerController, ModeController.instance()));
		}
		if (repeatButton != null) {
			repeatButton.setEnabled(PlayerUtils.isRepeatButtonEnabled(playerController, ModeController.instance()));
		}
		if (moreButton != null) {
			moreButton.setEnabled(PlayerUtils.isMoreButtonEnabled(playerController, ModeController.instance(), tutorManager));
		}
		if (playButton != null) {
			playButton.setEnabled(sheetListView.isPlayable());
		}
	}

	/**
	 * Returns early until the controller is ready. It then shows the controller's tune, transpose
	 * and BPM, the play or stop icon, the exam, note and tutor selection, and the loop icon.
	 * Finally it passes every button to PlayerUtils.updateViewEnable.
	 */
	private void updateViews() {
		if (playerController == null || !playerController.isReady()) {
			return;
		}

		if (replayButton != null) {
			replayButton.setSelected(playerController.isReplay());
		}

		// The indicator shows the current tune only while the reference tone plays; tapping it
		// stops the tone.
		if (PlayTone.isPlayingTone()) {
			tuneIndicator.setVisibility(View.VISIBLE);
			tuneIndicator.setText(String.valueOf(playerController.getTune()));
		} else {
			tuneIndicator.setVisibility(View.GONE);
		}

		if (tuneText != null) {
			tuneText.setText(String.valueOf(playerController.getTune()));
		}
		if (transposeText != null) {
			transposeText.setText(String.valueOf(playerController.getTranspose()));
		}
		if (bpmButton != null) {
			bpmButton.setText(String.valueOf(playerController.getBpm()));
			// Selected when the tempo differs from the default. For example, with a default of 120
			// and a current 90, the button reads 90 and is selected.
			bpmButton.setSelected(playerController.getBpm() != playerController.getDefaultBpm());
		}

		playButton.setImageResource(playerController.isPlaying() ? R.drawable.ic_sheet_tool_stop_states : R.drawable.ic_sheet_tool_play_states);
		if (examButton != null) {
			examButton.setSelected(ModeController.instance().isExamMode());
		}

		if (noteButton != null) {
			noteButton.setSelected(NoteController.instance(this).isEnabled());
		}

		if (repeatButton != null) {
			// Each of the three loop modes has an icon. Any other value leaves the current icon.
			switch (playerController.getLoopMode()) {
				case PlayerController.LOOP_MODE_NONE:
					repeatButton.setImageResource(R.drawable.ic_sheet_tool_not_repeat_song);
					break;
				case PlayerController.LOOP_MODE_SINGLE:
					repeatButton.setImageResource(R.drawable.ic_sheet_tool_repeat_song_1_p);
					break;
				case PlayerController.LOOP_MODE_ALL:
					repeatButton.setImageResource(R.drawable.ic_sheet_tool_repeat_song_p);
					break;
			}
		}

		if (tutorButton != null) {
			// Mode values other than off and mode 1 leave the tutor button's selection unchanged.
			switch (tutorManager.getMode()) {
				case TutorManager.MODE_OFF:
					tutorButton.setSelected(false);
					break;
				case TutorManager.MODE_1:
					tutorButton.setSelected(true);
					break;
			}
		}
		PlayerUtils.updateViewEnable(bpmButton, replayButton, resetButton, repeatButton, tutorButton, examButton, shareButton, noteButton, transposeButton, tuneButton, settingButton, moreButton, playButton);

	}

	/**
	 * For each changed product whose id is in the model's list, finds its position and asks the
	 * model to refresh that index. A null product list, or a null or empty id list, returns early.
	 * indexOf gives the first position, and the SparseArray key means an id listed twice still
	 * refreshes only its first index, once.
	 */
	@Override
	protected void onProductChanged(List<ProductV3> productList) {
		if (productList == null || model.getProductIdList() == null || model.getProductIdList().isEmpty()) return;

		List<String> productIdList = model.getProductIdList();
		SparseArray<String> productMap = new SparseArray<>();

		for (ProductV3 product : productList) {
			for (String uuid : productIdList) {
				if (uuid.equals(product.getProductId())) {
					int index = productIdList.indexOf(uuid);
					productMap.put(index, product.getProductId());
				}
			}
		}

		if (productMap.size() > 0) {
			for (int i = 0; i < productMap.size(); i++) {
				int key = productMap.keyAt(i);
				model.updateProductStatus(key);
			}
		}
	}

	// receiver for user preference settings update notice
	private BroadcastReceiver settingsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (model != null) {
				model.updateSettings();
			}
		}
	};


	// listener for scrolling of music sheet on top
	private SheetRecyclerView.UpdateListener sheetViewListener = new SheetRecyclerView.UpdateListener() {
		// Runs when the pager settles on another product. Nothing happens if the controller
		// already holds that index, or if the target product's status is not in-device.
		@Override
		void onProductIndexChanged(int productIndex) {
			// switch product when swipe left/right
			if (playerController.getProductIndex() != productIndex) {
				// The swipe switches the player only to a product in the device, the same status
				// productController.play opens in the player. The previous playing state is
				// carried over.
				if (model.getProduct(productIndex).getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
					boolean playing = false;
					if (playerController.isPlaying()) {
						playerController.pause();
						playing = true;
					}
					playerController.setProductIndex(productIndex, playing);
				}
			}
		}


		@Override
		void onPageIndexChanged(int pageIndex) {
			updateButtonFunctionality();
			updateViews();
			if (playerController.isPlaying()) {
				pageScrolled = !sheetListView.isBeatVisible(pageIndex, playerController.getPlayingBeat());
			} else {
				pageScrolled = false;
			}
		}

		@Override
		void onPageChanged() {
			updateButtonFunctionality();
			updateViews();
		}
	};

	// listener for play controller events
	private PlayerController.UpdateListener playerListener = new SimplePlayerControllerListener() {
		// Runs on each beat. At a page boundary, the flip is posted to the pager and done only if
		// auto turn is on. Unless the user has scrolled away, the sheet follows the beat; after a
		// manual scroll it waits until the beat is visible again. Pre-count text and progress
		// update on every beat.
		@Override
		public void onPlayingBeatUpdate(final int productIndex, final Beat playingBeat) {
			if (sheetListView == null) {
				return;
			}

			if (playerController.shouldFlipPage(playingBeat)) {
				sheetListView.post(new Runnable() {
					@Override
					public void run() {
						if (model.isAutoTurnPage()) {
							sheetListView.flipPage(productIndex, playingBeat);
						}
					}
				});
			}

			if (pageScrolled) {
				if (sheetListView.isBeatVisible(productIndex, playingBeat)) {
					pageScrolled = false;
				}
			} else {
				if (model.isAutoTurnPage()) {
					sheetListView.scrollToBeat(productIndex, playingBeat);
				}
			}

			preCountStringView.post(new Runnable() {
				@Override
				public void run() {
					ModeController controller = ModeController.instance();
					// Pre-count text shows only while playing with the cursor visible, so it stays
					// hidden in exam mode, where the cursor is turned off.
					if (playingBeat.getPreCount() != null &&
							playerController.isPlaying() &&
							controller.isCursorVisible()) {
						preCountStringView.setVisibility(View.VISIBLE);
						preCountStringView.setText(playingBeat.getPreCountString());
					} else {
						preCountStringView.setVisibility(View.GONE);
					}
				}
			});

			if (progressView != null) {
				// The cast to float makes this a fractional division. For example, time 30 over
				// duration 120 gives 0.25.
				progressView.setProgress((float) playingBeat.getTime() / playerController.getDuration());
			}
		}

		@Override
		public void onStatusUpdate() {
			boolean ready = playerController.isReady();
			int playingIndex = playerController.getProductIndex();
			// This block runs once per product switch, on the first ready status for a new index.
			// It logs the previous product as closed, the new one as opened, hands the BPM to the
			// tutor, drops exam mode and the previous product's share action.
			if (ready && currentProductIndex != playingIndex) {
				// -1 means no product was open yet, so the first ready status logs only an open,
				// not a close.
				if (currentProductIndex != -1) {
					LogUtils.onProductClose();
				}
				currentProductIndex = playingIndex;
				LogUtils.onProductOpen(model, currentProductIndex);
                // The tutor's tempo is set only here, on a product switch; later tempo changes are
                // not passed to it in this class.
                tutorManager.setBPM(playerController.getBpm());
                tutorManager.resetMidiNoteList();
                if (ModeController.instance().isExamMode()) {
					ModeController.instance().setExamMode(false);
				}
				mShareAction = null;
			}

			// Runs on every status update, ready or not. updateViews returns early while the
			// controller is not ready.
			updateButtonFunctionality();
			updateViews();
		}

		// Each play start clears the tutor's notes, so grading covers only the current run.
		@Override
		public void onPlay(int productIndex) {
			LogUtils.onProductPlay(model, productIndex);
            tutorManager.resetMidiNoteList();
		}

		@Override
		public void onPause(int productIndex) {
			LogUtils.onProductPause();
		}

		// When playback stops, any exam mode ends. In tutor mode 1 a result dialog opens: one
		// button clears the notes, resets and plays again, and the other shares the current
		// product with the tutor's grade.
		@Override
		public void onStop(int productIndex) {
			LogUtils.onProductStop();
			if (ModeController.instance().isExamMode()) {
				ModeController.instance().setExamMode(false);
			}
            if (tutorManager.getMode() == TutorManager.MODE_1) {
                tutorManager.showResultDialog(PlayerActivityV2.this, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        tutorManager.resetMidiNoteList();
                        playerController.reset();
                        playerController.play();
                    }
                }, new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        float grade = tutorManager.getGrade();
                        ProductCardUtils.shareProductWithGrade(PlayerActivityV2.this, model.getProduct(playerController.getProductIndex()), grade);
                    }
                });
            }
        }

		@Override
		public void onMidiNote(List<MidiNote> midiNoteList) {
            if (tutorManager != null) {
                if (tutorManager.getMode() == TutorManager.MODE_1) {
                    // Notes from the player controller are passed as the tutor's and only in mode
                    // 1. Device notes below are passed as the student's in any mode but off.
                    tutorManager.onMidiNoteIn(TutorManager.ID_DEVICE_TUTOR, midiNoteList);
                }
            }
		}

    };

	// listener to handle click events other components
	private ProductController productController = new ProductController() {
		// Called by the sheet pager and playlist panel with an index into the model's list. After
		// the intent is started, an expanded playlist collapses.
		@Override
		public void play(int productIndex) {
			ProductV3 product = model.getProduct(productIndex);

			// start player activity when click on playlist item panel
			Intent intent = null;

			// A product in the device opens in a player intent for the same id list. Any other status
			// opens the product detail page. Exam mode is turned off first.
			if (product.getStatus() == ProductV3.PRODUCT_STATUS_IN_DEVICE) {
				if (ModeController.instance().isExamMode()) {
					ModeController.instance().setExamMode(false);
				}
				intent = ProductCardUtils.getPlayerIntent(PlayerActivityV2.this, model.getProductIdList(), productIndex);
			} else {
				intent = ProductCardUtils.gotoProductDetail(PlayerActivityV2.this, product.getProductId(), true);
			}

			startActivity(intent);

			if (playlistPanel.isExpand()) {
				playlistPanel.toggleExpand();
			}
		}

		// Delegates the download of the product at that index to the superclass's product
		// controller.
		@Override
		public void download(int productIndex) {
			ProductV3 product = model.getProduct(productIndex);
			getProductController().onProductDownloadClicked(product);
		}

		// Status 0 goes to purchase, 5 to the free-product handler and 7 to receive. Any other
		// status does nothing.
		@Override
		public void purchase(int productIndex) {
			ProductV3 product = model.getProduct(productIndex);
			switch (product.getStatus()) {
				case 0:
					getProductController().onProductPurchaseClicked(product);
					break;
				case 5:
					getProductController().onFreeProductClicked(product);
					break;
				case 7:
                    getProductController().onProductReceiveClicked(product);
					break;
			}
		}
	};

	// listener for bluetooth headset update
	private BluetoothProfileManager.UpdateListener bluetoothProfileListener = new BluetoothProfileManager.UpdateListener() {
		// Only the audio connection status item matters. A connected device sets a 200 ms delay
		// and any other state sets 0. The value is stored only, and the controller read it at
		// setup.
		@Override
		void onItemUpdate(int item) {
			if (item == BluetoothProfileManager.ID_ITEM_FP90AUDIO_CONNECTION_STATUS) {
                long delay = 0;

                BluetoothProfileManager manager = BluetoothProfileManager.instance(getApplicationContext());
                if (manager.isFP90AudioConnected()) {
                    delay = 200;
                }

                if (audioDeviceDelay != delay) {
                    audioDeviceDelay = delay;
                }
			}
		}
	};

    // listener for note controller events
    private NoteController.UpdateListener noteListener = new NoteController.UpdateListener() {
		// Left and right page events from the note controller move the sheet pager one page back
		// or forward. Status updates refresh the views.
		@Override
		void onLeftPage() {
			sheetListView.scrollToPreviousPage();
		}

		@Override
		void onRightPage() {
			sheetListView.scrollToNextPage();
		}

		@Override
		void onStatusUpdate() {
			updateViews();
		}
	};

	// listener for switch between normal mode and exam mode
	private ModeController.UpdateListener modeListener = new ModeController.UpdateListener() {
		// Exam mode changes are posted to the handler. They are skipped while the controller is
		// not ready; otherwise playback pauses before the mode is applied and the toolbar
		// refreshed.
		@Override
		void onItemUpdate(int item) {
			if (item == ModeController.ID_ITEM_EXAM_MODE) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!playerController.isReady()) {
							return;
						}
						if (playerController.isPlaying()) {
							playerController.pause();
						}

						updateExamMode();
						updateButtonFunctionality();
						updateViews();
					}
				});
			}
		}
	};

	private MidiDeviceManager.UpdateListener midiDeviceListener = new MidiDeviceManager.UpdateListener(){
        // Notes from a connected device reach the tutor as the student's in every mode but off.
        // This pairs with onMidiNote, which passes the player's notes as the tutor's.
        @Override
        protected void onMidiNoteIn(String address, List<MidiNote> midiNoteList) {
            if (tutorManager != null) {
                if (tutorManager.getMode() != TutorManager.MODE_OFF) {
                    tutorManager.onMidiNoteIn(TutorManager.ID_DEVICE_STUDENT, midiNoteList);
                }
            }
        }

        @Override
        protected void onConnectionStatusChanged() {
			if (mShareAction != null) {
				mShareAction.close();
			}
			if (!midiDeviceManager.isReady()) {
                if (tutorManager != null && tutorManager.getMode() != TutorManager.MODE_OFF) {
                    toggleTutorMode();
                }
            }
        }
	};
}
