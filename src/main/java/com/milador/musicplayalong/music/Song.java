/*
 * Mutable holder for a song's beat, silentInst and sn values and its first Beat. The next-song
 * reference lets songs form a singly linked chain that is walked with getNextSong.
 */
package com.milador.musicplayalong.music;

public class Song {
	private int beat;
	private int silentInst;
	private String sn;
	private Beat mStartBeat;
	private Song mNext;
	
	public int getBeat() {
		return beat;
	}
	public void setBeat(int beat) {
		this.beat = beat;
	}
	public int getSilentInst() {
		return silentInst;
	}
	public void setSilentInst(int silentInst) {
		this.silentInst = silentInst;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public Beat getStartBeat() {
		return mStartBeat;
	}
	public void setStartBeat (Beat beat) {
		this.mStartBeat = beat;
	}
	public Song getNextSong() {
		return mNext;
	}
	public void setNextSong (Song song) {
		this.mNext = song;
	}
}
