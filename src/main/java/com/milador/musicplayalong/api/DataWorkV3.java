/*
 * A unit of database work that returns a value using the context and a database helper.
 */
package com.milador.musicplayalong.api;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;

public interface DataWorkV3<V> {
	V doWork(Context con, GartetorDBHelper dbh) throws MusicPlayAlongAPIException;
}
