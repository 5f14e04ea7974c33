/*
 * Creates Trace records stamped with the current time and passes filled-in ones to AppModelManager
 * to be saved. Callers take a Trace from trace(), set its fields, and then hand it to saveTrace.
 */
package com.milador.musicplayalong.analytic;

import android.content.Context;

import com.milador.musicplayalong.common.appmodel.AppModelManager;

public class GartetorTracker {

    private Context context;
    public GartetorTracker(Context context) {
        this.context = context;
    }

    public Trace trace(){
        Trace trace = new Trace();
        trace.setCreateTime(System.currentTimeMillis());
        return trace;
    }

    public void saveTrace(Trace trace){
        // A null trace is dropped without error.
        if (trace==null){
            return;
        }
        AppModelManager.shared().persistGartetorTrace(trace,null);
    }
}
