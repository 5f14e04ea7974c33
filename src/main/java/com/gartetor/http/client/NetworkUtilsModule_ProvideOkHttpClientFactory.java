/*
 * Wraps NetworkUtilsModule.provideOkHttpClient as a Factory. Each get call invokes the module
 * method again, and a null result fails with the quoted message instead of entering the graph.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class NetworkUtilsModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final NetworkUtilsModule module;

  public NetworkUtilsModule_ProvideOkHttpClientFactory(NetworkUtilsModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return Preconditions.checkNotNull(
        module.provideOkHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(NetworkUtilsModule module) {
    return new NetworkUtilsModule_ProvideOkHttpClientFactory(module);
  }
}
