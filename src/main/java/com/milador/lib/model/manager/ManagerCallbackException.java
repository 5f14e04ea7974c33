/*
 * Carries a failure thrown inside a result listener callback, with that error kept as cause.
 */
package com.milador.lib.model.manager;

public class ManagerCallbackException extends MusicPlayAlongManagerException{

    public ManagerCallbackException(String detailMessage, Throwable throwable){
        super(detailMessage, throwable);
    }
}
