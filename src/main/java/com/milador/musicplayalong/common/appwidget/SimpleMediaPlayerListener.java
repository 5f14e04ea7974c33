/*
 * Adapts MediaPlayer's four listener interfaces into one class, so a single subclass instance can
 * be passed to each of the player's setOn...Listener calls.
 */
package com.milador.musicplayalong.common.appwidget;

import android.media.MediaPlayer;

/**
 * All MediaPlayer callbacks in one listener that does nothing; subclasses override the ones they
 * need. onError returns false (not handled), so MediaPlayer goes on to onCompletion.
 */
public class SimpleMediaPlayerListener implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * percent is how much of the stream is buffered, from 0 to 100.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
