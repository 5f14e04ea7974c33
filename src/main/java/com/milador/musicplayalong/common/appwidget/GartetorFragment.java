/*
 * Shares GartetorActivity's Rx, event-bus and model-API plumbing, tied to fragment callbacks. The
 * model-API factory is installed at attach time and sends API errors back to onModelApiException
 * here. When a subclass opts in through isRegisterEventBus, the event bus is registered in
 * onCreate and unregistered in onDestroy. The factory tests its support-fragment field against
 * GartetorFragment, so this class is a support-library fragment and is stored in that field.
 */
package com.milador.musicplayalong.common.appwidget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.MiladorBaseFragment;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.common.eventbus.EventBusUtil;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.util.RxUtils;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment counterpart of GartetorActivity. Its subscriptions are released on detach.
 */
public class GartetorFragment extends MiladorBaseFragment {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * is handed to each model API builder.
     */
    private Handler mainHandler = new Handler();
    @NonNull
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    public GartetorFragment() {
        super();
    }

    public <T> Subscription subscribe(Observable<T> observable, Subscriber<T> subscriber) {
        Subscription subscription = observable.subscribe(subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    public <T> Subscription subscribe(Observable<T> observable, RxUtils.ResponseSubscriber<T> subscriber) {
        // The raw Observer cast selects the Observer overload of subscribe.
        Subscription subscription = observable.subscribe((Observer) subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    public <T> Subscription subscribeList(Observable<List<T>> observable, Subscriber<List<T>> subscriber) {
        Subscription subscription = observable.subscribe(subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads install the factory, so it is in place whichever one the framework
        // calls.
        setModelApi();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setModelApi();
    }

    @Override
    public ModelApi.ModelApiBuilder modelApiBuilder() {
        ModelApi.ModelApiBuilder builder = super.modelApiBuilder();
        builder.setMainHandler(getMainHandler());
        return builder;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear, not unsubscribe, so the composite stays usable and subscriptions made after a
        // later re-attach are kept.
        mCompositeSubscription.clear();
    }

    private void setModelApi() {
        // The factory takes its context from the fragment's view, so retry, token and progress
        // defaults are only added to APIs created once the view exists.
        setModelApiCreateFactory(new GartetorModelApiCreateFactory(this));
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isRegisterEventBus()) {
            EventBusUtil.register(this);
        }
    }

    @Override
    public void onDestroy() {
        if (isRegisterEventBus()) {
            EventBusUtil.unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Subclasses return true to receive MessageEvents; onCreate and onDestroy both read it, so it
     * must give the same answer each time.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(MessageEvent event) {
        if (event == null)
            return;

        receiveEvent(event);
    }

    /**
     * A sticky MessageEvent already posted is delivered straight after registration in onCreate.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(MessageEvent event) {
        if (event == null)
            return;

        receiveStickyEvent(event);
    }

    protected void receiveEvent(MessageEvent messageEvent) {

    }

    protected void receiveStickyEvent(MessageEvent messageEvent){

    }
    protected void onModelApiException(ModelApi modelApi, int responseCode, String message) {

    }

    protected void onModelApiException(ModelApi modelApi, int responseCode, String message, List<PackedData.ExceptionPair> reasons) {

    }
}
