/*
 * Produces ModernTLSSocketFactory objects by wrapping an SSLSocketFactory from a provider. It then
 * runs a members injector over the new instance before returning it.
 */
package com.gartetor.http.client;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;
import javax.net.ssl.SSLSocketFactory;

public final class ModernTLSSocketFactory_Factory implements Factory<ModernTLSSocketFactory> {
  private final MembersInjector<ModernTLSSocketFactory> modernTLSSocketFactoryMembersInjector;

  private final Provider<SSLSocketFactory> socketFactoryProvider;

  public ModernTLSSocketFactory_Factory(
      MembersInjector<ModernTLSSocketFactory> modernTLSSocketFactoryMembersInjector,
      Provider<SSLSocketFactory> socketFactoryProvider) {
    this.modernTLSSocketFactoryMembersInjector = modernTLSSocketFactoryMembersInjector;
    this.socketFactoryProvider = socketFactoryProvider;
  }

  @Override
  public ModernTLSSocketFactory get() {
    // The wrapped socket factory is fetched on every call. The component passes a no-op injector,
    // so the new instance comes back unchanged.
    return MembersInjectors.injectMembers(
        modernTLSSocketFactoryMembersInjector,
        new ModernTLSSocketFactory(socketFactoryProvider.get()));
  }

  public static Factory<ModernTLSSocketFactory> create(
      MembersInjector<ModernTLSSocketFactory> modernTLSSocketFactoryMembersInjector,
      Provider<SSLSocketFactory> socketFactoryProvider) {
    return new ModernTLSSocketFactory_Factory(modernTLSSocketFactoryMembersInjector, socketFactoryProvider);
  }
}
