/*
 * Holds one song entry. CdataXMLHandler fills beat, sn (kept as text) and silentInst (parsed from
 * a pipe-separated value). startBeat and stopBeat stay null until their setters are called.
 */
package com.milador.musicplayalong.player;

import java.util.List;

class Song {
  private int beat;
  private List<Integer> silentInst;
  private String sn;
  private Beat startBeat;
  private Beat stopBeat;

  int getBeat() {
    return beat;
  }

  void setBeat(int beat) {
    this.beat = beat;
  }

  List<Integer> getSilentInst() {
    return silentInst;
  }

  void setSilentInst(List<Integer> silentInst) {
    this.silentInst = silentInst;
  }

  String getSn() {
    return sn;
  }

  void setSn(String sn) {
    this.sn = sn;
  }

  Beat getStartBeat() {
    return startBeat;
  }

  void setStartBeat(Beat beat) {
    this.startBeat = beat;
  }

  Beat getStopBeat() {
    return stopBeat;
  }

  void setStopBeat(Beat beat) {
    this.stopBeat = beat;
  }
}
