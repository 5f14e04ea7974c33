/*
 * Stack-fragment activity that installs GartetorModelApiCreateFactory in onCreate and gives model
 * API builders its own main-thread handler. The empty onModelApiException hooks receive API errors
 * from the factory's default listener, which reports them as handled even when no subclass
 * overrides them.
 */
package com.milador.musicplayalong.common.appwidget;

import android.os.Bundle;
import android.os.Handler;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.MiladorStackFragmentActivity;
import com.milador.lib.ui.ModelApi;

import java.util.List;

public class GartetorStackFragmentActivity extends MiladorStackFragmentActivity {
    /**
     * No-argument Handler, tied to the constructing thread's looper.
     */
    private Handler mainHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setModelApiCreateFactory(new GartetorModelApiCreateFactory(this));
    }

    @Override
    public ModelApi.ModelApiBuilder modelApiBuilder() {
        ModelApi.ModelApiBuilder modelApiBuilder = super.modelApiBuilder();
        modelApiBuilder.setMainHandler(getMainHandler());
        return modelApiBuilder;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    protected void onModelApiException(ModelApi modelApi, int responseCode, String message) {

    }

    protected void onModelApiException(ModelApi modelApi, int responseCode, String message, List<PackedData.ExceptionPair> reasons) {

    }
}
