/*
 * Supplies the X509TrustManager by calling provideTrustManager() on the module given at
 * construction.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.net.ssl.X509TrustManager;

public final class NetworkUtilsModule_ProvideTrustManagerFactory implements Factory<X509TrustManager> {
  private final NetworkUtilsModule module;

  public NetworkUtilsModule_ProvideTrustManagerFactory(NetworkUtilsModule module) {
    this.module = module;
  }

  @Override
  public X509TrustManager get() {
    // A null trust manager fails here with a NullPointerException. proxyProvideTrustManager below
    // returns the module's value without this check.
    return Preconditions.checkNotNull(
        module.provideTrustManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<X509TrustManager> create(NetworkUtilsModule module) {
    return new NetworkUtilsModule_ProvideTrustManagerFactory(module);
  }

  public static X509TrustManager proxyProvideTrustManager(NetworkUtilsModule instance) {
    return instance.provideTrustManager();
  }
}
