/*
 * Plain holder for the cdata config values. Only the page enable list can be read back, and the
 * getter returns the same list object that was given to the setter.
 */
package com.milador.musicplayalong.player.model;

import java.util.List;

/**
 * The config dict of the cdata plist: the page range and which pages may be played.
 */
public class Config {
    private int startPage;
    private int endPage;
    private List<Boolean> pageEnableList;

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    public List<Boolean> getPageEnableList() {
        return pageEnableList;
    }

    public void setPageEnableList(List<Boolean> pageEnableList) {
        this.pageEnableList = pageEnableList;
    }
}
