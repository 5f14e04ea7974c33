/*
 * Holds the beat number read from a flip dict's beat key.
 */
package com.milador.musicplayalong.player;

public class Flip {
  int beat;

  public int getBeat() {
    return beat;
  }

  public void setBeat(int beat) {
    this.beat = beat;
  }
}
