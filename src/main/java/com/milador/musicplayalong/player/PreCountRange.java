/*
 * Mutable holder for one pre-count area, filled field by field through package-private setters;
 * the page, the rectangle and the pre-count number are plain ints that default to 0.
 */
package com.milador.musicplayalong.player;

/**
 * One area of the older cdata format that shows a pre-count: its page, rectangle and the number
 * of its pre-count entry.
 */
class PreCountRange {
    private int page;
    private int precountSN;
    private int x;
    private int y;
    private int width;
    private int height;

    void setPage(int page) {
        this.page = page;
    }

    void setPrecountSN(int precountSN) {
        this.precountSN = precountSN;
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }
}
