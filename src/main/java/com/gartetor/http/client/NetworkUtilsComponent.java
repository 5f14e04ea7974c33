/*
 * Exposes the graph's three entry objects. @Singleton lets the module's singleton providers keep
 * one instance per component.
 */
package com.gartetor.http.client;

import javax.inject.Singleton;

import dagger.Component;

/**
 * The client library's object graph: one shared OkHttpClient and trust manager, from which each
 * caller gets its ClientUtil.
 */
@Singleton
@Component(modules = NetworkUtilsModule.class)
public interface NetworkUtilsComponent {
    ClientUtil getClientUtil();

    GsonUtil getGsonUtil();

    NetworkingErrorUtil getNetworkingErrorUtil();
}
