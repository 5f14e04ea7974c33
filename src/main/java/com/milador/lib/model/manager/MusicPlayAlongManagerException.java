/*
 * Acts as the shared supertype of manager errors, so one catch clause covers
 * ManagerCallbackException and any other subclass. It adds no state or behaviour of its own.
 */
package com.milador.lib.model.manager;

import com.milador.lib.MiladorLibraryException;

/**
 * Base type for manager errors. All four constructors pass straight to MiladorLibraryException.
 */
public class MusicPlayAlongManagerException extends MiladorLibraryException{

    public MusicPlayAlongManagerException(){
        super();
    }

    public MusicPlayAlongManagerException(String detailMessage){
        super(detailMessage);
    }

    public MusicPlayAlongManagerException(String detailMessage, Throwable throwable){
        super(detailMessage, throwable);
    }

    public MusicPlayAlongManagerException(Throwable throwable){
        super(throwable);
    }
}
