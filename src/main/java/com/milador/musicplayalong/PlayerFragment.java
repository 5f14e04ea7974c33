/*
 * Drives the play-along screen. onCreate builds a PlayController. Its callbacks for beat updates,
 * replay range, PvPlayer changes, readiness, stop and setting changes mostly go through mHandler
 * to refresh the sheet pager adapter, the mixer rows and the title-bar buttons. onCreateView wires
 * the title bar, the mixer, sheet-index and info side panels, the tune, tempo and transpose
 * dialogs, the draggable demo player and a note-editing mode. Pen state in that mode is shared
 * across pages and copied onto each SheetView that enters edit mode. Sheet taps pass through a
 * GestureDetector into onSheetClicked, which seeks, sets a replay beat or switches the practice
 * segment. mSheetAdapter exists only once onReady has run, and the setup in onCreate,
 * onCreateView, onResume, onPause and onDestroy runs only when mProfile was set through
 * newInstance.
 */
package com.milador.musicplayalong;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.commons.SharedPrefManager;
import com.milador.musicplayalong.music.Beat;
import com.milador.musicplayalong.music.MusicInfo;
import com.milador.musicplayalong.music.MusicPlayerView;
import com.milador.musicplayalong.music.NotePenColorPaletteDialog;
import com.milador.musicplayalong.music.NotePenStrokeWidthDialog;
import com.milador.musicplayalong.music.PlayController;
import com.milador.musicplayalong.music.PvPlayer;
import com.google.android.gms.analytics.Tracker;

public class PlayerFragment extends Fragment  {

	private static final String TAG = "PlayerFragment";
	/**
	 * Length of the side-panel animations in milliseconds; used for both the width animations and
	 * the info fade.
	 */
	private static final int SUB_PANEL_LAYOUT_DURATION = 100;
	
	private UserProfile mProfile;
	private MusicInfo mMusicInfo;
	private TitleBarView mTitleBar;
	private RepeatButton mRepeatButton;
	private ToggleButton mReplayButton;
	private ToggleButton mPlayButton;
	private Button mResetButton;
	
	private ToggleButton mMixerButton;
	private LinearLayout mMixerContainer;
	
	private FrameLayout mInfoContainer;
	private ToggleButton mInfoButton;
	
	/**
	 * True when the auto-sleep setting is off. readSetting sets it on resume, and onPause uses it
	 * to clear FLAG_KEEP_SCREEN_ON again.
	 */
	private boolean mWakeLock;
	private Tracker mTracker;
	/**
	 * One-shot flag, so the play use record is sent only on the first play of this fragment
	 * instance.
	 */
	private boolean mPlayed;
	
	private ToggleButton mNoteButton;
	private ViewGroup mTitleBarView;
	private ViewGroup mNoteTitleBarView;
	/**
	 * Eraser versus pen selection, kept here so it carries over when the note controls move to
	 * another page.
	 */
	private boolean mNotePenEraserEnabled = false;
	/**
	 * One listener instance serves every note title-bar button, so its tracked dialog is shared
	 * among them.
	 */
	private NoteControlListener mNoteControlToggleListener = new NoteControlListener();
	
	/**
	 * Set in onCreate to a color resource; later replaced by the palette choice.
	 */
	private int mNotePenColor;
	/**
	 * Stroke width in pixels, converted from 5 dp in onCreate. It also sets the diameter of the
	 * size preview dot.
	 */
	private float mNotePenStrokeWidth;
	
	private ToggleButton mRecordButton;
	private ToggleButton mTuneButton;
	private TextView mTuneIndicator;
	private ToggleButton mTempoButton;
	private ToggleButton mTransposeButton;
	private ToggleButton mSheetIndexButton;
	private LinearLayout mSheetIndexContainer;

	private TransposeDialog mTransposeDialog;
	private TempoDialog mTempoDialog;

	private TuneDialog mTuneDialog;
	/**
	 * Handed unchanged to the PlayController constructor in startPlayer.
	 */
	private int mAudioProcessorType;
	private ViewGroup mRootView;
	private MusicPlayerView mDemoPlayer;
	private MusicSheetViewPager mSheetFlipper;
	/**
	 * Created in onCreate before startPlayer, because player callbacks post into it. onDoubleTap
	 * and onDestroy clear every message queued on it, not only their own.
	 */
	private Handler mHandler;
	private PlayController mPlayer;
	private SheetViewPagerAdapter mSheetAdapter;
	private AnalyticManager analyticManager;
	
	/**
	 * Handles the note-mode title bar. The size toggle goes through onCheckedChanged and the other
	 * note buttons through onClick. Each call acts on the sheet that is current at that moment.
	 */
	private class NoteControlListener implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
		/**
		 * At most one pen dialog, palette or stroke width, is tracked. Opening a new one dismisses
		 * the previous one.
		 */
		private Dialog mOpenDialog;
		
		public void closeOpenDialog() {
			if (mOpenDialog!=null && mOpenDialog.isShowing()) {
				mOpenDialog.dismiss();
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Captured at toggle time, so the dismiss listener below writes the width to this
			// sheet even if the page changed meanwhile.
			final SheetView currentSheet = mSheetAdapter.getCurrentSheetImage();
			switch(buttonView.getId()) {
			case R.id.note_size_button:
				if (isChecked) {
					final NotePenStrokeWidthDialog chooser = new NotePenStrokeWidthDialog(getActivity(), (ToggleButton) buttonView, mNotePenStrokeWidth);
					chooser.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mNotePenStrokeWidth = chooser.getSelectedStrokeWidth();
							currentSheet.setNotePenStrokeWidth(mNotePenStrokeWidth);
							updateNoteTitleBarViewStatus();
						}
					});
	
					Window window = chooser.getWindow();
					// NOT_TOUCH_MODAL lets touches outside the dialog reach the sheet window
					// behind it. WATCH_OUTSIDE_TOUCH still reports those outside touches to the
					// dialog, and clearing DIM_BEHIND keeps the sheet fully visible.
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
					window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	
					chooser.show();
	
					// The new dialog is shown first. closeOpenDialog still sees the old one in
					// mOpenDialog, so only the old one is dismissed before the field is replaced.
					closeOpenDialog();
					mOpenDialog = chooser;
				} else {
					// Unchecking closes whatever pen dialog is open, even if it is the color
					// palette.
					closeOpenDialog();
				}
				break;
			}
		}
		
		@Override
		public void onClick(View v) {
			final SheetView currentSheet = mSheetAdapter.getCurrentSheetImage();
			int nextPage;
			switch(v.getId()) {
			case R.id.note_pen_button:
				// The activated state of the pen and eraser buttons is the only visual cue of the
				// mode; the two are always set opposite.
				v.setActivated(true);
				mNoteTitleBarView.findViewById(R.id.note_eraser_button).setActivated(false);
				final NotePenColorPaletteDialog palette = new NotePenColorPaletteDialog(getActivity(), mNotePenColor);
				palette.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mNotePenColor = palette.getSelectedColor();
						currentSheet.setNotePenColor(mNotePenColor);
						updateNoteTitleBarViewStatus();
					}
				});
				
				Window window = palette.getWindow();
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
				palette.show();
				
				closeOpenDialog();
				
				mOpenDialog = palette;
				// Choosing the pen leaves eraser mode on the current sheet. The palette opens
				// immediately so a color can be picked.
				mNotePenEraserEnabled = false;
				currentSheet.setNoteEraseMode(mNotePenEraserEnabled);
				break;
			case R.id.note_eraser_button:
				// Selecting the eraser closes any open dialog, because none applies to erasing.
				v.setActivated(true);
				mNoteTitleBarView.findViewById(R.id.note_pen_button).setActivated(false);
				
				closeOpenDialog();
				
				mNotePenEraserEnabled = true;
				currentSheet.setNoteEraseMode(mNotePenEraserEnabled);
				break;
			case R.id.note_back_button:
				currentSheet.undo();
				break;
			case R.id.note_cancel_button:
				currentSheet.clearNote();
				break;
			case R.id.note_previous_button:
				// Edit mode is turned off on the sheet being left. The new sheet receives the full
				// pen state, because each SheetView holds its own pen settings.
				currentSheet.setEditMode(false);
				
				// Clamped at 0. On page 0 the pager stays put and the same sheet is put back into
				// edit mode.
				nextPage = Math.max(mSheetFlipper.getCurrentItem()-1, 0);
				mSheetFlipper.setCurrentItem(nextPage);
				// This relies on the adapter reporting the newly selected page right after
				// setCurrentItem returns.
				final SheetView newSheet = mSheetAdapter.getCurrentSheetImage();
				newSheet.setEditMode(true);
				newSheet.setNotePenColor(mNotePenColor);
				newSheet.setNotePenStrokeWidth(mNotePenStrokeWidth);
				newSheet.setNoteEraseMode(mNotePenEraserEnabled);
				break;
			case R.id.note_next_button:
				currentSheet.setEditMode(false);

				nextPage = mSheetFlipper.getCurrentItem()+1;
				// Clamped to the last page. With 3 pages on page 2, min(3, 2) keeps it at 2.
				nextPage = Math.min(nextPage, mSheetAdapter.getCount() -1);
				mSheetFlipper.setCurrentItem(nextPage);
				final SheetView nextSheet = mSheetAdapter.getCurrentSheetImage();
				nextSheet.setEditMode(true);
				nextSheet.setNotePenColor(mNotePenColor);
				nextSheet.setNotePenStrokeWidth(mNotePenStrokeWidth);
				nextSheet.setNoteEraseMode(mNotePenEraserEnabled);
				break;
			}
		}
	}
	
	/**
	 * Passes state through private setters, not an arguments Bundle. An instance made by the
	 * no-argument constructor keeps mProfile null and skips all its player and view setup.
	 */
	public static PlayerFragment newInstance(final UserProfile profile, final MusicInfo musicInfo, final int audioProcessorType) {
		final PlayerFragment fragment = new PlayerFragment();
		fragment.setUserProfile(profile);
		fragment.setMusicInfo(musicInfo);
		fragment.setAudioProcessorType(audioProcessorType);
		
		return fragment;
	}
	
	private void setMusicInfo(final MusicInfo musicInfo) {
		mMusicInfo = musicInfo;
	}
	
	private void setUserProfile(final UserProfile profile) {
		mProfile = profile;
	}
	
	private void setAudioProcessorType(final int audioProcessorType) {
		mAudioProcessorType = audioProcessorType;
	}
	
	/**
	 * The listener mostly posts its work to mHandler so view updates run on the thread that
	 * created the handler. onUpdateMixer runs updateMixer directly, and onReady does most of its
	 * work directly.
	 */
	private void startPlayer() {
		mPlayer = new PlayController(getActivity(), mMusicInfo, mAudioProcessorType, new PlayController.OnUpdateListener() {
			@Override
			public void onUpdate(final Beat beat) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						mSheetAdapter.updatePlayingPage(beat);
						// The playing page is updated before the beat marker, and isFlipPage tells
						// the adapter whether to follow the beat onto a new page.
						mSheetAdapter.updatePlayingBeat(beat, mPlayer.isFlipPage());
						updateMixerSoundMeter();
					}
				});
			}

			@Override
			public void onUpdateReplayBeats(final boolean enabled, final Beat start, final Beat end) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Replay updates can arrive before onReady has built the adapter, hence
						// the null check.
						if (mSheetAdapter!=null) {
							mSheetAdapter.clearReplayLineView();
							if (enabled) mSheetAdapter.initReplayLine(start, end);
						}
					}
				});
			}

			@Override
			public void onUpdatePvPlayer(final PvPlayer pvPlayer, final boolean pvPlayerChanged) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mSheetAdapter.updatePvPlayer(pvPlayer);
						if (pvPlayerChanged) {
							// The -1 maps the song's silent-instrument number to a zero-based
							// mixer row. A value of 2 silences row 1, and 0 gives -1, which
							// matches no row, so every row is unsilenced.
							silentMixer(pvPlayer.getSong().getSilentInst()-1);
						}
					}
				});
			}

			@Override
			public void onReady(final PlayController controller) {
				Log.i(TAG, "onReady");
				
				final String[] sheets = mMusicInfo.getSheets();
				// The adapter is created only here, so code that runs before onReady must not use
				// mSheetAdapter.
				mSheetAdapter = new SheetViewPagerAdapter(getActivity(), mSheetFlipper, sheets, mPlayer, mMusicInfo);
				// Waits for the pager's first layout so the sheet's image matrix holds its real
				// fitted scale and offset. MusicInfo stores these, presumably to map touch points
				// to beats. The listener then removes itself, so this runs once, and seeks to the
				// first page.
				mSheetFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final SheetView view = mSheetAdapter.getCurrentSheetImage();
						// Android matrices are 3x3, so getValues fills 9 floats; only the X scale
						// and the two translations are read.
						final float[] m = new float[9];
						view.getImageMatrix().getValues(m); 
						final float scale = m[Matrix.MSCALE_X];
						final float transX = m[Matrix.MTRANS_X];
						final float transY = m[Matrix.MTRANS_Y];
						mMusicInfo.updateScale(scale, transX, transY);
						Log.i(TAG, "scale = "+scale);
			
						removeOnGlobalLayoutListener(mSheetFlipper, this);
						
						goToFirstPage();
					}
					
				});

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The player's repeat flag is brought in line with the button's current
						// state once the player is ready.
						controller.setRepeat(mRepeatButton.isOn());
					}
				});
				
				// Mixer rows were inflated in onCreateView, one per entry of getMusic. Row i is
				// bound to track i of the player.
				for (int i=0; i<mMixerContainer.getChildCount(); i++) {
					final MixerLinearLayout mixerLayout = (MixerLinearLayout) mMixerContainer.getChildAt(i);
					mixerLayout.setup(mMusicInfo, i, mPlayer);
				}
				
				updateButtons();

				// In practice mode the instrument of the segment under the current beat is muted
				// from the start.
				if (mMusicInfo.isPractice()){
					final PvPlayer currentPvPlayer = mPlayer.getPvPlayerByBeat(mPlayer.getPlayingBeat());
					if (currentPvPlayer!=null) silentMixer(currentPvPlayer.getSong().getSilentInst()-1);
				}
			}


			@Override
			public void onStop() {
				mHandler.post(new Runnable() { 
					@Override
					public void run() {
						mPlayButton.setChecked(false);
					}
				});
			}

			@Override
			public void onSettingUpdate() {
				mHandler.post(new Runnable() { 
					@Override
					public void run() {
						updateButtons();
					}
				});
			}

			@Override
			public void onUpdateMixer() {
				// Called directly, not posted through mHandler like the other callbacks.
				updateMixer();
			}
		});
	}
	
	/**
	 * Mirrors the player's tempo, transpose and tune onto their toggles. setChecked with the
	 * current state re-applies textOn/textOff so the new label shows. Activated marks a
	 * non-default value: tempo 1.0 shows "1.0x" inactive, while 0.8 shows "0.8x" activated. With
	 * the processor off, tempo and transpose are only dimmed to alpha 0.1.
	 */
	private void updateButtons() {
		if (mPlayer.isProcessorEnabled()) {
			final String tempo = String.valueOf(mPlayer.getTempo())+"x";
			mTempoButton.setTextOn(tempo);
			mTempoButton.setTextOff(tempo);
			mTempoButton.setChecked(mTempoButton.isChecked());
			if (mPlayer.getTempo()==1.0f) {
				mTempoButton.setActivated(false);
			} else {
				mTempoButton.setActivated(true);
			}
		} else {
			mTempoButton.setAlpha(0.1f);
		}
		
		if (mPlayer.isProcessorEnabled()) {
			final String transpose = String.valueOf(mPlayer.getTranspose());
			mTransposeButton.setTextOn(transpose);
			mTransposeButton.setTextOff(transpose);
			mTransposeButton.setChecked(mTransposeButton.isChecked());
			// A negative transpose picks the downward icon. For example, -2 shows "-2" on the down
			// background and is activated.
			if (mPlayer.getTranspose()>=0) mTransposeButton.setBackgroundResource(R.drawable.btn_player_titlebar_transpose);
			else mTransposeButton.setBackgroundResource(R.drawable.btn_player_titlebar_transpose_down);
			if (mPlayer.getTranspose()==0){
				mTransposeButton.setActivated(false);
			}else{
				mTransposeButton.setActivated(true);
			}
		} else {
			mTransposeButton.setAlpha(0.1f);
		}
				
		final String tune = String.valueOf(mPlayer.getTune());
		mTuneButton.setTextOn(tune);
		mTuneButton.setTextOff(tune);
		mTuneButton.setChecked(mTuneButton.isChecked());
		// Tune counts as changed when it differs from the product's own pitch, not from a fixed
		// value.
		if (mPlayer.getTune() == mMusicInfo.getProductFiles().getPitch()){
			mTuneButton.setActivated(false);
		}else{
			mTuneButton.setActivated(true);
		}
	}
	
	private void updateDemoButtons() {
		// The demo player is hidden while the main player plays, and shown again when it stops.
		if (mDemoPlayer!=null) mDemoPlayer.setVisibility(mPlayer.isPlaying()?View.GONE:View.VISIBLE);
	}

	/**
	 * Resets each mixer row's meter; the play listener runs this 200 ms after a pause.
	 */
	private void initMixerSoundMeter() {
		for (int i=0; i<mMixerContainer.getChildCount(); i++) {
			final MixerLinearLayout mixerLayout = (MixerLinearLayout) mMixerContainer.getChildAt(i);
			mixerLayout.initSoundMeter();
		}
	}
	
	private void updateMixerSoundMeter() {
		for (int i=0; i<mMixerContainer.getChildCount(); i++) {
			final MixerLinearLayout mixerLayout = (MixerLinearLayout) mMixerContainer.getChildAt(i);
			mixerLayout.updateSoundMeter();
		}
	}
	
	private void updateMixer() {
		for (int i=0; i<mMixerContainer.getChildCount(); i++) {
			final MixerLinearLayout mixerLayout = (MixerLinearLayout) mMixerContainer.getChildAt(i);
			mixerLayout.updateViews();
		}
	}
	
	/**
	 * Pauses first so the demo player and play toggle return to the stopped state, then releases
	 * the player for good. Called from onDestroy.
	 */
	private void stopPlayer() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			updateDemoButtons();
			mPlayButton.setChecked(false);
		}
		mPlayer.stopAndRelease();
	}
	
	private void goToFirstPage() {
		// The first beat depends on the selected sheet index, so switching parts changes where
		// "first page" is.
		mPlayer.seekToByBeat(mMusicInfo.getFirstBeat(mPlayer.getSheetIndex()));
	}
	
	/**
	 * removeGlobalOnLayoutListener is the pre-API-16 name of the same call; the version check
	 * picks whichever exists.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 	  
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){	  
	    if( Build.VERSION.SDK_INT < 16 ) {	  
	        v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	    }	  
	    else {	  
	        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	    }	  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (mProfile!=null) {
			mHandler = new Handler();
			// The player starts here, before any view exists. Callbacks that touch views rely on
			// onCreateView having run by the time they execute.
			startPlayer();
	
			// Obtain the configured default tracker for sending analytics.
			MyApplication application = (MyApplication) getActivity().getApplication();
			mTracker = application.getDefaultTracker();
	
			mNotePenColor = getResources().getColor(R.color.player_note_pen_color_3);
			mNotePenStrokeWidth = Utils.convertDpToPixel(5, getActivity());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProfile!=null) {
			// Pending posts are dropped before the player is released, so no queued runnable
			// touches views or the player afterwards.
			if (mHandler!=null) mHandler.removeCallbacksAndMessages(null);
			stopPlayer();
			mProfile.clearProduct(mMusicInfo, null);
		}
	}

	/**
	 * Draws the size button overlay as a filled oval in the pen color whose diameter is the stroke
	 * width. At 10 px that is a 10x10 circle. It then syncs the pen/eraser activation with
	 * mNotePenEraserEnabled.
	 */
	private void updateNoteTitleBarViewStatus() {
		final GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(mNotePenColor);
		shape.setSize((int) mNotePenStrokeWidth, (int) mNotePenStrokeWidth);
		final ImageView buttonOverlay = (ImageView) mNoteTitleBarView.findViewById(R.id.note_size_button_overlay);
		buttonOverlay.setImageDrawable(shape);
		
		mNoteTitleBarView.findViewById(R.id.note_eraser_button).setActivated(mNotePenEraserEnabled);
		mNoteTitleBarView.findViewById(R.id.note_pen_button).setActivated(!mNotePenEraserEnabled);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mProfile==null) return null;
		
		final View rootView = inflater.inflate(R.layout.fragment_player, container, false);
		mRootView = (ViewGroup) rootView;
				
		// Both title bars are inflated without a parent because they are swapped in and out of the
		// activity's TitleBarView. The normal bar is set in onResume and the note bar when the
		// pencil is checked.
		mNoteTitleBarView = (ViewGroup) inflater.inflate(R.layout.player_note_title_bar, null);
		mNoteTitleBarView.findViewById(R.id.note_pen_button).setOnClickListener(mNoteControlToggleListener);
		mNoteTitleBarView.findViewById(R.id.note_eraser_button).setOnClickListener(mNoteControlToggleListener);
		((ToggleButton) mNoteTitleBarView.findViewById(R.id.note_size_button)).setOnCheckedChangeListener(mNoteControlToggleListener);
		mNoteTitleBarView.findViewById(R.id.note_back_button).setOnClickListener(mNoteControlToggleListener);
		mNoteTitleBarView.findViewById(R.id.note_cancel_button).setOnClickListener(mNoteControlToggleListener);
		mNoteTitleBarView.findViewById(R.id.note_previous_button).setOnClickListener(mNoteControlToggleListener);
		mNoteTitleBarView.findViewById(R.id.note_next_button).setOnClickListener(mNoteControlToggleListener);
		
		mTitleBarView = (ViewGroup) inflater.inflate(R.layout.player_title_bar, null);

		// The Font Awesome asset supplies the icon glyphs shown as text on these buttons.
		final Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		TextView mixerText = (TextView) mTitleBarView.findViewById(R.id.mixer_button);
		mixerText.setTypeface(font);
		TextView resetText = (TextView) mTitleBarView.findViewById(R.id.reset_button);
		resetText.setTypeface(font);
		TextView playText = (TextView) mTitleBarView.findViewById(R.id.play_button);
		playText.setTypeface(font);
		TextView recordText = (TextView) mTitleBarView.findViewById(R.id.record_button);
		recordText.setTypeface(font);
		TextView tuneText = (TextView) mTitleBarView.findViewById(R.id.tune_button);
		// Tune, transpose, tempo and replay may be in either the title bar or the fragment layout.
		// Each is looked up in the title bar first, then in the root view.
		if(tuneText==null){
			tuneText = (TextView) mRootView.findViewById(R.id.tune_button);
		}
		tuneText.setTypeface(font);
		TextView transposeText = (TextView) mTitleBarView.findViewById(R.id.transpose_button);
		if(transposeText==null){
			transposeText = (TextView) mRootView.findViewById(R.id.transpose_button);
		}
		transposeText.setTypeface(font);
		TextView tempoText = (TextView) mTitleBarView.findViewById(R.id.tempo_button);
		if(tempoText==null){
			tempoText = (TextView) mRootView.findViewById(R.id.tempo_button);
		}
		tempoText.setTypeface(font);
		TextView replayText = (TextView) mTitleBarView.findViewById(R.id.replay_button);
		if(replayText==null){
			replayText = (TextView) mRootView.findViewById(R.id.replay_button);
		}
		replayText.setTypeface(font);
		TextView sheetIndexText = (TextView) mRootView.findViewById(R.id.sheet_index_button);
		sheetIndexText.setTypeface(font);
		TextView infoText = (TextView) mRootView.findViewById(R.id.info_button);
		infoText.setTypeface(font);
		TextView pencilText = (TextView) mRootView.findViewById(R.id.pencil_button);
		if(pencilText!=null)
			pencilText.setTypeface(font);
		
		mPlayButton = (ToggleButton) mTitleBarView.findViewById(R.id.play_button);
		mResetButton = (Button) mTitleBarView.findViewById(R.id.reset_button);
		mRepeatButton = (RepeatButton) mTitleBarView.findViewById(R.id.repeat_button);
		mReplayButton = (ToggleButton) mTitleBarView.findViewById(R.id.replay_button);

		if (mReplayButton==null) {
			mReplayButton = (ToggleButton) mRootView.findViewById(R.id.replay_button);
		}
						
		//設定練習貝斯的play按鈕
		if(mMusicInfo.isPractice()){
			// In practice mode play and reset are disabled and dimmed. Playback is then driven by
			// tapping segments on the sheet.
			mPlayButton.setEnabled(false);
			mPlayButton.setAlpha(0.3f);
		}
		
		// The isPlaying checks make this a no-op when the checked state is changed in code to
		// match the player. onStop, onReset and onPause all call setChecked(false) after or
		// without a pause.
		mPlayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "play");
				
				if (isChecked && !mPlayer.isPlaying()){
					mPlayer.play();
					
					// The use record goes out on the first play only; later plays in this fragment
					// send nothing.
					if (!mPlayed) {
						mPlayed = true;
						
						final UseRecord record = UseRecord.createPlayProductRecord(mMusicInfo.getProductFiles().getProductID());
						final UseRecordManager useRecordMgr = new UseRecordManager(getActivity());
						useRecordMgr.sendUseRecord(record);
					}
					
					updateDemoButtons();
				}

				if (!isChecked && mPlayer.isPlaying()) {
					mPlayer.pause();
					//back to precount
					final Beat playingBeat = mPlayer.getPlayingBeat();
					// On pause the player is moved back to the precount start for the current
					// beat, when MusicInfo has one.
					final Beat precountStartBeat = mMusicInfo.getPrecountStartBeat(playingBeat, mPlayer.getSheetIndex());
					if(precountStartBeat!=null)
						mPlayer.seekToByBeat(precountStartBeat);
					//back to precount(end)
					
					updateDemoButtons();
					
					// The meters are reset after a 200 ms delay, not immediately after the pause.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							initMixerSoundMeter();
						}
					}, 200);
				}
			}
		});
		
		//設定練習貝斯的reset按鈕
		if(mMusicInfo.isPractice()){
			mResetButton.setEnabled(false);
			mResetButton.setAlpha(0.3f);
		}
		
		mResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "reset");
				
				// The reset is posted instead of run inline, so it executes after the current
				// click dispatch finishes.
				mHandler.post(new Runnable() { 
					@Override
					public void run() {
						onReset();
					}
				});
			}
		});
		
		//設定練習貝斯的repeat按鈕
		if(mMusicInfo.isPractice()){
			// Practice mode enables a third "single" state on the repeat button.
			mRepeatButton.enableSingle(true);
		}
		
		// The three button states map onto two player flags: off clears both, on repeats the whole
		// piece, and single repeats only the current PvPlayer segment.
		mRepeatButton.setRepeatListener(new RepeatButton.RepeatListener() {
			public void onOff() {
				mPlayer.setRepeat(false);
				mPlayer.setRepeatPvPlayer(false);
			}
			
			public void onOn() {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "repeat");
				
				mPlayer.setRepeat(true);
				mPlayer.setRepeatPvPlayer(false);
			}
			
			public void onSingle() {
				mPlayer.setRepeat(false);
				mPlayer.setRepeatPvPlayer(true);
			}
		});
		
		mReplayButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "replay");
				
				mPlayer.setReplay(isChecked);
			}
		});
		
		mSheetFlipper = (MusicSheetViewPager) mRootView.findViewById(R.id.sheet_flipper);
		// All sheet touches go through this detector. Its return value decides whether the pager's
		// own onTouchEvent also gets the event.
		mSheetFlipper.setOnTouchListener(new View.OnTouchListener() {
			GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				
				@Override
				public boolean onDown(MotionEvent e) {
					final Point p = new Point((int) e.getX(), (int) e.getY());
					final PvPlayer pv = mMusicInfo.getPvPlayerByPoint(mSheetFlipper.getCurrentItem(), p, mPlayer.getSheetIndex());
					if (pv!=null && !pv.isDisabled()) {
						pv.press();
						mSheetAdapter.updatePvPlayer(pv);
						mPressedPvPlayer = pv;
					}
					return true;
				}

				// The segment currently shown pressed, kept so any later gesture outcome can
				// release it.
				private PvPlayer mPressedPvPlayer;
				
				private void cancelPressState() {
					// Posted so the unpress and redraw happen after the current touch event is
					// handled.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mPressedPvPlayer!=null) {
								mPressedPvPlayer.unPress();
								mSheetAdapter.updatePvPlayer(mPressedPvPlayer);
								mPressedPvPlayer = null;
							}
						}
					});
				}
				
				@Override
				public final boolean onSingleTapUp(MotionEvent e) {
					cancelPressState();
					
					final Point p = new Point((int) e.getX(), (int) e.getY());
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						onSheetClicked(p);
						}
					}, DOUBLE_CLICK_TIME_DELTA);
					
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					cancelPressState();

					final Point p = new Point((int) e.getX(), (int) e.getY());
					// Clears every pending message on mHandler, including queued player callbacks,
					// not only the pending single-tap action.
					mHandler.removeCallbacksAndMessages(null);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "onDoubleTap: "+p);
							// A double tap restarts the current practice segment in practice mode,
							// and otherwise does a full reset.
							if (mMusicInfo.isPractice()) {
								mPlayer.resetPvPlayer();
							} else {
								onReset();
							}
						}
					});
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					super.onLongPress(e);
					cancelPressState();
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					cancelPressState();
					return super.onScroll(e1, e2, distanceX, distanceY);
				}
			});
			// Zero delay, so the single-tap action is only queued, not held back for a double-tap
			// window.
			private static final long DOUBLE_CLICK_TIME_DELTA = 0;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		
		// One mixer row per music track, each at the fixed row height from dimens.
		mMixerContainer = (LinearLayout) rootView.findViewById(R.id.mixer_container);
		for (int i=0; i<mMusicInfo.getMusic().length; i++) {
			final MixerLinearLayout mixerLayout = (MixerLinearLayout) inflater.inflate(R.layout.mixer, null); 
			mMixerContainer.addView(mixerLayout, ViewGroup.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.player_mixer_height));
			
			// The row consumes any touch its children do not take, so the touch does not fall
			// through to the sheet behind the panel.
			mixerLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		
		//mixer按鈕的功能
		mMixerButton = (ToggleButton) mTitleBarView.findViewById(R.id.mixer_button);
		// Opening the mixer first closes the other side panels. The container then animates from
		// its current width to the expanded width, and closing animates back to the normal width.
		mMixerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					if(analyticManager!=null)
						analyticManager.sendEventWithGA("Player", "click", "mixer");
					
					if (isChecked) {
						closeOpenPanel(mMixerButton);
						
						ResizeWidthAnimation anim = new ResizeWidthAnimation(mMixerContainer, getResources().getDimensionPixelSize(R.dimen.player_mixer_width_expend));
						anim.setDuration(SUB_PANEL_LAYOUT_DURATION);
						mMixerContainer.requestLayout();
						mMixerContainer.startAnimation(anim);
					} else {
						ResizeWidthAnimation anim = new ResizeWidthAnimation(mMixerContainer, getResources().getDimensionPixelSize(R.dimen.player_mixer_width));
						anim.setDuration(SUB_PANEL_LAYOUT_DURATION);
						mMixerContainer.startAnimation(anim);
					}
				}
			});
		
		mInfoContainer = (FrameLayout) rootView.findViewById(R.id.info_container);
		final  View child = inflater.inflate(R.layout.player_info_page, null);
		final InfoPageLinearLayout infoPage = (InfoPageLinearLayout) child.findViewById(R.id.info_page);
		infoPage.setup(mProfile, mMusicInfo);
		
		mInfoContainer.addView(child, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		mInfoButton = (ToggleButton) rootView.findViewById(R.id.info_button);
		mInfoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
					if(analyticManager!=null)
						analyticManager.sendEventWithGA("Player", "click", "info");
					
					if (isChecked) {
						closeOpenPanel(mInfoButton);
						
						mInfoContainer.requestLayout();
						// setListener replaces any earlier listener on this animator. The panel
						// becomes VISIBLE when the fade-in starts and GONE only after the fade-out
						// ends.
						mInfoContainer.animate().setDuration(SUB_PANEL_LAYOUT_DURATION).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
								mInfoContainer.setVisibility(View.VISIBLE);
							}
						}).start();
					} else {
						mInfoContainer.animate().setDuration(SUB_PANEL_LAYOUT_DURATION).alpha(0f).setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								mInfoContainer.setVisibility(View.GONE);
							}
						}).start();
					}
				}
			});
		
		mTuneButton = (ToggleButton) mTitleBarView.findViewById(R.id.tune_button);
		if (mTuneButton == null) {
			mTuneButton = (ToggleButton) rootView.findViewById(R.id.tune_button);
		}
		
		//tune按鈕的功能
		mTuneButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener (){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
					if(analyticManager!=null)
						analyticManager.sendEventWithGA("Player", "click", "tune");
					
							
					if (isChecked) {
						startTuneDialog();	
					}else{
						stopTuneDialog();
					}
				}
				
			});
		// The label starts from the music's pitch; updateButtons later replaces it with the
		// player's tune.
		final int pitch = mMusicInfo.getPitch();
		final String tune = String.valueOf(pitch);
		mTuneButton.setTextOn(tune);
		mTuneButton.setTextOff(tune);
		mTuneButton.setChecked(mTuneButton.isChecked());
		
		mTuneIndicator = (TextView) rootView.findViewById(R.id.tune_indicator);
		// The indicator is shown when the tune dialog closes while a tone is still sounding.
		// Tapping it stops the tone, hides it and unchecks the tune button, whose listener then
		// runs stopTuneDialog.
		mTuneIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTuneDialog.stopPlayingTone();
				mTuneIndicator.setVisibility(View.GONE);
				if (mTuneButton.isChecked()) mTuneButton.toggle();
			}
		});
		
		mSheetIndexContainer = (LinearLayout) rootView.findViewById(R.id.sheet_index_container);
		final MusicScoreMapping[] musicScoreMappingList = mMusicInfo.getMusicScoreMapping();
		// One thumbnail per score mapping. Sheet index is 1-based, so index 2 highlights thumbnail
		// 1 at full alpha and dims the rest to 0.2.
		for (int i=0; i<musicScoreMappingList.length; i++) {
			final WebImageView image = new WebImageView(getActivity());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A remote image is loaded, with the local file decoded as the default bitmap until it
			// arrives.
			image.setImageURLwithDefaultBitmap(mMusicInfo.getProductFiles().getMusicScoreMapping()[i].getInsImage(), BitmapFactory.decodeFile(musicScoreMappingList[i].getInsImage()));
			if (i==(mPlayer.getSheetIndex()-1)) image.setAlpha(1.0f);
			else image.setAlpha(0.2f);
				
			mSheetIndexContainer.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, getActivity().getResources().getDimensionPixelSize(R.dimen.player_sheet_index_height));
			final int index = i;
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pager jumps without animation to the playing page before the part
					// changes, so the new part is shown where playback is.
					int playingPage = mPlayer.getPlayingBeat().getPage();
					if (mSheetFlipper.getCurrentItem()!=playingPage) {
						mSheetFlipper.setCurrentItem(playingPage, false);
					}
					mPlayer.setSheetIndex(index + 1);
					for (int j=0; j<mSheetIndexContainer.getChildCount(); j++) {
						final View child = mSheetIndexContainer.getChildAt(j); 
						if (j==index) child.setAlpha(1.0f);
						else child.setAlpha(0.2f);
					}
				}
			});
			
			// The container consumes touches its thumbnails do not take, keeping them off the
			// sheet behind it.
			mSheetIndexContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
		
		//sheet index按鈕的功能
		mSheetIndexButton = (ToggleButton) rootView.findViewById(R.id.sheet_index_button);
		mSheetIndexButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
		@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
					if(analyticManager!=null)
						analyticManager.sendEventWithGA("Player", "click", "part");
					
					
					// Same pattern as the mixer panel: close the others, then animate the width to
					// the expanded or normal dimension.
					if (isChecked) {
						closeOpenPanel(mSheetIndexButton);
						ResizeWidthAnimation anim = new ResizeWidthAnimation(mSheetIndexContainer, getResources().getDimensionPixelSize(R.dimen.player_sheet_index_width_expend));
						anim.setDuration(SUB_PANEL_LAYOUT_DURATION);
						mSheetIndexContainer.requestLayout();
						mSheetIndexContainer.startAnimation(anim);
					} else {
						ResizeWidthAnimation anim = new ResizeWidthAnimation(mSheetIndexContainer, getResources().getDimensionPixelSize(R.dimen.player_sheet_index_width));
						anim.setDuration(SUB_PANEL_LAYOUT_DURATION);
						mSheetIndexContainer.startAnimation(anim);
					}
				}
			});
		
		
		// With zero or one score mapping there is nothing to switch, so the button is disabled and
		// dimmed.
		if (mMusicInfo.getMusicScoreMapping().length<=1) {
			mSheetIndexButton.setEnabled(false);
			mSheetIndexButton.setAlpha(0.3f);
		}    
			
		// The pencil button is optional in the layout; without it note mode cannot be entered.
		mNoteButton = (ToggleButton) mRootView.findViewById(R.id.pencil_button);
		if (mNoteButton!=null) {
			mNoteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						
						if(analyticManager!=null)
							analyticManager.sendEventWithGA("Player", "click", "note");
						
						// Passing null closes all three side panels.
						closeOpenPanel(null);
						// When playing, non-practice mode toggles the play button, which pauses
						// through its listener. Practice mode calls playByPvPlayer with the
						// segment under the playing beat.
						if (mPlayer.isPlaying()) {
							if(mMusicInfo.isPractice()){
								final PvPlayer currentPvPlayer = mPlayer.getPvPlayerByBeat(mPlayer.getPlayingBeat());
								mPlayer.playByPvPlayer(currentPvPlayer);
							}else{
								mPlayButton.toggle();
							}
						}
						// Posted, so edit mode and the note title bar are applied after the click
						// handling. Paging is disabled so pen strokes are not taken as swipes.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mSheetFlipper.setPagingEnabled(false);
								mSheetAdapter.getCurrentSheetImage().setEditMode(true);
								mSheetAdapter.getCurrentSheetImage().setNotePenColor(mNotePenColor);
								mSheetAdapter.getCurrentSheetImage().setNotePenStrokeWidth(mNotePenStrokeWidth);
								mSheetAdapter.getCurrentSheetImage().setNoteEraseMode(mNotePenEraserEnabled);
								
								mTitleBar.removeCustomTitle(mTitleBarView);
								mTitleBar.setCustomTitle(mNoteTitleBarView);
								
								updateNoteTitleBarViewStatus();
							}
						});
					} else {
						// Leaving note mode ends editing on the current sheet and saves notes via
						// the adapter. It then restores the normal title bar and closes any pen
						// dialog.
						mSheetFlipper.setPagingEnabled(true);
						
						mSheetAdapter.getCurrentSheetImage().setEditMode(false);
						mSheetAdapter.saveSheetNoteAndClearCache();
						mTitleBar.removeCustomTitle(mNoteTitleBarView);
						mTitleBar.setCustomTitle(mTitleBarView);
						mNoteControlToggleListener.closeOpenDialog();
					}
				}
			});
		}
		
		
		mRecordButton = (ToggleButton) mTitleBarView.findViewById(R.id.record_button);
		// Recording is shown dimmed and every click only shows the not-ready dialog.
		mRecordButton.setAlpha(0.1f);
		mRecordButton.setOnClickListener(OnSingleClickListener.wrap(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "record");
				
				noticeFunctionNotReady(mRecordButton);
			}
		}));

		
		mTempoButton = (ToggleButton) mTitleBarView.findViewById(R.id.tempo_button);
		if (mTempoButton==null) {
			mTempoButton = (ToggleButton) mRootView.findViewById(R.id.tempo_button);
		}
		mTempoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "tempo");
				// Without an enabled processor, checking tempo shows the not-ready dialog, which
				// unchecks the button on OK or cancel.
				if(mPlayer.isProcessorEnabled()){
					if(isChecked){
						startTempoDialog();
					}else{
						stopTempoDialog();
					}
				}else{
					if(isChecked){
						noticeFunctionNotReady(mTempoButton);
					}
				}
			}
		});
		
		
		mTransposeButton = (ToggleButton) mTitleBarView.findViewById(R.id.transpose_button);
		if (mTransposeButton==null) {
			mTransposeButton = (ToggleButton) mRootView.findViewById(R.id.transpose_button);
		}
		mTransposeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(analyticManager!=null)
					analyticManager.sendEventWithGA("Player", "click", "pitch");
				
				if(mPlayer.isProcessorEnabled()){
					if(isChecked){
						startTransposeDialog();
					}else{
						stopTransposeDialog();
					}
				}else{
					if(isChecked){
						noticeFunctionNotReady(mTransposeButton);
					}
				}
			}
		});

		// The demo player is set up only when a demo file exists; otherwise mDemoPlayer stays
		// null.
		if (mMusicInfo.getDemoFilePath()!=null) {
			mDemoPlayer = (MusicPlayerView) mRootView.findViewById(R.id.demo_player);
			mDemoPlayer.setVisibility(View.VISIBLE);
			mDemoPlayer.setDataSource(mMusicInfo.getDemoFilePath());
			
			final View demoPlayButton = mDemoPlayer.findViewById(R.id.music_play_button);
			
			final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// Any scroll on the demo play button starts a platform drag whose shadow is
					// the button itself.
					demoPlayButton.startDrag(null, new View.DragShadowBuilder(demoPlayButton), null, 0);
					return true;
				}
			});
			demoPlayButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning false lets the button's own click handling still run for plain
					// taps.
					return false;
				}
			});
			
			// The root accepts every drag event. Returning true for ACTION_DRAG_STARTED is what
			// makes the drop and end events arrive here.
			mRootView.setOnDragListener(new View.OnDragListener() {
				float alpha;
				@Override
				public boolean onDrag(View v, DragEvent event) {
					final int action = event.getAction();
					switch (action) {
						case DragEvent.ACTION_DRAG_STARTED:
							// The real player is hidden while its shadow is dragged, and its
							// previous alpha is restored at ACTION_DRAG_ENDED.
							alpha = mDemoPlayer.getAlpha();
							mDemoPlayer.setAlpha(0.0f);
							break;
						case DragEvent.ACTION_DROP: {
							final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mDemoPlayer.getLayoutParams();
							// The drop snaps the player to the top or bottom edge. With a root
							// height of 1000, a drop at y=300 picks TOP and one at y=600 picks
							// BOTTOM.
							if (event.getY() < mRootView.getHeight() / 2) params.gravity = Gravity.TOP;
							else params.gravity = Gravity.BOTTOM;
							mDemoPlayer.requestLayout();
						} break;
						case DragEvent.ACTION_DRAG_ENDED:
							mDemoPlayer.setAlpha(alpha);
							break;
					}
					return true;
				}
			});
		}

		return rootView;
	}

	/**
	 * Marks exactly the row at position as silent and turns its track off in the player. Other
	 * rows are only unmarked, with their music state left as it is. A position outside the rows,
	 * such as -1, unmarks every row.
	 */
	private void silentMixer(final int position) {
		for (int i=0; i<mMixerContainer.getChildCount(); i++) {
			MixerLinearLayout mixer = (MixerLinearLayout) mMixerContainer.getChildAt(i);
			if (i==position) {
				mixer.silent(true);
				mPlayer.setMusicOn(false, i);
			} else {
				mixer.silent(false);
			}
		}
	}

	private void onSheetClicked(final Point point) {
		// In practice mode, tapping a segment plays that segment and mutes its instrument.
		// Otherwise the tapped beat is resolved against the segment under the playing beat, and
		// nothing happens if no segment is found there.
		if(mMusicInfo.isPractice()){
			final PvPlayer clickedPvPlayer = mMusicInfo.getPvPlayerByPoint(mSheetFlipper.getCurrentItem(), point, mPlayer.getSheetIndex());
			if(clickedPvPlayer!=null){
				mPlayer.playByPvPlayer(clickedPvPlayer);
				silentMixer(clickedPvPlayer.getSong().getSilentInst()-1);
			}else{
				final PvPlayer currentPvPlayer = mPlayer.getPvPlayerByBeat(mPlayer.getPlayingBeat());
				if (currentPvPlayer==null) return;
				
				Beat beatClicked = mMusicInfo.getBeatByPoint(mSheetFlipper.getCurrentItem(), point, mPlayer.getSheetIndex());
				// Tapping empty space inside practice mode restarts the current segment.
				if(beatClicked==null){		
						mPlayer.playByPvPlayer(currentPvPlayer);
				}else{
					// With replay on, only a beat inside the current segment can become a replay
					// point; one outside it shows a toast.
					if(mReplayButton.isChecked()){
						if(currentPvPlayer.contains(beatClicked)){
							mPlayer.setReplayBeat(beatClicked);
						}else{
							Toast.makeText(getActivity(), R.string.player_outside_range, Toast.LENGTH_SHORT).show();
						}
					}else{
						// Without replay, a beat inside the current segment is seeked to. One
						// outside it restarts the segment while playing, or when stopped seeks
						// there and mutes that beat's segment instrument.
						if(currentPvPlayer.contains(beatClicked)){
							mPlayer.seekToByBeat(beatClicked);	
						}
						else if(mPlayer.isPlaying()){
							mPlayer.playByPvPlayer(currentPvPlayer);
						}else{
							mPlayer.seekToByBeat(beatClicked);	
							silentMixer(mPlayer.getPvPlayerByBeat(beatClicked).getSong().getSilentInst()-1);
						}
					}
				}
			}
		}else{
				Log.i(TAG, "onSheetClicked: " + point);
				Beat beat = mMusicInfo.getBeatByPoint(mSheetFlipper.getCurrentItem(), point, mPlayer.getSheetIndex());
				// Outside practice mode, tapping off any beat acts as the play/pause button.
				if(beat == null){
					mPlayButton.toggle();
				}else{
					if(!mReplayButton.isChecked()){
						mPlayer.seekToByBeat(beat);
					}else{
						mPlayer.setReplayBeat(beat);
					}
				}
		}
	}
	
	/**
	 * Shows an untitled notice. Both OK and cancel uncheck the given toggle so it never stays
	 * checked for an unavailable feature.
	 */
	private void noticeFunctionNotReady(final ToggleButton toggle){
		new AlertDialog.Builder(getActivity()).setTitle("").setMessage(R.string.function_not_ready)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggle.setChecked(false);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				toggle.setChecked(false);
			}
		}).show();
	}
	
	
	/**
	 * Pauses if needed, then returns to the replay start beat when replay is on and has one, else
	 * to the first beat of the current part. The pager jumps to that beat's page before seeking,
	 * and the play button is unchecked last.
	 */
	private void onReset(){
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
			updateDemoButtons();
		}

		Beat beat = null;
		if (mPlayer.isReplay()) {
			beat = mPlayer.getReplayStartBeat();
		}

		if (beat==null) {
			beat = mMusicInfo.getFirstBeat(mPlayer.getSheetIndex());
		}
		if (beat.getPage()!=mSheetFlipper.getCurrentItem()) {
			mSheetFlipper.setCurrentItem(beat.getPage(), false);
		}
		mPlayer.seekToByBeat(beat);
		mPlayButton.setChecked(false);
	}
	
	/**
	 * Toggling a checked button runs its listener, which animates or fades that panel closed. The
	 * exception is the button being opened.
	 */
	private void closeOpenPanel(ToggleButton exception) {
		if (mMixerButton!=exception && mMixerButton.isChecked()) mMixerButton.toggle();
		if (mSheetIndexButton!=exception && mSheetIndexButton.isChecked()) mSheetIndexButton.toggle();
		if (mInfoButton!=exception && mInfoButton.isChecked()) mInfoButton.toggle();
	}

	/**
	 * The dialog is created once and reused. Its dismissal unchecks the button, and unchecking
	 * calls stopTransposeDialog, which does nothing.
	 */
	private void startTransposeDialog() {
		if (mTransposeDialog == null) {
			mTransposeDialog = new TransposeDialog(getActivity(), mPlayer);
			mTransposeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mTransposeButton.isChecked()) mTransposeButton.setChecked(false);
				}
			});
		}
		if(!mTransposeDialog.isShowing()){
			mTransposeDialog.show();
		}
	}
	
	private void stopTransposeDialog(){
		
	}
	
	private void startTempoDialog() {
		if (mTempoDialog == null) {
			mTempoDialog = new TempoDialog(getActivity(), mPlayer);
			mTempoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The isChecked check stops the dismiss from toggling the button back when it
					// was already unchecked.
					if (mTempoButton.isChecked()) mTempoButton.setChecked(false);
				}
			});
		}
		if(!mTempoDialog.isShowing()) mTempoDialog.show();
	}
	
	private void stopTempoDialog(){
		// Dismissing here fires the dismiss listener, which finds the button already unchecked and
		// leaves it.
		if(mTempoDialog!=null&&mTempoDialog.isShowing()){
			mTempoDialog.dismiss();
		}
	}
	
	private void startTuneDialog(){
		if (mTuneDialog == null) {
			// The dialog is built with the product's pitch and the player, and kept for the
			// fragment's lifetime.
			mTuneDialog = new TuneDialog(getActivity(), mMusicInfo.getProductFiles().getPitch(), mPlayer);
			mTuneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface tuneDialog) {
					// Closing the dialog while a tone still sounds keeps the button checked and
					// shows the pitch in the indicator. Otherwise the button is unchecked.
					if (mTuneDialog.isPlayingTone()) {
						mTuneIndicator.setVisibility(View.VISIBLE);
						mTuneIndicator.setText(String.valueOf(mTuneDialog.getPitch()));
					}else{
						if (mTuneButton.isChecked()) mTuneButton.setChecked(false);
					}
				}
			});
		}
		if(!mTuneDialog.isShowing()){
			mTuneDialog.show();
		}
	}
	
	private void stopTuneDialog(){
		if(mTuneDialog!=null&&mTuneDialog.isShowing()){
			mTuneDialog.dismiss();
		}
		// The tone is stopped and the indicator hidden whether or not the dialog was showing.
		mTuneDialog.stopPlayingTone();
		mTuneIndicator.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mProfile==null) return;

		if (mTitleBar!=null) {
			mTitleBar.show();
			// The fragment view is padded by the title bar height so content starts below the bar.
			getView().setPadding(0, mTitleBar.getHeight(), 0, 0);
			mTitleBar.setCustomTitle(mTitleBarView);
		}

		readSetting();
		// Settings are read before the player resumes, and analytics is fetched lazily on the
		// first resume.
		mPlayer.onResume();
		
		// Setup Analytics
		if (analyticManager == null)
			analyticManager = AnalyticManager.shared();
		
		if (analyticManager != null) {
			analyticManager.sendScreenNameWithGA("PlayerFragment");
			analyticManager.onResume(this);
		}

	}

	private void readSetting() {
		final SharedPrefManager prefMgr = SharedPrefManager.shared();
		// Keep-screen-on is added only when auto-sleep is off, and onPause removes it under the
		// same condition.
		mWakeLock = !prefMgr.isPlayerAutoSleep();
		if (mWakeLock) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onPause() {
		if (analyticManager != null) {
			analyticManager.onPause(this);
		}

		super.onPause();
		if (mProfile==null) return;
		
		// Note mode is left first, so notes are saved and the normal title bar restored before
		// that bar is removed.
		if (mNoteButton!=null && mNoteButton.isChecked()) mNoteButton.setChecked(false);
		
		if (mTitleBar!=null) mTitleBar.removeCustomTitle(mTitleBarView);

		// The player and demo pause, and the play toggle is unchecked to match the stopped state.
		mPlayer.onPause();
		if (mDemoPlayer != null) mDemoPlayer.stop(); 
		
		mPlayButton.setChecked(false);
		
		if (mWakeLock) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title bar belongs to the activity layout, so it is looked up here, where the
		// activity's views exist.
		mTitleBar = (TitleBarView) getActivity().findViewById(R.id.title_bar);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Animates a view's layout width linearly from its width at construction to a target. From 100
	 * to 300 px, the width is 200 at t = 0.5. A negative target means the full display width.
	 * Because the start is read when the animation is built, a new animation begun mid-way starts
	 * from the current width.
	 */
	public class ResizeWidthAnimation extends Animation {
		private int mWidth;
		private int mStartWidth;
		private View mView;

		public ResizeWidthAnimation(View view, int width) {
			mView = view;
			mWidth = width;
			if (mWidth<0) mWidth = Utils.getDisplayWidth(view.getContext()); 
			// getWidth is 0 before the view's first layout, in which case the animation starts
			// from zero width.
			mStartWidth = view.getWidth();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
			mView.getLayoutParams().width = newWidth;
			mView.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

}
