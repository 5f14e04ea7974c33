/*
 * Converts a handler's result of type S into a final R, or throws.
 */
package com.milador.lib.model;

public interface ModelExcutedAdapter<S, R> {
    public R onFinishing(S targetObject) throws Exception ;
}
