/*
 * Supplies NetworkingErrorUtil. create() always returns the same factory object, while each get()
 * call constructs a new NetworkingErrorUtil.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;

public final class NetworkingErrorUtil_Factory implements Factory<NetworkingErrorUtil> {
  private static final NetworkingErrorUtil_Factory INSTANCE = new NetworkingErrorUtil_Factory();

  @Override
  public NetworkingErrorUtil get() {
    return new NetworkingErrorUtil();
  }

  public static Factory<NetworkingErrorUtil> create() {
    return INSTANCE;
  }
}
