/*
 * Plain holder for one precount entry, filled by CdataXMLHandler from a "precount" dict. Each int
 * field matches the dict key of the same name and is set through its setter. A key missing from
 * the dict leaves its field at 0.
 */
package com.milador.musicplayalong.player;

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

  public void setEndBeat(int endBeat) {
    this.endBeat = endBeat;
  }

  public int getSignature() {
    return signature;
  }

  public void setSignature(int signature) {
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

  public void setStartBeat(int startBeat) {
    this.startBeat = startBeat;
  }

  public int getStartNumber() {
    return startNumber;
  }

  public void setStartNumber(int startNumber) {
    this.startNumber = startNumber;
  }

  public int getUnitPerBeat() {
    return unitPerBeat;
  }

  public void setUnitPerBeat(int unitPerBeat) {
    this.unitPerBeat = unitPerBeat;
  }
}
