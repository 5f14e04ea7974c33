/*
 * Represents a tappable play/pause button placed on a score page and tied to one Song. That song's
 * start beat and the next song's start beat bound the time range the button controls. Six states
 * combine the image shown (play or pause) with a normal, highlighted or disabled look; a state
 * showing pause means the song is playing. Button bitmaps are looked up by name among drawable
 * resources and cached, with a solid-color fallback. Geometry can be scaled and offset for
 * display, which also resets the cached touch rectangle.
 */
package com.milador.musicplayalong.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.HashMap;

public class PvPlayer {
    /**
     * PLAY_* states show the play image and are idle; PAUSE_* states show the pause image and,
     * except PAUSE_DISABLED, count as playing.
     */
    private static final int STATE_PLAY_NORMAL = 0;
    private static final int STATE_PLAY_HIGHLIGHTED = 1;
    private static final int STATE_PLAY_DISABLED = 2;
    private static final int STATE_PAUSE_NORMAL = 3;
    private static final int STATE_PAUSE_HIGHLIGHTED = 4;
    private static final int STATE_PAUSE_DISABLED = 5;
    
    /**
     * Highlights the current image without changing whether it counts as playing; a disabled pause
     * button reports not playing, so pressing it yields PLAY_HIGHLIGHTED.
     */
    public void press() {
        if (isPlaying()) {
            mState = STATE_PAUSE_HIGHLIGHTED;
        } else {
            mState = STATE_PLAY_HIGHLIGHTED;
        }
    }
    
    /**
     * Returns a highlighted state to its normal look; from either disabled state the result is
     * PLAY_NORMAL.
     */
    public void unPress() {
        if (isPlaying()) {
            mState = STATE_PAUSE_NORMAL;
        } else {
            mState = STATE_PLAY_NORMAL;
        }
    }
    
    /**
     * Bitmap cache keyed by lowercased resource name, shared by all states that use the same name.
     */
    private HashMap<String, Bitmap> mButtonMap;

    private Rect touchRect;

    private int x;

    private int y;

    private int width;

    private int height;

    private int page;

    private String playButtonNormal;

    private String playButtonHighlighted;

    private String playButtonDisabled;

    private String pauseButtonNormal;

    private String pauseButtonHighlighted;

    private String pauseButtonDisabled;

    private String songSN;

    private int mState;

    private Song mSong;

    public PvPlayer() {
        mButtonMap = new HashMap<String, Bitmap>();
        mState = STATE_PLAY_NORMAL; 
    }

    /**
     * Both ends are inclusive, so a time equal to the next song's start belongs to this button and
     * to the next one; the last song runs to Float.MAX_VALUE. A Song must be set first.
     */
    public boolean contains(Beat beat) {
        float time = beat.getTime();
        float startTime = mSong.getStartBeat().getTime();
        float endTime = Float.MAX_VALUE;
        Song nextSong = mSong.getNextSong();
        if (nextSong != null) {
            endTime = nextSong.getStartBeat().getTime();
        }
        return (time >= startTime && time <= endTime);
    }
    
    /**
     * A playing button shows the pause image, hence PAUSE_NORMAL; setPause likewise switches to
     * the play image.
     */
    public void setPlay() {
        mState = STATE_PAUSE_NORMAL;
    }
    
    public void setPause() {
        mState = STATE_PLAY_NORMAL;
    }
    
    /**
     * PLAY_NORMAL becomes PLAY_DISABLED; every other state, including PLAY_HIGHLIGHTED and
     * PLAY_DISABLED itself, becomes PAUSE_DISABLED.
     */
    public void setDisabled() {
        if (mState == STATE_PLAY_NORMAL) {
            mState = STATE_PLAY_DISABLED;
        } else {
            mState = STATE_PAUSE_DISABLED; 
        }
    }
    
    public boolean isDisabled() {
        return (mState == STATE_PLAY_DISABLED) || (mState == STATE_PAUSE_DISABLED);
    }
    
    public boolean isPlaying() {
        return (mState == STATE_PAUSE_NORMAL) || (mState == STATE_PAUSE_HIGHLIGHTED);
    }

    /**
     * Names are lowercased because Android drawable names are lowercase. A missing or undecodable
     * drawable falls back to a bitmap of width by height filled with the state's color,
     * transparent for disabled states; width and height must then be positive. The result,
     * fallback included, is cached by name, so it keeps the size it had when first made.
     */
    public Bitmap getButtonBitmap(Context context) {
        String resName = playButtonNormal.toLowerCase();
        int color = Color.GRAY;
        switch (mState) {
            case STATE_PLAY_NORMAL:
                resName = playButtonNormal.toLowerCase();
                color = Color.BLUE;
                break;
            case STATE_PLAY_HIGHLIGHTED:
                resName = playButtonHighlighted.toLowerCase();
                color = Color.YELLOW;
                break;
            case STATE_PLAY_DISABLED:
                resName = playButtonDisabled.toLowerCase();
                color = Color.TRANSPARENT;
                break;
            case STATE_PAUSE_NORMAL:
                resName = pauseButtonNormal.toLowerCase();
                color = Color.RED;
                break;
            case STATE_PAUSE_HIGHLIGHTED:
                resName = pauseButtonHighlighted.toLowerCase();
                color = Color.GREEN;
                break;
            case STATE_PAUSE_DISABLED:
                resName = pauseButtonDisabled.toLowerCase();
                color = Color.TRANSPARENT;
                break;
        }
        
        Bitmap bitmap = mButtonMap.get(resName);
        if (bitmap == null) {
            try {
                int resId = context.getResources().getIdentifier(resName, "drawable",
                        context.getPackageName());
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }

            if (bitmap == null) {
                // Fall back to a plain colored bitmap when the drawable is missing
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
            }
            mButtonMap.put(resName, bitmap);
        }
        return bitmap;
    }

    /**
     * Built lazily from the current geometry and kept until scale() clears it.
     */
    public Rect getTouchRect() {
        if (touchRect == null) {
            touchRect = new Rect(x, y, x + width, y + height);
        }
        return touchRect;
    }

    /**
     * Positions are scaled then offset, sizes only scaled, each truncated to int; for example, x
     * 100 with scale 1.5 and transX 20 gives 170, and width 40 gives 60.
     */
    public void scale(float scale, float transX, float transY) {
        this.x = (int) (this.x * scale + transX);
        this.y = (int) (this.y * scale + transY);
        this.height = (int) (this.height * scale);
        this.width = (int) (this.width * scale);
        touchRect = null;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getPlayButtonNormal() {
        return playButtonNormal;
    }

    public void setPlayButtonNormal(String playButtonNormal) {
        this.playButtonNormal = playButtonNormal;
    }

    public String getPlayButtonHighlighted() {
        return playButtonHighlighted;
    }

    public void setPlayButtonHighlighted(String playButtonHighlighted) {
        this.playButtonHighlighted = playButtonHighlighted;
    }

    public String getPlayButtonDisabled() {
        return playButtonDisabled;
    }

    public void setPlayButtonDisabled(String playButtonDisabled) {
        this.playButtonDisabled = playButtonDisabled;
    }

    public String getPauseButtonNormal() {
        return pauseButtonNormal;
    }

    public void setPauseButtonNormal(String pauseButtonNormal) {
        this.pauseButtonNormal = pauseButtonNormal;
    }

    public String getPauseButtonHighlighted() {
        return pauseButtonHighlighted;
    }

    public void setPauseButtonHighlighted(String pauseButtonHighlighted) {
        this.pauseButtonHighlighted = pauseButtonHighlighted;
    }

    public String getPauseButtonDisabled() {
        return pauseButtonDisabled;
    }

    public void setPauseButtonDisabled(String pauseButtonDisabled) {
        this.pauseButtonDisabled = pauseButtonDisabled;
    }

    public String getSongSN() {
        return songSN;
    }

    public void setSongSN(String songSN) {
        this.songSN = songSN;
    }

    public Song getSong() {
        return mSong;
    }

    public void setSong(Song song) {
        mSong = song;
    }
}
