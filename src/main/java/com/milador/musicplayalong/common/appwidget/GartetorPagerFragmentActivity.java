/*
 * API errors caught by the factory's default listener land in the empty onModelApiException hooks
 * below, which subclasses override to react. Without an override the errors are dropped, yet the
 * listener still reports them as handled by returning true.
 */
package com.milador.musicplayalong.common.appwidget;

import android.os.Bundle;
import android.os.Handler;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.MiladorPagerFragmentActivity;
import com.milador.lib.ui.ModelApi;

import java.util.List;

/**
 * Pager activity that builds model APIs through the Gartetor factory with a main-thread handler.
 */
public class GartetorPagerFragmentActivity extends MiladorPagerFragmentActivity {
    /**
     * The no-argument Handler constructor binds it to the looper of the constructing thread.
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
