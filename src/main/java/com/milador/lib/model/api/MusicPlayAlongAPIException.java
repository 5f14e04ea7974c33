/*
 * Base exception for API failures. Every constructor delegates to MiladorLibraryException, so an
 * instance can carry a message, a cause, both, or an integer error code, which callers such as
 * OkFileUploader may also set afterwards.
 */
package com.milador.lib.model.api;

import com.milador.lib.MiladorLibraryException;

public class MusicPlayAlongAPIException extends MiladorLibraryException {

    public MusicPlayAlongAPIException() {
        super() ;
    }

    public MusicPlayAlongAPIException(int code) {
        super(code) ;
    }

    public MusicPlayAlongAPIException(final String message) {
        super(message) ;
    }

    public MusicPlayAlongAPIException(final String message, final Throwable throwable) {
        super(message, throwable) ;
    }

    public MusicPlayAlongAPIException(final Throwable throwable) {
        super(throwable) ;
    }
}
