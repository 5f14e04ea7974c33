/*
 * Shows one row per track of the player's current product and keeps each row in step with the
 * player and with the touch lock. setup stores the model and controller, registers both listeners
 * and calls updateViews. When the controller's product index differs from the one last drawn,
 * updateViews asks the model for that product's MusicInfo, and resetViews rebuilds the rows on the
 * UI thread and then calls updateViews again. Taps toggle tracks through the controller, and later
 * status callbacks restyle the existing rows.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milador.lib.app.datasync.MiladorDataSyncHelper;
import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.AppModelManager;
import com.milador.musicplayalong.common.appmodel.entity3.MusicMp3V3;
import com.milador.musicplayalong.common.appmodel.entity3.PackedInstrument;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.manager.ImageLoaderManager;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.io.File;
import java.util.List;

public class MixerLayout extends LinearLayout {
    private Context context;
    private PlayerController playerController;
    private PlayerModelV2 model;
    private int productIndex;
    private boolean updateChecked;

    public MixerLayout(Context context) {
        super(context);
        this.context = context;
    }

    public MixerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MixerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Fetches the product asynchronously and does nothing if no MusicInfo comes back; the rebuild
     * is posted because view changes must run on the UI thread.
     */
    private void updateProduct(final int productIndex) {
        model.getMusicInfo(productIndex, new OnDataReadyListener<MusicInfo>() {
            @Override
            public void onReady(final MusicInfo musicInfo) {
                if (musicInfo == null) return;
                post(new Runnable() {
                    @Override
                    public void run() {
                        resetViews(productIndex, musicInfo);
                        updateCheck(musicInfo);
                    }
                });
            }
        });
    }

    /**
     * Runs once per layout instance because updateChecked is never cleared. Only the first track's
     * icon is checked; if its "_white.png" variant is missing, the instrument set is fetched, the
     * rows are rebuilt when it arrives, and a data sync is forced.
     */
    private void updateCheck(final MusicInfo musicInfo) {
        if (updateChecked) return;
        updateChecked = true;

        MusicMp3V3 ins = musicInfo.getMusic().get(0);
        if (ins == null || TextUtils.isEmpty(ins.getInstrumentIcon())) return;

        final File file = new File(ins.getInstrumentIcon().replace(".png", "_white.png"));
        if (!file.exists()) {
            AppModelManager.shared().asyncFetchPlayerInstrumentSet().subscribe(new RxUtils.ResponseSubscriber<PackedInstrument>(context) {
                @Override
                public void onResponseNext(PackedInstrument packedInstrument) {
                    resetViews(productIndex, musicInfo);
                }
            });
            MiladorDataSyncHelper.getInstance().forceStartingSyncTask(getContext().getApplicationContext(), 0);
        }
    }

    private List<MusicMp3V3> musicList;
    private boolean soloHasAccMode; //解开solo的时候是否把acc一起解开
    private List<Integer> soloIndexList; //solo部分list
    private int accIndex;
    private int clickIndex;
    private boolean isPlayOnlyMode; //是否是不可改变控件状态的只听模式

    /**
     * Replaces every row with freshly inflated ones and caches the track list, the solo and
     * accompaniment indexes, the click index and the two mode flags that the click handler and
     * updateViews read. The delayed transition animates the removal and re-adding of the rows over
     * 200 ms.
     */
    private void resetViews(final int productIndex, MusicInfo musicInfo) {
        this.productIndex = productIndex;
        TransitionManager.beginDelayedTransition((ViewGroup)getParent(), new AutoTransition().setDuration(200));
        removeAllViews();

        soloHasAccMode = musicInfo.isMode2();
        musicList = musicInfo.getMusic();
        soloIndexList = musicInfo.findSoloIndexList();
        accIndex = musicInfo.findAccIndex();
        clickIndex = musicInfo.getClickIndex();
        isPlayOnlyMode = musicInfo.isMode3();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final MusicMp3V3 music : musicList) {
            final View view = inflater.inflate(R.layout.mixer_item, null);

            // An icon path "a.png" gives a normal image at "a.png" and a white image at
            // "a_white.png".
            if (music.getInstrumentIcon() != null) {
                ImageView insImage = (ImageView) view.findViewById(R.id.ins_image);
                if(insImage != null){
                    loadInsImage(insImage, music.getInstrumentIcon());
                }

                ImageView insImageWhite = (ImageView)view.findViewById(R.id.ins_image_white);
                if(insImageWhite != null){
                    Uri uri = Uri.fromFile(new File(music.getInstrumentIcon().replace(".png", "_white.png")));
                    ImageLoaderManager.getInstance(context).displayImage(uri.toString(), new ImageViewAware(insImageWhite) );
                }
            }

            TextView insText = (TextView) view.findViewById(R.id.ins_text);
            insText.setText(music.getInstrumentName());

            View insButton =view.findViewById(R.id.ins_button);
            // The track object is the tag, so updateViews finds this row with
            // findViewWithTag(music) and the click handler gets its track back from the tag.
            insButton.setTag(music);

            insButton.setOnClickListener(new OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    MusicMp3V3 music = (MusicMp3V3) v.getTag();

                    // indexOf uses equals, so if two tracks compare equal, both rows act on the
                    // first one's index.
                    final int index = musicList.indexOf(music);
                    boolean newStatus = !playerController.isMusicOn(index);
                    playerController.setMusicOn(index, newStatus);
                    // Example with accompaniment 0 and solos [1, 2]: tapping 1 mutes 0 and turns
                    // both 1 and 2 on, whatever the toggle set. Tapping 0 turns 1 and 2 off and 0
                    // on.
                    if (soloHasAccMode) {
                        if (soloIndexList.contains(index)) { //点击的是solo里面的，则把acc改为静音
                            playerController.setMusicOn(accIndex, false);
                            //如果当前修改的是最后一个solo, 则即使是false也要设置全部solo为可发声
                            for (int i : soloIndexList) {
                                playerController.setMusicOn(i, true);
                            }
                        }
                        else if (index == accIndex) { //点击的是acc, 则把所有solo部分都关闭
                            for (int i : soloIndexList) {
                                playerController.setMusicOn(i, false);
                            }
                            playerController.setMusicOn(accIndex, true);
                        }
                    }
                }
            });

            addView(view);
        }

        updateViews();
    }

    /**
     * Loads the normal icon, then the white one inside its callback. The row gets one drawable
     * only once both bitmaps exist: white while selected, normal otherwise. NonViewAware with a
     * 0×0 size lets the loader return bitmaps without binding them to a view.
     */
    private void loadInsImage(final ImageView imageView, final String path) {
        Uri uri = Uri.fromFile(new File(path));
        ImageLoaderManager.getInstance(context).displayImage(uri.toString(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
            @Override
            public boolean setImageBitmap(final Bitmap normalBitmap) {
                Uri uri = Uri.fromFile(new File(path.replace(".png", "_white.png")));
                ImageLoaderManager.getInstance(context).displayImage(uri.toString(), new NonViewAware(new ImageSize(0, 0), ViewScaleType.CROP) {
                    @Override
                    public boolean setImageBitmap(Bitmap selectedBitmap) {
                        StateListDrawable drawable = new StateListDrawable();
                        drawable.addState(new int[]{android.R.attr.state_selected }, new BitmapDrawable(getResources(), selectedBitmap));
                        drawable.addState(new int[]{}, new BitmapDrawable(getResources(), normalBitmap));
                        imageView.setImageDrawable(drawable);
                        return true;
                    }
                });

                return true;
            }
        });
    }


    ModeController.UpdateListener modeListener = new ModeController.UpdateListener() {
        @Override
        void onItemUpdate(int itemId) {
            // Only the touch lock changes what the rows show.
            if (itemId == ModeController.ID_ITEM_TOUCH_LOCK) {
                updateViews();
            }
        }
    };

    /**
     * Resetting productIndex to -1 when the player is not ready makes the next ready status
     * rebuild the rows, because no real product index matches -1.
     */
    private void updateViews() {
        if (!playerController.isReady()) {
            productIndex = -1;
            TransitionManager.beginDelayedTransition((ViewGroup)getParent(), new AutoTransition().setDuration(200));
            removeAllViews();
            return;
        }

        // Returns early because the rebuild ends by calling updateViews again, and that call then
        // matches the product.
        if (playerController.getProductIndex() != productIndex) {
            updateProduct(playerController.getProductIndex());
            return;
        }

        if(musicList == null) return;

        // findViewWithTag returns the ins_button tagged in resetViews, and the findViewById calls
        // below search from that view.
        for (MusicMp3V3 music : musicList) {
            int index = musicList.indexOf(music);
            boolean enabled = playerController.isMusicEnabled(index);
            // A track counts as on only if it is switched on and its volume is not 0. An off
            // track's images are drawn at 30% alpha.
            boolean on = playerController.isMusicOn(index) && playerController.getVolume(index) != 0;
            boolean locked = ModeController.instance().isTouchLock();

            View view = findViewWithTag(music);

            View insImage = view.findViewById(R.id.ins_image);
            View insImageWhite = view.findViewById(R.id.ins_image_white);
            View insButton = view.findViewById(R.id.ins_button);
            View insIcon = view.findViewById(R.id.ins_icon);
            View insIconDisabled = view.findViewById(R.id.ins_icon_disabled);

            // Under the touch lock or in play-only mode, each row shows the disabled icon and
            // ignores taps. The alpha and label updates are skipped, so they keep their last
            // values.
            if(locked || isPlayOnlyMode){
                insIcon.setVisibility(View.INVISIBLE);
                insIconDisabled.setVisibility(View.VISIBLE);
                insButton.setEnabled(false);
                continue;
            }

            insIcon.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            insIconDisabled.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);

            insButton.setEnabled(enabled);
            if(insImage != null){
                insImage.setEnabled(enabled);
                insImage.setAlpha(on ? 1f : 0.3f);
            }
            if(insImageWhite != null){
                insImageWhite.setEnabled(enabled);
                insImageWhite.setAlpha(on ? 1f : 0.3f);
            }

            // A clickIndex of -1 means no track gets the on/off label. Otherwise only that track's
            // label is rewritten, with the "on" text only when it is both on and enabled.
            if (clickIndex != -1) {
                if (musicList.indexOf(music) == clickIndex) {
                    TextView insText = (TextView) view.findViewById(R.id.ins_text);
                    insText.setText(getResources().getString((
                            (on && enabled) ? R.string.player_music_ins_text_on : R.string.player_music_ins_text_off),
                            music.getInstrumentName()));
                }
            }

        }
    }

    SimplePlayerControllerListener playerListener = new SimplePlayerControllerListener() {
        @Override
        public void onStatusUpdate() {
            // post moves the refresh onto the UI thread, whichever thread sends the status update.
            post(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                }
            });
        }
    };

    /**
     * Must run before the layout gets any taps or status updates, because the listeners and
     * updateViews use playerController. Setting productIndex to -1 makes the first updateViews on
     * a ready player load the product.
     */
    void setup(PlayerModelV2 model, PlayerController playerController) {
        this.model = model;
        this.playerController = playerController;
        this.playerController.addUpdateListener(playerListener);
        productIndex = -1;
        ModeController.instance().addUpdateListener(modeListener);
        updateViews();
    }

    /**
     * Unregisters both listeners so the controller and the ModeController singleton stop calling
     * into a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(playerController != null){
            playerController.removeUpdateListener(playerListener);
        }
        if(modeListener != null){
            ModeController.instance().removeUpdateListener(modeListener);
        }
    }
}
