/*
 * Turns the one injected OkHttpClient into per-API Retrofit instances. buildRestAdapter captures
 * the base URL, cache size, Gson and Rx flag in a RestAdapterBuilder, and addInterceptor and
 * timeoutInSeconds can then adjust it. build derives a client from the shared one with the TLS
 * socket factory, timeouts, interceptors and an optional disk cache. Because the builder is an
 * inner class, it reads the outer instance's client, socket factory and trust manager when build
 * runs.
 */
package com.gartetor.http.client;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit clients on the shared OkHttpClient, with the modern TLS socket factory.
 */
public class ClientUtil {
    /**
     * The shared base client is never altered here. newBuilder gives each adapter a derived client
     * that keeps sharing its connection pool and dispatcher.
     */
    private final OkHttpClient okHttpClient;
    private final ModernTLSSocketFactory socketFactory;
    private final X509TrustManager trustManager;

    @Inject
    public ClientUtil(OkHttpClient okHttpClient, ModernTLSSocketFactory socketFactory, X509TrustManager trustManager) {
        this.okHttpClient = okHttpClient;
        this.socketFactory = socketFactory;
        this.trustManager = trustManager;
    }

    /**
     * @param baseUrl     the API's base URL, ending in "/"
     * @param cacheSizeMb size of the HTTP cache kept in the context's cache folder
     * @param gson        converts request and response bodies
     * @param rxJava      whether service methods may return rx.Observable
     */
    public RestAdapterBuilder buildRestAdapter(String baseUrl, int cacheSizeMb, Gson gson, boolean rxJava, Context context) {
        return new RestAdapterBuilder(baseUrl, cacheSizeMb, gson, rxJava, context);
    }

    public class RestAdapterBuilder {
        private final String baseUrl;
        private final int cacheSizeMb;
        private final Gson gson;
        private final boolean rxJava;
        private final Context context;
        /**
         * Interceptors are added to the client in call order, which is the order OkHttp runs them.
         */
        private final List<Interceptor> interceptors = new ArrayList<>();
        /**
         * One value sets the connect, read and write timeouts; it is 10 seconds unless changed.
         */
        private int timeoutInSeconds = 10;

        RestAdapterBuilder(String baseUrl, int cacheSizeMb, Gson gson, boolean rxJava, Context context) {
            this.baseUrl = baseUrl;
            this.cacheSizeMb = cacheSizeMb;
            this.gson = gson;
            this.rxJava = rxJava;
            this.context = context;
        }

        public RestAdapterBuilder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestAdapterBuilder timeoutInSeconds(int seconds) {
            timeoutInSeconds = seconds;
            return this;
        }

        public Retrofit build() {
            // Each build call makes a new client and a new Retrofit, so the builder can be reused
            // after changes.
            OkHttpClient.Builder client = okHttpClient.newBuilder()
                    .sslSocketFactory(socketFactory, trustManager)
                    .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                    .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
                    .writeTimeout(timeoutInSeconds, TimeUnit.SECONDS);
            for (Interceptor interceptor : interceptors) {
                client.addInterceptor(interceptor);
            }
            // There is no cache without a context or when the size is 0 or less. For example, 10
            // MB gives 10 * 1024 * 1024 = 10485760 bytes, worked out in long arithmetic so large
            // sizes do not overflow int.
            if (context != null && cacheSizeMb > 0) {
                client.cache(new Cache(new File(context.getCacheDir(), "http"), cacheSizeMb * 1024L * 1024L));
            }
            Retrofit.Builder retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create(gson));
            // Without this factory, service methods can only return Retrofit's Call.
            if (rxJava) {
                retrofit.addCallAdapterFactory(RxJavaCallAdapterFactory.create());
            }
            return retrofit.build();
        }
    }
}
