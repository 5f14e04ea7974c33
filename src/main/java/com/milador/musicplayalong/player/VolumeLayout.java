/*
 * Slide-out panel of per-track volume sliders driven by a PlayerController. setup must run before
 * the other methods, since onDataUpdate uses the controller without a null check. Controller
 * status updates reach playerListener, which posts onDataUpdate to the UI thread. When the
 * controller reports a different product, the panel fetches that product's MusicInfo from the
 * model and rebuilds one row per track; otherwise it only refreshes the existing rows. Dragging a
 * slider writes the volume back to the controller, and tapping the tab slides the panel in or out.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class VolumeLayout extends FrameLayout implements View.OnClickListener {

    private LinearLayout volumeLayout;
    private ViewGroup volumeList;
    private View tab;

    /**
     * expand records whether the panel is slid in; isPlayOnlyMode, taken from the loaded
     * MusicInfo, blocks tab taps.
     */
    private boolean expand;
    private boolean isPlayOnlyMode;

    private PlayerModelV2 model;
    private PlayerController playerController;
    /**
     * Product whose rows are currently built; it is compared with the controller's product index
     * to choose between a rebuild and a refresh.
     */
    private int productIndex;

    private List<MusicMp3V3> musicList;

    public VolumeLayout(Context context) {
        super(context);
        init(context);
    }

    public VolumeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors inflate the same layout into this FrameLayout and wire the tab to onClick.
     */
    private void init(Context context) {
        inflate(context, R.layout.volume_layout, this);

        volumeLayout = (LinearLayout) findViewById(R.id.volume_layout);
        volumeList = (ViewGroup) findViewById(R.id.volume_list);
        tab = findViewById(R.id.volume_tab);
        tab.setOnClickListener(this);
    }

    void setup(PlayerModelV2 model, PlayerController playerController) {
        this.model = model;
        this.playerController = playerController;

        this.expand = false;
        // -1 makes the first ready onDataUpdate load the product, unless the controller itself
        // reports -1.
        this.productIndex = -1;

        this.playerController.addUpdateListener(playerListener);
        onDataUpdate();
    }

    boolean isExpand() {
        return expand;
    }

    void toggleExpand() {
        // Does nothing until a controller is set and ready.
        if (playerController == null || !playerController.isReady()) {
            return;
        }

        expand = !expand;
        if (expand) {
            playerController.addUpdateListener(playerListener);
            // While expanded, the layout consumes every touch that reaches it so the touch does
            // not fall through to views underneath; collapsing removes the listener that setup and
            // expansion register.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        else {
            playerController.removeUpdateListener(playerListener);
            setOnTouchListener(null);
        }

        onDataUpdate();
    }

    /**
     * Skipped while the controller is not ready; a later status update calls it again.
     */
    private void onDataUpdate() {
        if (!playerController.isReady()) {
            return;
        }

        if (productIndex != playerController.getProductIndex()) {
            updateProduct(playerController.getProductIndex());
        }
        else {
            updateViews();
        }
    }

    /**
     * getMusicInfo may answer on another thread, so the rebuild is posted to the UI thread. A null
     * MusicInfo leaves the current rows and productIndex unchanged, so the next update asks again.
     */
    private void updateProduct(final int productIndex) {
        model.getMusicInfo(productIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo musicInfo) {
                if (musicInfo == null) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        resetViews(productIndex, musicInfo);
                    }
                });
            }
        });
    }

    /*
    VolumeLayout::onDataUpdate() -> updateProduct() -> resetViews()
                                 -> updateViews()
     */
    private void resetViews(int productIndex, MusicInfo musicInfo) {
        // The index is recorded only once rows are being built, so a fetch still pending does not
        // make onDataUpdate treat the product as loaded.
        this.productIndex = productIndex;
        volumeList.removeAllViews();

        isPlayOnlyMode = musicInfo.isMode3();
        musicList = musicInfo.getMusic();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (MusicMp3V3 mp3 : musicList) {
            View item = inflater.inflate(R.layout.volume_item, null);
            // The row is tagged with its MusicMp3V3 so updateViews can find it with
            // findViewWithTag, and the slider with its track index for the change listener.
            item.setTag(mp3);

            SeekBar seekBar = (SeekBar) item.findViewById(R.id.volume_seekbar);
            seekBar.setTag(musicList.indexOf(mp3));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set by updateViews arrives with fromUser false and is ignored, so
                    // refreshes do not write back to the controller.
                    if (!fromUser) {
                        return;
                    }
                    int trackIndex = (int)seekBar.getTag();
                    // A muted track counts as volume 0. Example: a muted track with stored volume
                    // 50 dragged to 10 gives seekUp true, sets volume 10 and turns the track on;
                    // an audible track at 50 dragged to 40 only lowers the volume.
                    boolean seekUp = progress > (playerController.isMusicOn(trackIndex)
                            ? playerController.getVolume(trackIndex) : 0);
                    playerController.setVolume(trackIndex, progress);
                    if (!playerController.isMusicOn(trackIndex) && seekUp) {
                        playerController.setMusicOn(trackIndex, true);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                @Instrumented
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Forwards the event to the VdsAgent instrumentation hook; the volume itself
                    // was already set while dragging.
                    VdsAgent.onStopTrackingTouch(this, seekBar);
                }
            });
            volumeList.addView(item);
        }

        updateViews();
    }

    private void updateViews() {
        if (musicList == null) {
            return;
        }

        // With more than one track the tab is shifted down by half its height in a horizontal
        // layout, or right by its height in a vertical one; a single track puts it back at no
        // offset.
        if (musicList.size() > 1) {
            if (volumeLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                tab.setTranslationY(tab.getHeight()/2);
            }
            else {
                tab.setTranslationX(tab.getHeight());
            }
        }
        else {
            tab.setTranslationY(0);
            tab.setTranslationX(0);
        }

        // When collapsed, the panel slides over 200 ms by the list's width to the left or its
        // height downward to hide the list; before layout that size is 0 and nothing moves.
        if (!expand) {
            if (volumeLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                volumeLayout.animate().translationX(-volumeList.getWidth()).setDuration(200).setInterpolator(new DecelerateInterpolator());
            }
            else {
                volumeLayout.animate().translationY(volumeList.getHeight()).setDuration(200).setInterpolator(new DecelerateInterpolator());
            }
        }
        else {
            if (volumeLayout.getOrientation() == LinearLayout.HORIZONTAL) {
                volumeLayout.animate().translationX(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
            }
            else {
                volumeLayout.animate().translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
            }

            // Rows are refreshed only when expanded. A muted track shows 0, and a disabled track
            // gets a disabled slider and a row drawn at 30% opacity.
            for (MusicMp3V3 mp3 : musicList) {
                int trackIndex = musicList.indexOf(mp3);
                View item = volumeList.findViewWithTag(mp3);
                int volume = playerController.getVolume(trackIndex);

                TextView text = (TextView) item.findViewById(R.id.volume_text);
                SeekBar seekBar = (SeekBar) item.findViewById(R.id.volume_seekbar);
                if (playerController.isMusicOn(trackIndex)) {
                    text.setText(String.valueOf(volume));
                    seekBar.setProgress(volume);
                }
                else {
                    text.setText(String.valueOf(0));
                    seekBar.setProgress(0);
                }

                boolean enabled = playerController.isMusicEnabled(trackIndex);
                seekBar.setEnabled(enabled);
                if (enabled) {
                    item.setAlpha(1.0f);
                }
                else {
                    item.setAlpha(0.3f);
                }
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Taps are ignored under touch lock or in play-only mode.
        if (ModeController.instance().isTouchLock() || isPlayOnlyMode) {
            return;
        }
        if (v.getId() == R.id.volume_tab) {
            toggleExpand();
        }
    }

    /**
     * View.post runs onDataUpdate on this view's UI thread whatever thread reports the status.
     */
    SimplePlayerControllerListener playerListener = new SimplePlayerControllerListener() {
        @Override
        public void onStatusUpdate() {
            post(new Runnable() {
                @Override
                public void run() {
                    onDataUpdate();
                }
            });
        }
    };
}
