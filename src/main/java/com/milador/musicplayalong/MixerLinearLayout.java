/*
 * Drives one mixer row for track musicIndex of a MusicInfo through a shared PlayController. A tap
 * on the instrument area toggles the track, a pan bar and a volume bar push values to the
 * controller, and a SamplingSoundMeter on a Visualizer for the track's audio session drives two
 * level bars and the background. setup finds its children by id, so it needs the layout inflated,
 * and it must run before the other public methods, which use the fields it sets. mSilent forces
 * the track off and blocks taps. When product mode is "2", turning a track on by tap or volume
 * first turns all tracks off, leaving only this one on.
 */
package com.milador.musicplayalong;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milador.musicplayalong.commons.AnalyticManager;
import com.milador.musicplayalong.music.Music;
import com.milador.musicplayalong.music.MusicInfo;
import com.milador.musicplayalong.music.PlayController;

public class MixerLinearLayout extends LinearLayout {
    /**
     * Alpha levels for the instrument area: full when the track is on, dimmed when off, dimmer
     * still when silenced.
     */
    private static final float IMAGE_ON_ALPHA   = 1.0f;
    private static final float IMAGE_OFF_ALPHA  = 0.4f;
    private static final float IMAGE_SILENT_ALPHA = 0.2f;
    
    private MusicInfo mMusicInfo;
    private PlayController mController;
    private int mMusicIndex;
    private SamplingSoundMeter mMeter;
    private View mInsArea;
    private View mInsBackground;
    private boolean mSilent;
    
    public MixerLinearLayout(Context context) {
        super(context);
    }
    
    public MixerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MixerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When the track is on, only the area alpha changes; the background alpha is left as it is.
     */
    public void updateViews() {
        if (mSilent) {
            mInsArea.setAlpha(IMAGE_SILENT_ALPHA);
            mInsBackground.setAlpha(0.0f);
            
        } else {
            if (mController.isMusicOn(mMusicIndex)) {
                mInsArea.setAlpha(IMAGE_ON_ALPHA);
                
            } else {
                mInsArea.setAlpha(IMAGE_OFF_ALPHA);
                mInsBackground.setAlpha(0.0f);            
            }            
        }
    }

    /**
     * Acts only on a real change of state and doesn't refresh the views itself, so a caller wants
     * updateViews afterwards.
     */
    public void silent(boolean silent) {
        if (mSilent != silent) {
            mSilent = silent;
            
            if (mSilent) {
                mController.setMusicOn(false, mMusicIndex);
                
            } else {
                // Whether to restore the track comes from the Music entry's own on flag, not from
                // its state before it was silenced.
                Music m = mMusicInfo.getMusic()[mMusicIndex];
                if (m.isOn()) {
                    mController.setMusicOn(true, mMusicIndex);
                }
            }
        }
    }
    
    public void setup(final MusicInfo musicInfo,
            final int musicIndex, final PlayController controller) {
        
        mMusicInfo = musicInfo;
        mMusicIndex = musicIndex;
        mController = controller;
        mSilent = false;
        
        // Supplies the starting image, pan, volume and name for this row.
        Music m = musicInfo.getMusic()[musicIndex];

        WebImageView image = (WebImageView) findViewById(R.id.ins_image);
        // The web image comes from the product files' MP3 list and the fallback bitmap from a
        // local file path, both at musicIndex, so the two arrays must line up.
        image.setImageURLwithDefaultBitmap(musicInfo.getProductFiles().getMusicMP3()[musicIndex].getInsImage(), BitmapFactory.decodeFile(m.getInsImage()));
        
        mInsBackground = findViewById(R.id.ins_background);

        mInsArea = findViewById(R.id.ins_area);
        mInsArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AnalyticManager analyticManager = AnalyticManager.shared();
                if (analyticManager != null)
                    analyticManager.sendEventWithGA("Player", "click", "track");

                // While silenced, a tap still sends the analytics event but leaves the track
                // unchanged.
                if (!mSilent) {
                    if (mController.isMusicOn(mMusicIndex)) {
                        mController.setMusicOn(false, mMusicIndex);
                        
                    } else {
                        if (mMusicInfo.getProductFiles().getMode().equals("2")) {
                            mController.setAllMusicOff();
                        }
                        
                        mController.setMusicOn(true, mMusicIndex);
                    }                    
                }
            }
        });       

        updateViews();
        
        SeekBar seekBar = (SeekBar)findViewById(R.id.panport_seekbar);
        // Pan is shifted up by 100, e.g. a stored pan of -30 becomes progress 70. The progress is
        // set before the listener is attached, so this first value isn't sent back to the
        // controller and doesn't turn the track on.
        seekBar.setProgress(m.getPanport() + 100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AnalyticManager analyticManager = AnalyticManager.shared();
                if (analyticManager != null)
                    analyticManager.sendEventWithGA("Player", "click", "panport");
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seek bar progress is the pan value shifted up by 100
                mController.setPanport(mMusicIndex, progress - 100);
                
                // This listener doesn't check fromUser, so any progress change turns a stopped
                // track on. Unlike tap and volume, it doesn't turn the other tracks off in mode
                // "2".
                if (!mSilent && !mController.isMusicOn(mMusicIndex)) {
                    mController.setMusicOn(true, mMusicIndex);
                }
            }
        });

        final TextView volumeValue = (TextView)findViewById(R.id.volume_value);
        volumeValue.setText(String.valueOf(m.getVolume()));
        
        seekBar = (SeekBar)findViewById(R.id.volume_seekbar);
        seekBar.setProgress(m.getVolume());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                AnalyticManager analyticManager = AnalyticManager.shared();
                if (analyticManager != null)
                    analyticManager.sendEventWithGA("Player", "click", "volume");
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reach the controller; a progress set by code updates neither the
                // controller nor the label.
                if (fromUser) {
                    mController.setVolume(mMusicIndex, progress);
                    volumeValue.setText(String.valueOf(progress));
                
                    if (!mSilent && !mController.isMusicOn(mMusicIndex)) {
                        if (mMusicInfo.getProductFiles().getMode().equals("2")) {
                            mController.setAllMusicOff();
                        }
                        mController.setMusicOn(true, mMusicIndex);
                    }
                }
            }
        });

        TextView text = (TextView)findViewById(R.id.ins_text);
        text.setText(m.getInsName());

        ProgressBar right = (ProgressBar) findViewById(R.id.volume_r_progress);
        ProgressBar left = (ProgressBar) findViewById(R.id.volume_l_progress);
        
        // Needs the controller to already have an audio session for this track; the bars go to the
        // meter in the order right, then left.
        mMeter = new SamplingSoundMeter(new Visualizer(mController.getSessionID(mMusicIndex)),
                new ProgressBar[] {right, left}, mInsBackground);
    }
    
    public void updateSoundMeter() {
        // The meter is only refreshed while the track can be heard.
        if (!mSilent && mController.isMusicOn(mMusicIndex)) {
            mMeter.updateStatus();
        }
    }
    
    public void initSoundMeter() {
        mInsBackground.setAlpha(0.0f);
    }
    
    public void enableSampling(boolean enabled) {
        if (enabled) {
            mMeter.start(200);
            
        } else {
            mMeter.stop();
        }
    }
}
