/*
 * Holds one song entry. beat, sn and silentInst are set by CdataSongNode through package-private
 * setters. startBeat and stopBeat have public setters and are not filled by these parser classes.
 * silentInst is null until the dict provides that key.
 */
package com.milador.musicplayalong.player.model;

import com.milador.musicplayalong.player.Beat;

import java.util.List;

public class Song {

    private int beat;
    private List<Integer> silentInst;
    private int sn;
    private Beat startBeat;
    private Beat stopBeat;

    public int getBeat() {
        return beat;
    }

    void setBeat(int beat) {
        this.beat = beat;
    }

    public List<Integer> getSilentInst() {
        // Returns the stored list itself, so changes made through it affect this Song.
        return silentInst;
    }

    void setSilentInst(List<Integer> silentInst) {
        this.silentInst = silentInst;
    }

    public int getSn() {
        return sn;
    }

    void setSn(int sn) {
        this.sn = sn;
    }

    public Beat getStartBeat() {
        return startBeat;
    }

    public void setStartBeat(Beat startBeat) {
        this.startBeat = startBeat;
    }

    public Beat getStopBeat() {
        return stopBeat;
    }

    public void setStopBeat(Beat stopBeat) {
        this.stopBeat = stopBeat;
    }
}
