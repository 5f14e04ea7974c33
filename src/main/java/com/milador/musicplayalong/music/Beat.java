/*
 * Holds one beat's box on a page, its time, and optional links to a page flip and to a precount.
 * The copy constructor duplicates the touch rectangle but shares the linked beats and the precount
 * with the source. getTouchRect builds its rectangle lazily from x, y, width and height, and scale
 * discards it so the next call rebuilds it from the scaled box.
 */
package com.milador.musicplayalong.music;

import android.graphics.RectF;

public class Beat{
    float height;
    int page;
    int sn;
    float width;
    float x;
    float y;
    int index;
    /**
     * CdataXMLHandler stores this in milliseconds, as the file value times 1000.
     */
    float time;
    RectF touchRect;
    Beat flipStartBeat;
    Beat flipEndBeat;
    PreCount precount;

    Beat() {

    }

    Beat(Beat aCopy) {
        height = aCopy.height;
        page   = aCopy.page;
        sn     = aCopy.sn;
        width  = aCopy.width;
        x      = aCopy.x;
        y      = aCopy.y;
        index  = aCopy.index;
        time   = aCopy.time;
        touchRect = aCopy.touchRect == null ? null : new RectF(aCopy.touchRect);

        // These are shared objects
        flipStartBeat = aCopy.flipStartBeat;
        flipEndBeat = aCopy.flipEndBeat;
        precount = aCopy.precount;
    }

    public String getPrecountString() {
        int precountNumber = getPrecountNumber();
        // The -1 returned by getPrecountNumber is shown as a bullet character instead of a number.
        return precountNumber == -1 ? "\u2022" : String.valueOf(precountNumber);
    }

    /**
     * Returns the count to show on this beat, or -1 when there is no precount or the beat falls
     * between count units. Example: startBeat 4, unitPerBeat 2, startNumber 1, signature 3 and
     * index 10 give an offset of 6, which is unit 3, and (1+3-1)%3+1 = 1.
     */
    public int getPrecountNumber() {
        int precountNumber = -1;
        if (precount != null) {
            int beatNumber = index - precount.getStartBeat();
            if (beatNumber % precount.getUnitPerBeat() == 0){
                beatNumber = beatNumber / precount.getUnitPerBeat();
                beatNumber = (precount.getStartNumber() + beatNumber - 1) % precount.getSignature() + 1;
                precountNumber = beatNumber;
            }
        }
        return precountNumber;
    }
    public PreCount getPrecount() {
        return precount;
    }

    public void setPrecount(PreCount precount) {
        this.precount = precount;
    }

    public void setFlipBeatRange(Beat startBeat, Beat endBeat) {
        flipStartBeat = startBeat;
        flipEndBeat   = endBeat;
    }

    /**
     * Gives the fraction of the flip interval elapsed at this beat's time, or 0 when this is not a
     * flip. For example, start 1000, end 3000 and time 1500 give 0.25.
     */
    public float getFlipProgress() {
        float progress = 0;
        if (isFlip()) {
            float startTime = flipStartBeat.getTime();
            float endTime = flipEndBeat.getTime();
            progress = (time - startTime) / (endTime - startTime);
        }
        return progress;
    }

    /**
     * Gives the page reached at the end of the flip, or 0 when this is not a flip.
     */
    public int getFlipPage() {
        int page = 0;
        if (isFlip()) {
            page = flipEndBeat.page;
        }
        return page;
    }

    public boolean isFlip() {
        return flipStartBeat != null && flipEndBeat != null;
    }

	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getSn() {
		return sn;
	}
	public void setSn(int sn) {
		this.sn = sn;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getX() {
		return x;
	}
	public void setX(float x) {
		this.x = x;
	}
	public float getY() {
		return y;
	}
	public void setY(float y) {
		this.y = y;
	}
	public float getTime() {
		return time;
	}
	public void setTime(float time) {
		this.time = time;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
    public RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF(x, y, x + width, y + height);
        }
        return touchRect;
    }

    /**
     * Multiplies the box by s and then shifts it by (tx, ty). For example, x 10 with s 2 and tx 5
     * becomes 25.
     */
    public void scale(float s, float tx, float ty) {
        x = x * s + tx;
        y = y * s + ty;
        height *= s;
        width  *= s;
        touchRect = null;
    }
}
