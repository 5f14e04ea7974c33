/*
 * Holds the numeric fields of one count-in entry as parsed by CdataPreCountNode. Every setter
 * except setSn is package-private, so only code in this package can change those fields. Any field
 * the dict does not set stays at 0.
 */
package com.milador.musicplayalong.player.model;

public class PreCount {

    private int endBeat;
    private int signature;
    private int sn;
    private int startBeat;
    private int startNumber;
    private int unitPerBeat;

    public int getEndBeat() {
        return endBeat;
    }

    void setEndBeat(int endBeat) {
        this.endBeat = endBeat;
    }

    public int getSignature() {
        return signature;
    }

    void setSignature(int signature) {
        this.signature = signature;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getStartBeat() {
        return startBeat;
    }

    void setStartBeat(int startBeat) {
        this.startBeat = startBeat;
    }

    public int getStartNumber() {
        return startNumber;
    }

    void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public int getUnitPerBeat() {
        return unitPerBeat;
    }

    void setUnitPerBeat(int unitPerBeat) {
        this.unitPerBeat = unitPerBeat;
    }
}
