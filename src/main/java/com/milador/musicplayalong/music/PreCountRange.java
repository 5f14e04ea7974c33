/*
 * Holds one pre-count hotspot: its page, its pre-count number and a rectangle that is built lazily
 * for hit tests. Every setter and scale() drop the cached Rect, so getTouchRect always reflects
 * the latest geometry. The Rect it returns is the cached instance, so a caller that changes it
 * alters what later hit tests see until the next setter or scale call.
 */
package com.milador.musicplayalong.music;

import android.graphics.Rect;

/**
 * An area of a sheet page that shows a pre-count: a tap inside it starts at that pre-count. Its
 * rectangle is scaled with the page, like the beats'.
 */
public class PreCountRange {
    private int page;
    private int precountSN;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Cache for getTouchRect; null means it must be rebuilt from x, y, width and height.
     */
    private Rect touchRect;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPrecountSN() {
        return precountSN;
    }

    public void setPrecountSN(int precountSN) {
        this.precountSN = precountSN;
    }

    public void setX(int x) {
        this.x = x;
        touchRect = null;
    }

    public void setY(int y) {
        this.y = y;
        touchRect = null;
    }

    public void setWidth(int width) {
        this.width = width;
        touchRect = null;
    }

    public void setHeight(int height) {
        this.height = height;
        touchRect = null;
    }

    public Rect getTouchRect() {
        if (touchRect == null) {
            // Right and bottom are exclusive edges: x 10 with width 40 gives left 10 and right 50.
            touchRect = new Rect(x, y, x + width, y + height);
        }
        return touchRect;
    }

    /**
     * Position is scaled then shifted, size is only scaled, each value truncated toward zero.
     */
    public void scale(float scale, float transX, float transY) {
        // With scale 0.5 and transX 20, x 100 becomes 70 and width 30 becomes 15; a fraction such
        // as 15.9 truncates to 15.
        x = (int) (x * scale + transX);
        y = (int) (y * scale + transY);
        width = (int) (width * scale);
        height = (int) (height * scale);
        touchRect = null;
    }
}
