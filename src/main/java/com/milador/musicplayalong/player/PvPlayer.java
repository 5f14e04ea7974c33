/*
 * Describes one tappable play/pause button placed on a sheet page, tied to a melody number and to
 * a Song whose start and stop beats and silenced parts it loads into the inherited play
 * configuration. Its position, size and page come through setters. Hit tests use either the raw
 * layout rectangle or a matrix-mapped touch rectangle widened by a margin. Button images are named
 * per state, resolved to drawable resources on first use and kept in a per-instance cache. The
 * older player picks the state through setPlay, setPause and setDisabled and reads the matching
 * bitmap.
 */
package com.milador.musicplayalong.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.milador.musicplayalong.player.model.Song;

public class PvPlayer extends PlayConfig {

    /**
     * 播放按鈕狀態：播放 一般
     */
    static final int STATE_PLAY_NORMAL = 0;

    /**
     * 播放按鈕狀態：播放 強調
     */
    private static final int STATE_PLAY_HIGHLIGHTED = 1;

    /**
     * 播放按鈕狀態：播放 禁用
     */
    private static final int STATE_PLAY_DISABLED = 2;

    /**
     * 播放按鈕狀態：暫停 一般
     */
    static final int STATE_PAUSE_NORMAL = 3;

    /**
     * 播放按鈕狀態：暫停 強調
     */
    private static final int STATE_PAUSE_HIGHLIGHTED = 4;

    /**
     * 播放按鈕狀態：暫停 禁用
     */
    static final int STATE_PAUSE_DISABLED = 5;

    /**
     * Held by each PvPlayer and keyed by button state, so every instance shows its own image names.
     */
    private SparseArray<Bitmap> buttonBitmapCache = new SparseArray<>();

    /**
     * Drawable resource names for each button state, read by getButtonDrawable; each must be set
     * before that state is drawn, since its name is lowercased without a null check.
     */
    private String playButtonNormal;//播放按鈕 一般
    private String playButtonHighlighted;//播放按鈕 強調
    private String playButtonDisabled;//播放按鈕 禁用
    private String pauseButtonNormal;//暫停按鈕 一般
    private String pauseButtonHighlighted;//暫停按鈕 強調
    private String pauseButtonDisabled;//暫停按鈕 禁用

    /**
     * Melody file number; getId and getSongSn both return it.
     */
    private int songSn;
    private int x;
    private int y;
    private int width;
    private int height;
    private int page;
    private RectF touchRect;//可觸碰的實際檢查區域
    private Song mSong;//歌曲
    private int buttonState = STATE_PLAY_NORMAL;//older player: button state to draw

    /**
     * 取得播放按鈕外觀
     * @param context Context
     * @param buttonType 按鈕種類
     * @return 播放按鈕外觀
     */
    Drawable getButtonDrawable(Context context, int buttonType) {
        // A bitmap is decoded once per state and kept here; a null result from a failed lookup is
        // cached as well, so it is not retried on later calls.
        Bitmap buttonBitmap = buttonBitmapCache.get(buttonType);
        if (buttonBitmap == null) {
            String name = null;
            switch (buttonType) {
                case STATE_PLAY_NORMAL:
                    // Android resource names are lowercase, so names given in mixed case still
                    // resolve.
                    name = playButtonNormal.toLowerCase();
                    break;
                case STATE_PLAY_HIGHLIGHTED:
                    name = playButtonHighlighted.toLowerCase();
                    break;
                case STATE_PLAY_DISABLED:
                    name = playButtonDisabled.toLowerCase();
                    break;
                case STATE_PAUSE_NORMAL:
                    name = pauseButtonNormal.toLowerCase();
                    break;
                case STATE_PAUSE_HIGHLIGHTED:
                    name = pauseButtonHighlighted.toLowerCase();
                    break;
                case STATE_PAUSE_DISABLED:
                    name = pauseButtonDisabled.toLowerCase();
                    break;
            }
            try {
                // Looks the name up as a drawable in the app's own package; an unknown name yields
                // id 0 and no bitmap.
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                buttonBitmap = BitmapFactory.decodeResource(context.getResources(), id);

            } catch (Exception e) {
                e.printStackTrace();
            }

            buttonBitmapCache.put(buttonType, buttonBitmap);
        }

        // A new drawable wraps the cached bitmap on each call; getButtonBitmap unwraps it again.
        return new BitmapDrawable(context.getResources(), buttonBitmap);
    }

    /**
     * Older player: this melody is playing, so its button offers pause.
     */
    void setPlay() {
        buttonState = STATE_PAUSE_NORMAL;
    }

    /**
     * Older player: another melody is playing.
     */
    void setDisabled() {
        buttonState = STATE_PLAY_DISABLED;
    }

    /**
     * Older player: nothing plays, so the button offers play.
     */
    void setPause() {
        buttonState = STATE_PLAY_NORMAL;
    }

    /**
     * Older player: the button image for the current state.
     */
    Bitmap getButtonBitmap(Context context) {
        // Uses the state last chosen by setPlay, setPause or setDisabled, which starts as play
        // normal.
        return ((BitmapDrawable) getButtonDrawable(context, buttonState)).getBitmap();
    }

    /**
     * 取得此旋律音檔號
     */
    @Override
    int getId() {
        return songSn;
    }

    /**
     * Builds the hit area from x, y, width and height and maps it through the matrix; with a null
     * matrix it stays in layout coordinates. It is not rebuilt by the position setters, so call
     * this again after moving or resizing.
     */
    void setTouchRect(Matrix matrix) {
        touchRect = new RectF(x, y, x + width, y + height);
        if (matrix != null) {
            matrix.mapRect(touchRect);
        }
    }

    /**
     * Falls back to the unmapped layout rectangle when setTouchRect has not run yet.
     */
    RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF(x, y, x + width, y + height);
        }
        return touchRect;
    }

    int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setPlayButtonNormal(String playButtonNormal) {
        this.playButtonNormal = playButtonNormal;
    }

    public void setPlayButtonHighlighted(String playButtonHighlighted) {
        this.playButtonHighlighted = playButtonHighlighted;
    }

    public void setPlayButtonDisabled(String playButtonDisabled) {
        this.playButtonDisabled = playButtonDisabled;
    }

    public void setPauseButtonNormal(String pauseButtonNormal) {
        this.pauseButtonNormal = pauseButtonNormal;
    }

    public void setPauseButtonHighlighted(String pauseButtonHighlighted) {
        this.pauseButtonHighlighted = pauseButtonHighlighted;
    }

    public void setPauseButtonDisabled(String pauseButtonDisabled) {
        this.pauseButtonDisabled = pauseButtonDisabled;
    }

    int getSongSn() {
        return songSn;
    }

    public void setSongSn(int songSn) {
        this.songSn = songSn;
    }

    /**
     * Older cdata format, where the number comes as text.
     */
    public void setSongSN(String songSn) {
        // Trims before parsing, so ' 12 ' gives 12; non-numeric text throws NumberFormatException.
        setSongSn(Integer.parseInt(songSn.trim()));
    }

    Song getSong() {
        return mSong;
    }

    /**
     * Requires a non-null song; copies its start and stop beats into the inherited play setup,
     * then mutes each listed part.
     */
    void setSong(Song song) {
        //取得歌曲資訊
        mSong = song;
        //取得起始以及結束節拍
        setup(mSong.getStartBeat(), mSong.getStopBeat());
        //不該發出聲音的部屬部分設為靜音
        for (Integer inst : mSong.getSilentInst()) {
            // Silent part numbers are 1-based while the music switches are 0-based, so part 3
            // mutes index 2.
            setMusicEnable(inst - 1, false);
        }
    }

    /**
     * Tests the raw layout rectangle, without the matrix mapping or the touch margin used by the
     * other overload.
     */
    boolean contains(int page, PointF point) {
        if (this.page == page) {
            return new RectF(x, y, x + width, y + height).contains(point.x, point.y);
        }
        return false;
    }

    /**
     * Hit test on the touch rectangle with a 30-unit margin on every side: a rect of 100..140 by
     * 50..70 accepts 70..170 by 20..100, so a tap at (165, 95) counts, but only on the matching
     * page.
     */
    boolean contains(int page, float x, float y) {
        RectF rect = getTouchRect();
        float slop = 30;
        RectF newRect = new RectF(rect.left - slop, rect.top - slop, rect.right + slop, rect.bottom + slop);

        return this.page == page && newRect.contains(x, y);
    }
}
