/*
 * A compound view that inflates a player layout and drives a single MediaPlayer from a play
 * toggle, replay and repeat buttons and a seek bar. setDataSource resets the player and prepares
 * it asynchronously, and onPrepared then sets the seek bar maximum and the total-time label from
 * the duration. Checking the toggle starts playback and begins a once-per-second refresh of
 * elapsed time, remaining time and seek position, which runs until playback stops. Detaching from
 * the window unchecks the toggle and releases the player, and reattaching creates a new one and
 * re-applies the stored path.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.Utils;

import java.util.concurrent.TimeUnit;

public class MusicPlayerView extends RelativeLayout implements OnPreparedListener, OnCompletionListener, OnErrorListener {
	private static final String TAG = "MusicPlayerView";
	
	private int mBoundedWidth;
	private MediaPlayer mPlayer;
	/**
	 * Kept so that a player recreated in onAttachedToWindow can be prepared with the same path
	 * again.
	 */
	private String mDataSource;
	private ToggleButton mPlayBtn;
	private ImageButton mReplayBtn;
	private ImageButton mRepeatBtn;
	/**
	 * Mirrors both the player's looping flag and the repeat button's activated state.
	 */
	private boolean mRepeat;
	private SeekBar mSeekBar;
	private TextView mProgressValue;
	private TextView mProgressValueTotal;
	private View mBar;

	public MusicPlayerView(Context context) {
		super(context);
		init(context);
	}

	public MusicPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MusicPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.music_player_view, this, true);
		mBoundedWidth = (int) Utils.convertDpToPixel(480, context);
		
		// The listeners below read the mPlayer field when they run, not when they are created, so
		// they act on whichever player is current.
		mPlayer = new MediaPlayer();
		mPlayBtn = (ToggleButton)findViewById(R.id.music_play_button);
		// Half alpha marks the unchecked state, and onCheckedChanged switches it between 1 and
		// 0.5.
		mPlayBtn.setAlpha(0.5f);
		
		mPlayBtn.setOnCheckedChangeListener(
			new ToggleButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mBar.setVisibility(isChecked ? VISIBLE : INVISIBLE);
					mPlayBtn.setAlpha(isChecked ? 1f : 0.5f);
					if(isChecked) {
						// Starting only when not already playing keeps a single chain of posted
						// progress refreshes instead of adding a second one.
						if(!mPlayer.isPlaying()){
							mPlayer.start();
							updateProgressBar();
						}
					}
					else if(mPlayer.isPlaying()) {
						mPlayer.pause();
					}
				}
			}
		);
		
		mBar = findViewById(R.id.music_play_bar);
		// The change listener fires only on later changes, so the bar's initial visibility is
		// synced by hand here.
		mBar.setVisibility(mPlayBtn.isChecked() ? VISIBLE : INVISIBLE);
		
		mRepeatBtn = (ImageButton)findViewById(R.id.music_repeat_button);
		mRepeatBtn.setOnClickListener(
			new ImageButton.OnClickListener() {
				public void onClick(View v) {
					mRepeat = !mRepeat;
					// While looping is set, MediaPlayer restarts at the end instead of calling
					// onCompletion, so the toggle stays checked.
					mPlayer.setLooping(mRepeat);					
					mRepeatBtn.setActivated(mRepeat);
				}
			}
		);
		
		mReplayBtn = (ImageButton)findViewById(R.id.music_replay_button);
		mReplayBtn.setOnClickListener(
			new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// A paused player is not rewound; replay only acts during playback.
					if(mPlayer.isPlaying()) {
						mPlayer.seekTo(0);
					}					
				}
			}
		);
		
		mSeekBar = (SeekBar)findViewById(R.id.music_progress_seekbar);
		mSeekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
					// Progress is in milliseconds because onPrepared sets the maximum to the
					// duration; seeking only on release avoids a seek for every drag step.
					mPlayer.seekTo(seekBar.getProgress());
				}
			}
		);
		
		mProgressValue = (TextView)findViewById(R.id.music_progress_value);
		mProgressValueTotal = (TextView)findViewById(R.id.music_progress_value_total);
	}
	
	public void setDataSource(String aPath) {
		mDataSource = aPath;
		try {
			// Reset returns the player to the idle state so a new path can be set even if one was
			// prepared before; any exception is printed and leaves the player unprepared.
			mPlayer.reset();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(aPath);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.prepareAsync();
		}
		catch (Exception e) {
		      e.printStackTrace();
		}
	}
	
	/**
	 * Pauses rather than stops, so the prepared player can resume, and leaves the toggle's checked
	 * state as it is.
	 */
	public void stop() {
		if(mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A player exists here only if it was not released; after a detach it is null and is
		// rebuilt from the stored path.
		if(mPlayer == null) {
			mPlayer = new MediaPlayer();
			if(mDataSource != null) {
				setDataSource(mDataSource);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if(mPlayer != null) {
			// Unchecking first runs the toggle listener, which pauses the still-valid player and
			// hides the bar before the player is released.
			if(mPlayBtn.isChecked()) {
				mPlayBtn.setChecked(false);
			}
			mPlayer.release();
			mPlayer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		// Only this view itself becoming GONE counts; toggling runs the listener that pauses, and
		// the direct pause covers playback without a checked toggle.
		if(changedView == this && visibility == GONE) {
			if(mPlayBtn != null && mPlayBtn.isChecked()) {
				mPlayBtn.toggle();
			}
			
			if(mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.pause();
			}
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer aMP) {
		// Rewinds and unchecks the toggle so the next press plays from the start.
		mPlayer.seekTo(0);
		if(mPlayBtn.isChecked()) {
			mPlayBtn.setChecked(false);
		}
	}

	@Override
	public boolean onError(MediaPlayer aMP, int aWhat, int aExtra) {
		// Returning false makes MediaPlayer go on to call onCompletion, which rewinds and unchecks
		// the toggle.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer aMP) {
		// Example: 185000 ms gives 3 minutes and 185 - 180 = 5 seconds, shown as "03:05".
		int total = mPlayer.getDuration();
		mProgressValueTotal.setText(String.format("%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(total),
				TimeUnit.MILLISECONDS.toSeconds(total) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(total))
		));
		mSeekBar.setMax(total);
	}
	
	private void updateProgressBar() {
		// The refresh chain ends on its own once the player stops playing or is released.
		if(mPlayer != null && mPlayer.isPlaying()) {
			int position = mPlayer.getCurrentPosition();
			int total = mPlayer.getDuration();
			// Example: position 62000 of 185000 shows elapsed "01:02", and the remaining 123000 ms
			// shows "02:03" in the total label.
			mProgressValue.setText(String.format("%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(position),
					TimeUnit.MILLISECONDS.toSeconds(position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(position))
			));
			mProgressValueTotal.setText(String.format("%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(total-position),
					TimeUnit.MILLISECONDS.toSeconds(total-position) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(total-position))
			));
			mSeekBar.setProgress(position);
			
			// refresh once per second while playing
			getHandler().postDelayed(
				new Runnable() {
					public void run() {
						updateProgressBar();
					}
				}, 
				1000
			);
		}
	}
}
