/*
 * Declares an empty class that has no fields or methods.
 */
package com.milador.musicplayalong.sync;

public class SongListDataManager {
}
