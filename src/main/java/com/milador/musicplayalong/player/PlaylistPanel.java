/*
 * Collapsible panel holding a horizontal RecyclerView of the playlist products. A tap on the tab
 * flips expand. Expanding slides the container to translationY 0, then attaches a fresh
 * ProductListAdapter scrolled to the current product. Collapsing slides it up by expandHeight and
 * detaches the adapter. setup must be called before toggling has any visible effect, and with one
 * product or fewer the panel is hidden.
 */
package com.milador.musicplayalong.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.milador.lib.utility.AppUtils;
import com.milador.musicplayalong.common.widget.ImageLoaderScrollControlListener;
import com.milador.musicplayalong.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class PlaylistPanel extends FrameLayout implements View.OnClickListener {

    private View rootView;
    private RecyclerView playlistView;
    private boolean expand;
    private float expandHeight;
    private PlayerModelV2 model;
    private ProductController productController;
    private PlayerController playerController;

    public PlaylistPanel(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PlaylistPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.playlist_panel, this);
        rootView = findViewById(R.id.playlist_container);
        playlistView = ((RecyclerView) findViewById(R.id.playlist_list));
        playlistView.setHasFixedSize(true);
        playlistView.addOnScrollListener(new ImageLoaderScrollControlListener());

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        playlistView.setLayoutManager(manager);
        AppUtils.isDebuggable(getContext());
        findViewById(R.id.playlist_tab).setOnClickListener(this);


        View tab = findViewById(R.id.playlist_tab);
        // Layout params must hold fixed pixel heights here; with a 200 px container and a 40 px
        // tab, collapsing moves the container up 160 px.
        expandHeight = rootView.getLayoutParams().height - tab.getLayoutParams().height;

    }

    /**
     * Resets expand to false and runs updateViews, so the panel starts collapsed with no adapter.
     */
    void setup(PlayerModelV2 model, PlayerController playerController, ProductController productController) {
        this.model = model;
        this.playerController = playerController;
        this.productController = productController;
        expand = false;
        updateViews();
    }

    boolean isExpand() {
        return expand;
    }

    /**
     * Flips the flag even before setup, but setup resets it to false, so such flips are discarded.
     */
    void toggleExpand() {
        expand = !expand;
        if (model == null) {
            return;
        }
        updateViews();
    }

    /**
     * Needs model to be set, which setup does.
     */
    private void updateViews() {
        if (model.isPlaylistMode()) {
            if (expand) {
                rootView.animate()
                        .translationY(0)
                        .setDuration(PlayerUtils.ANIMATION_DURATION)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The adapter is built only after the slide ends, from the product
                                // index at that moment, so selection follows the product playing
                                // when the panel opened.
                                PlaylistPanel.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        int productIndex = playerController.getProductIndex();
                                        playlistView.setAdapter(new ProductListAdapter(productController, model, productIndex));
                                        ((LinearLayoutManager) playlistView.getLayoutManager()).scrollToPositionWithOffset(productIndex, playlistView.getWidth() / 3);
                                    }
                                });
                            }
                        });
            } else {
                rootView.animate()
                        .translationY(-expandHeight)
                        .setDuration(PlayerUtils.ANIMATION_DURATION)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                PlaylistPanel.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The adapter is removed after collapsing, so no item
                                        // views stay bound while the list is out of sight.
                                        playlistView.setAdapter(null);
                                    }
                                });
                            }
                        });
            }
        } else {
            setVisibility(GONE);
        }
    }

    @Instrumented
    @Override
    public void onClick(View view) {
        // The click is reported to the VdsAgent instrumentation before the touch lock is checked.
        VdsAgent.onClick(this, view);
        if (ModeController.instance().isTouchLock()) {
            return;
        }
        switch (view.getId()) {
            case R.id.playlist_tab:
                toggleExpand();
                break;
        }
    }
}
