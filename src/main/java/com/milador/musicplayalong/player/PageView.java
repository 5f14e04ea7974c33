/*
 * Exposes three float page values, turn, slide and slash, each readable and settable.
 */
package com.milador.musicplayalong.player;

interface PageView {

    float getTurnPage();

    float getSlidePage();

    float getSlashPage();

    void setTurnPage(float page);

    void setSlidePage(float page);

    void setSlashPage(float page);
}
