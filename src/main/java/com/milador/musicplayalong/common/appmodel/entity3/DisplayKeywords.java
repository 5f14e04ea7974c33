/*
 * Holds two plain string arrays for display: popular keywords in poplar and earlier searches in
 * history. It has no serialisation annotations and is filled through its setters, which store the
 * given arrays by reference.
 */
package com.milador.musicplayalong.common.appmodel.entity3;


/**
 * The popular keywords and the user's search history shown before a search.
 */
public class DisplayKeywords {
    private String[] poplar;
    private String[] history;

    public DisplayKeywords() {
    }

    public String[] getPoplar() {
        return poplar;
    }

    public void setPoplar(String[] poplar) {
        this.poplar = poplar;
    }

    public String[] getHistory() {
        return history;
    }

    public void setHistory(String[] history) {
        this.history = history;
    }

}
