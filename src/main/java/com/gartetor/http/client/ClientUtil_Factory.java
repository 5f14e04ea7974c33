/*
 * Builds ClientUtil objects by pulling an OkHttpClient, a ModernTLSSocketFactory and an
 * X509TrustManager from three providers and passing them to the ClientUtil constructor. The
 * providers are stored at construction and queried only when get() runs.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;

import javax.inject.Provider;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class ClientUtil_Factory implements Factory<ClientUtil> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<ModernTLSSocketFactory> socketFactoryProvider;

  private final Provider<X509TrustManager> trustManagerProvider;

  public ClientUtil_Factory(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<ModernTLSSocketFactory> socketFactoryProvider,
      Provider<X509TrustManager> trustManagerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.socketFactoryProvider = socketFactoryProvider;
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
  public ClientUtil get() {
    // Each call asks all three providers again, so whether the parts are shared depends on how
    // those providers are scoped. The arguments go in the order client, socket factory, trust
    // manager.
    return new ClientUtil(
        okHttpClientProvider.get(), socketFactoryProvider.get(), trustManagerProvider.get());
  }

  public static Factory<ClientUtil> create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<ModernTLSSocketFactory> socketFactoryProvider,
      Provider<X509TrustManager> trustManagerProvider) {
    return new ClientUtil_Factory(okHttpClientProvider, socketFactoryProvider, trustManagerProvider);
  }

  /**
   * Takes ready objects instead of providers and does no lookup.
   */
  public static ClientUtil newClientUtil(
      OkHttpClient okHttpClient, ModernTLSSocketFactory socketFactory, X509TrustManager trustManager) {
    return new ClientUtil(okHttpClient, socketFactory, trustManager);
  }
}
