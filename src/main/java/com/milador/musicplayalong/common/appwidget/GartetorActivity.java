/*
 * Base activity that ties shared behaviour into the activity lifecycle. Rx subscriptions made
 * through the subscribe helpers are pooled and released in onDestroy. onCreate registers a
 * home-action receiver and, when a subclass opts in, the event bus; onDestroy unregisters both.
 * onCreate also installs GartetorModelApiCreateFactory, whose default error listener calls back
 * into onModelApiException here. onForeground shows a re-login dialog when the preferences ask for
 * a logout.
 */
package com.milador.musicplayalong.common.appwidget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.milador.lib.model.api.PackedData;
import com.milador.lib.ui.MiladorActivity;
import com.milador.lib.ui.ModelApi;
import com.milador.musicplayalong.SharedPrefManager;
import com.milador.musicplayalong.common.eventbus.EventBusUtil;
import com.milador.musicplayalong.common.eventbus.MessageEvent;
import com.milador.musicplayalong.common.util.RxUtils;
import com.milador.musicplayalong.common.util.UserUtils;
import com.milador.musicplayalong.home.GartetorHomeActivity;
import com.milador.musicplayalong.home.HomeActionReceiver;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class GartetorActivity extends MiladorActivity {
    /**
     * The no-argument Handler constructor binds to the looper of the thread constructing the
     * activity, which is the main thread; model APIs get it through modelApiBuilder.
     */
    private Handler mainHandler = new Handler();

    /**
     * True between onResume and onPause; visible to subclasses.
     */
    protected boolean resumed;
    @NonNull
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private HomeActionReceiver homeActionReceiver = new HomeActionReceiver(this){
        @Override
        protected void onAction(Context context, Intent intent) {
            // Every host except GartetorHomeActivity finishes when the home action arrives.
            if(!(this.activity instanceof GartetorHomeActivity)){
                this.activity.finish();
            }
        }
    };

    public <T> Subscription subscribe(Observable<T> observable, Subscriber<T> subscriber) {
        Subscription subscription = observable.subscribe(subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    public <T> Subscription subscribeList(Observable<List<T>> observable, Subscriber<List<T>> subscriber) {
        Subscription subscription = observable.subscribe(subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    public <T> Subscription subscribe(Observable<T> observable, RxUtils.ResponseSubscriber<T> subscriber) {
        // The subscriber is passed as a raw Observer, so the Observer overload of subscribe is
        // used.
        Subscription subscription = observable.subscribe((Observer) subscriber);
        mCompositeSubscription.add(subscription);
        return subscription;
    }

    @Override
    public void onForeground(Context context) {
        super.onForeground(context);

        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();

        // shared() is null until init has run, so it is initialised here on demand before use.
        if (sharedPrefManager == null) {
            SharedPrefManager.init(context);
            sharedPrefManager = SharedPrefManager.shared();
        }

        // The showing flag, set in showLogoutMessage, stops a second dialog on each return to the
        // foreground while the first is still up.
        if (sharedPrefManager.needToLogout() && !sharedPrefManager.isLogoutMessageShowing()) {
            showLogoutMessage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper.setApplicationDisplaiedListener(this);
        setModelApiCreateFactory(new GartetorModelApiCreateFactory(this));

        // Registers only if not already registered, matching the check in onDestroy.
        if(!homeActionReceiver.isRegistered()) {
            homeActionReceiver.registerTo(this);
        }

        if (isRegisterEventBus()) {
            EventBusUtil.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if(homeActionReceiver.isRegistered()) {
            homeActionReceiver.unregisterFrom();
        }

        if (isRegisterEventBus()) {
            EventBusUtil.unregister(this);
        }
        // unsubscribe, unlike clear, leaves the composite closed: a subscription added after this
        // is unsubscribed straight away.
        mCompositeSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        setPageStart();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        setPageEnd();
        MobclickAgent.onPause(this);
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

    private void showLogoutMessage() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.shared();

        // The flag is set before the dialog opens, so a repeated onForeground sees it.
        if (sharedPrefManager != null)
            sharedPrefManager.setLogoutMessageShowing(true);

        UserUtils.showReLoginDialog(this);
    }

    /**
     * Override to return true to receive MessageEvents; the answer must not change, because
     * onCreate registers and onDestroy unregisters based on it.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    protected void setPageStart() {
    }

    protected void setPageEnd() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(MessageEvent event) {
        if (event == null)
            return;
        receiveEvent(event);
    }

    /**
     * Sticky events are delivered at registration as well as when posted, and both handlers run on
     * the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(MessageEvent event) {
        if (event == null)
            return;
        receiveStickyEvent(event);
    }


    protected void receiveEvent(MessageEvent messageEvent) {

    }

    protected void receiveStickyEvent(MessageEvent messageEvent){

    }
    /**
     * Called by the default post-exception listener of GartetorModelApiCreateFactory; overriding
     * this is how a subclass handles API errors.
     */
    protected void onModelApiException(ModelApi modelApi, int responseCode, String message) {

    }

    protected void onModelApiException(ModelApi modelApi, int responseCode, String message, List<PackedData.ExceptionPair> reasons) {

    }
}
