/*
 * Each NetworkUtils builds its own component, so singletons such as the OkHttpClient are shared
 * only within one instance.
 */
package com.gartetor.http.client;

/**
 * Entry point of the client library: builds the component once per instance and hands out its
 * ClientUtil.
 */
public class NetworkUtils {
    private final NetworkUtilsComponent component = DaggerNetworkUtilsComponent.create();

    public ClientUtil getClientUtil() {
        return component.getClientUtil();
    }
}
