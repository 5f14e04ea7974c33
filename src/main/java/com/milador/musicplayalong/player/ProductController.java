/*
 * Actions a playlist item can request by list index: play, purchase or download.
 */
package com.milador.musicplayalong.player;

interface ProductController {
    void play(int productIndex);

    void purchase(int productIndex);

    void download(int productIndex);
}
