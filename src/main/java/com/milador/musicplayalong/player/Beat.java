/*
 * Holds one beat of a score: its serial number, page, on-page box, start time and duration, plus
 * optional page-flip and pre-count data. equal and compare use the serial number alone. The touch
 * rectangle is built from x, y, width and height on first request and cached, so setters called
 * later do not move it. The pre-count label is derived from the serial number and the attached
 * PreCount.
 */
package com.milador.musicplayalong.player;

import android.graphics.RectF;

import com.milador.musicplayalong.player.model.PreCount;

public class Beat {
    private float height;
    private int page;
    private int sn;
    private float width;
    private float x;
    private float y;
    private long time;
    private long duration;
    private RectF touchRect;
    private Beat flipStartBeat;
    private Beat flipEndBeat;
    private PreCount preCount;
    private boolean isFlip;
    private String flipPagePath;
    private float speed;

    /**
     * Both null counts as equal; exactly one null does not.
     */
    static boolean equal(Beat a, Beat b) {
        if (a == b) {
            return true;
        }

        if (a != null && b != null && a.getSn() == b.getSn())
            return true;

        return false;
    }

    /**
     * Returns 0 when equal (including both null), 1 or -1 by serial number, and -2 when exactly
     * one is null.
     */
    static int compare(Beat a, Beat b) {
        if (equal(a, b))
            return 0;

        if (a != null && b != null) {
            if (a.getSn() > b.getSn())
                return 1;
            else if (a.getSn() < b.getSn())
                return -1;
        }

        return -2;
    }

    /**
     * The touch rectangle is copied into a new RectF, while the flip range beats and the PreCount
     * are shared references.
     */
    Beat(Beat src) {
        page = src.page;
        sn = src.sn;
        x = src.x;
        y = src.y;
        time = src.time;
        duration = src.duration;
        width = src.width;
        height = src.height;
        if (src.touchRect != null)
            touchRect = new RectF(src.touchRect);
        flipStartBeat = src.flipStartBeat;
        flipEndBeat = src.flipEndBeat;
        preCount = src.preCount;
        isFlip = src.isFlip;
        flipPagePath = src.flipPagePath;
        speed = src.speed;
    }

    public Beat() {

    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    float getSpeed() {
        return speed;
    }

    long getEndTime() {
        // A duration of -1 means the beat has no length, so it ends where it starts.
        if (duration == -1)
            return time;

        return time + duration;
    }

    String getFlipPagePath() {
        return flipPagePath;
    }

    void setFlipPagePath(String flipPagePath) {
        this.flipPagePath = flipPagePath;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    long getDuration() {
        return duration;
    }

    /**
     * Returns the count number for beats that fall on a counted unit, and a dot for the rest or
     * when there is no pre-count.
     */
    String getPreCountString() {
        int preCount = getPreCountNumber();
        if (preCount == -1)
            return "•";

        return String.valueOf(preCount);
    }

    private int getPreCountNumber() {
        if (preCount == null)
            return -1;

        // Example with startBeat 0, unitPerBeat 2, startNumber 1, signature 4: sn 1 gives 1, sn 2
        // gives -1 (mid-unit), sn 3 gives 2, and sn 9 gives number 5, which wraps to 1.
        int offset = (sn - 1) - preCount.getStartBeat();
        int beat = offset % preCount.getUnitPerBeat();
        if (beat != 0)
            return -1;

        int number = offset / preCount.getUnitPerBeat() + preCount.getStartNumber();
        return ((number - 1) % preCount.getSignature()) + 1;
    }

    PreCount getPreCount() {
        return preCount;
    }

    void setPreCount(PreCount preCount) {
        this.preCount = preCount;
    }

    void setFlipBeatRange(Beat startBeat, Beat endBeat) {
        flipStartBeat = startBeat;
        flipEndBeat = endBeat;
    }

    /**
     * Time from the start beat to the end beat of the flip range, or 0 if either end is unset.
     */
    long getFlipDuration() {
        if (flipStartBeat == null || flipEndBeat == null) {
            return 0;
        }

        return flipEndBeat.time - flipStartBeat.time;
    }

    /**
     * The page of the flip range's end beat when this beat is flagged as a flip, otherwise 0.
     */
    int getFlipPage() {
        if (isFlip())
            return flipEndBeat.page;

        return 0;
    }

    boolean isFlip() {
        return isFlip;
    }

    void setFlip(boolean isFlip) {
        this.isFlip = isFlip;
    }

    float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    int getSn() {
        return sn;
    }

    float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF(x, y, x + width, y + height);
        }

        return touchRect;
    }
}
