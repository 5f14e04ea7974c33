/*
 * Supplies an SSLSocketFactory by asking NetworkUtilsModule to build one from an X509TrustManager
 * taken from a provider. The trust manager must therefore be resolvable before a socket factory
 * can be made.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class NetworkUtilsModule_ProvideSocketFactoryFactory implements Factory<SSLSocketFactory> {
  private final NetworkUtilsModule module;

  private final Provider<X509TrustManager> trustManagerProvider;

  public NetworkUtilsModule_ProvideSocketFactoryFactory(
      NetworkUtilsModule module, Provider<X509TrustManager> trustManagerProvider) {
    this.module = module;
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
  public SSLSocketFactory get() {
    // If the module returns null, this throws a NullPointerException with the given message
    // instead of returning null.
    return Preconditions.checkNotNull(
        module.provideSocketFactory(trustManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SSLSocketFactory> create(
      NetworkUtilsModule module, Provider<X509TrustManager> trustManagerProvider) {
    return new NetworkUtilsModule_ProvideSocketFactoryFactory(module, trustManagerProvider);
  }

  public static SSLSocketFactory proxyProvideSocketFactory(
      NetworkUtilsModule instance, X509TrustManager trustManager) {
    // Unlike get(), this does not check the module's result for null.
    return instance.provideSocketFactory(trustManager);
  }
}
