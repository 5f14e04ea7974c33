/*
 * An injectable class with no state or methods of its own.
 */
package com.gartetor.http.client;

import javax.inject.Inject;

/**
 * The library's Gson holder; callers of this app pass their own Gson to ClientUtil.
 */
public class GsonUtil {

    @Inject
    public GsonUtil() {
    }
}
