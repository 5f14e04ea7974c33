/*
 * Supplies GsonUtil objects. create() returns one shared factory, while get() and newGsonUtil()
 * each construct a new GsonUtil.
 */
package com.gartetor.http.client;

import dagger.internal.Factory;

public final class GsonUtil_Factory implements Factory<GsonUtil> {
  private static final GsonUtil_Factory INSTANCE = new GsonUtil_Factory();

  @Override
  public GsonUtil get() {
    return new GsonUtil();
  }

  public static Factory<GsonUtil> create() {
    return INSTANCE;
  }

  public static GsonUtil newGsonUtil() {
    return new GsonUtil();
  }
}
