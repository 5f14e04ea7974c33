/*
 * When run as a data work, stores one analytic trace in the trace table and returns the insert's
 * row count, or 0 when no trace was given.
 */
package com.milador.musicplayalong.apiwork.sys;

import android.content.Context;

import com.milador.lib.model.api.MusicPlayAlongAPIException;
import com.milador.musicplayalong.analytic.Trace;
import com.milador.musicplayalong.api.DataWorkV3;
import com.milador.musicplayalong.common.appmodel.GartetorDBHelper;

public class LogTraceWork implements DataWorkV3<Integer> {

    private Trace trace;

    public LogTraceWork(Trace trace) {
        this.trace = trace;
    }

    @Override
    public Integer doWork(Context context, GartetorDBHelper helper) throws MusicPlayAlongAPIException {
        return trace == null ? 0 : helper.getTraceDao().create(trace);
    }

}
