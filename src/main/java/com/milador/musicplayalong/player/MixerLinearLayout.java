/*
 * One mixer row for the track at mMusicIndex in MusicInfo's music list: an instrument button that
 * turns the track on or off and a seek bar that sets its volume. setup must run before anything
 * else, since it stores the info, index and PlayController, fills in the icon and name, wires the
 * listeners and finds the views updateViews uses. On/off and volume live in the controller, while
 * the row keeps the last volume and the enabled flag and redraws from the controller in
 * updateViews. When the music is in mode2, turning a track on first turns every track off.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

public class MixerLinearLayout extends LinearLayout {

	private View mInsButton;
	private TextView mVolumeText;
	private SeekBar mVolumeSeekBar;
	private MusicInfo mMusicInfo;
	private int mMusicIndex;
	private PlayController mController;
	private int mVolume;
	private SamplingSoundMeter mMeter;
	private boolean mEnabled;

	public MixerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MixerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MixerLinearLayout(Context context) {
		super(context);
	}

	/**
	 * While the track is off the text and bar show 0, but mVolume keeps the last level so turning
	 * it back on restores it.
	 */
	public void updateViews() {

		if (mController.isMusicOn(mMusicIndex)) {
			mInsButton.setSelected(true);
			mVolumeText.setText(String.valueOf(mVolume));
			mVolumeSeekBar.setProgress(mVolume);
		} else {
			mInsButton.setSelected(false);
			mVolumeText.setText(String.valueOf(0));
			mVolumeSeekBar.setProgress(0);
		}

		mInsButton.setEnabled(mEnabled);
		mVolumeSeekBar.setEnabled(mEnabled);
		if (mEnabled) {
			this.setAlpha(1.0f);
		} else {
			// A disabled row is dimmed to 30% opacity and its controls stop taking input.
			this.setAlpha(0.3f);
		}
	}

	public void setup(MusicInfo info, int index, PlayController controller) {

		mMusicInfo = info;
		mMusicIndex = index;
		mController = controller;
		
		mEnabled = controller.isMusicEnabled(index);

		// index must be a valid position in the music list, or get throws.
		MusicMp3V3 music = mMusicInfo.getMusic().get(mMusicIndex);

		ImageView image = (ImageView) findViewById(R.id.ins_image);
		if (music.getInstrumentIcon() != null) {

			Uri uri = Uri.fromFile(new File(music.getInstrumentIcon()));
			ImageLoader.getInstance().displayImage(uri.toString(), new ImageViewAware(image));
		}

		TextView insText = (TextView) findViewById(R.id.ins_text);
		insText.setText(music.getInstrumentName());

		mInsButton = findViewById(R.id.ins_button);
		mInsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);

				if (mController.isMusicOn(mMusicIndex)) {
					mController.setMusicOn(false, mMusicIndex);
				} else {

					if (mMusicInfo.isMode2()) {
						mController.setAllMusicOff();
					}

					mController.setMusicOn(true, mMusicIndex);
				}

				updateViews();
			}
		});

		mVolume = mController.getVolume(mMusicIndex);
		mVolumeText = (TextView) findViewById(R.id.volume_text);
		mVolumeSeekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		// Set before the listener is attached, so this initial value does not reach the
		// controller.
		mVolumeSeekBar.setProgress(mVolume);
		mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// updateViews also sets the progress; ignoring non-user changes keeps that from
				// looping back into setVolume.
				if (fromUser) {
					mVolume = progress;

					// Worked out before setVolume, comparing against the controller's current
					// level, or 0 while off; e.g. with the track off, dragging to 5 counts as
					// raising and turns it on, while dragging to 0 leaves it off.
					boolean isVolumeRaising = mVolume > (mController.isMusicOn(mMusicIndex)
							? mController.getVolume(mMusicIndex) : 0);

					// push the volume to the controller
					mController.setVolume(mMusicIndex, mVolume);

					// if the music is not on yet, turn it on
					if (!mController.isMusicOn(mMusicIndex) && isVolumeRaising) {
						if (mMusicInfo.isMode2()) {
							mController.setAllMusicOff();
						}
						mController.setMusicOn(true, mMusicIndex);
					}

					updateViews();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			@Instrumented
			public void onStopTrackingTouch(SeekBar seekBar) {
				VdsAgent.onStopTrackingTouch(this, seekBar);
			}
		});

		updateViews();
	}

	public void updateSoundMeter() {
		// The meter is only refreshed for an enabled track that is playing.
		if (mEnabled && mController.isMusicOn(mMusicIndex)) {
			mMeter.updateStatus();
		}
	}

	public void initSoundMeter() {

		// Makes the instrument button fully transparent without disabling it.
		mInsButton.setAlpha(0.0f);

	}

	public void enableSampling(boolean enable) {

		if (enable) {
			// Starts the meter with 200 passed as its argument.
			mMeter.start(200);
		} else {
			mMeter.stop();
		}

	}

}
