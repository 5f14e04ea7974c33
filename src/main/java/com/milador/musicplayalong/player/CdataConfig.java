/*
 * Holds the config page range and page flags; -1 and null mean unset.
 */
package com.milador.musicplayalong.player;

import java.util.List;

class CdataConfig {
  int startPage;
  int endPage;
  List<Boolean> pageEnableList;

  CdataConfig() {
    startPage = -1;
    endPage = -1;
    pageEnableList = null;
  }
}
