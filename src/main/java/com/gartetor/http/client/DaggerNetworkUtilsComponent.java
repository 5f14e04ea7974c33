/*
 * Wires the network utilities together. A Builder supplies a NetworkUtilsModule, initialize()
 * chains that module's factories into providers, and the getters hand out ClientUtil, GsonUtil and
 * NetworkingErrorUtil. The OkHttpClient, trust manager, SSL socket factory and NetworkingErrorUtil
 * providers are wrapped in DoubleCheck, so each of these objects is created once per component and
 * then reused.
 */
package com.gartetor.http.client;

import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public final class DaggerNetworkUtilsComponent implements NetworkUtilsComponent {
  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<X509TrustManager> provideTrustManagerProvider;

  private Provider<SSLSocketFactory> provideSocketFactoryProvider;

  private Provider<ModernTLSSocketFactory> modernTLSSocketFactoryProvider;

  private Provider<ClientUtil> clientUtilProvider;

  private Provider<NetworkingErrorUtil> networkingErrorUtilProvider;

  private DaggerNetworkUtilsComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Creates a new instance of {@link DaggerNetworkUtilsComponent}. */
  public static NetworkUtilsComponent create() {
    return builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.provideOkHttpClientProvider =
        DoubleCheck.provider(
            NetworkUtilsModule_ProvideOkHttpClientFactory.create(builder.networkUtilsModule));
    this.provideTrustManagerProvider =
        DoubleCheck.provider(
            NetworkUtilsModule_ProvideTrustManagerFactory.create(builder.networkUtilsModule));
    // The trust manager provider must already be assigned because it is passed into the socket
    // factory factory here. Assigning it later would hand over a null provider that fails on first
    // use.
    this.provideSocketFactoryProvider =
        DoubleCheck.provider(
            NetworkUtilsModule_ProvideSocketFactoryFactory.create(
                builder.networkUtilsModule, provideTrustManagerProvider));
    // This provider is not wrapped in DoubleCheck, so each get() creates a new
    // ModernTLSSocketFactory. All of them wrap the one cached SSLSocketFactory.
    this.modernTLSSocketFactoryProvider =
        ModernTLSSocketFactory_Factory.create(
            MembersInjectors.<ModernTLSSocketFactory>noOp(), provideSocketFactoryProvider);
    this.clientUtilProvider =
        ClientUtil_Factory.create(
            provideOkHttpClientProvider, modernTLSSocketFactoryProvider, provideTrustManagerProvider);
    this.networkingErrorUtilProvider = DoubleCheck.provider(NetworkingErrorUtil_Factory.create());
  }

  @Override
  public ClientUtil getClientUtil() {
    // Each call returns a new ClientUtil, but the OkHttpClient and trust manager inside it are the
    // same cached instances every time.
    return new ClientUtil(
        provideOkHttpClientProvider.get(),
        modernTLSSocketFactoryProvider.get(),
        provideTrustManagerProvider.get());
  }

  @Override
  public GsonUtil getGsonUtil() {
    // Not cached: each call creates a separate GsonUtil.
    return new GsonUtil();
  }

  @Override
  public NetworkingErrorUtil getNetworkingErrorUtil() {
    return networkingErrorUtilProvider.get();
  }

  public static final class Builder {
    private NetworkUtilsModule networkUtilsModule;

    private Builder() {}

    public NetworkUtilsComponent build() {
      // If no module was set, a default NetworkUtilsModule is created, so the component always has
      // one.
      if (networkUtilsModule == null) {
        this.networkUtilsModule = new NetworkUtilsModule();
      }
      return new DaggerNetworkUtilsComponent(this);
    }

    public Builder networkUtilsModule(NetworkUtilsModule networkUtilsModule) {
      // Passing null throws a NullPointerException here instead of in build().
      this.networkUtilsModule = Preconditions.checkNotNull(networkUtilsModule);
      return this;
    }
  }
}
