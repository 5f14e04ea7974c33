/*
 * Stand-in for the GrowingIO SDK's marker annotation (not served by any registry): its bytecode
 * instrumentation marked the methods it rewrote. It carries no behaviour.
 */
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
