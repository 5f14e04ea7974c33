/*
 * Shows a playlist's cover, with the play icon turned off by every constructor through init, and
 * when bound displays the playlist's cover bitmap or a default loading background when the
 * playlist has none.
 */
package com.milador.musicplayalong.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.common.appmodel.entity3.Playlist;

public class PlaylistCoverView extends CoverView {

    private Playlist playlist;

    public PlaylistCoverView(Context context) {
        super(context);
        init(context);
    }

    public PlaylistCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaylistCoverView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setDisablePlayIcon(true);
    }

    /**
     * The playlist must be non-null; a bitmap clears the background with resource 0, so a
     * placeholder from an earlier binding does not stay behind the new cover.
     */
    public void bindPlaylist(Playlist playlist) {
        this.playlist = playlist;
        setBitmap(playlist.getCoverBitmap());
        if (playlist.getCoverBitmap() == null) {
            this.setBackgroundResource(R.drawable.img_default_loading);
        } else {
            this.setBackgroundResource(0);
        }
    }


}
