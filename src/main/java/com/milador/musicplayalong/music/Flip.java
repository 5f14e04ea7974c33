package com.milador.musicplayalong.music;

/**
 * Holds one parsed flip entry, namely the beat number it names.
 */
public class Flip {
	int beat;

	public int getBeat() {
		return beat;
	}

	public void setBeat(int beat) {
		this.beat = beat;
	}
	
}
