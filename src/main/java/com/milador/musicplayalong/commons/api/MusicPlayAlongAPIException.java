/*
 * API-layer exception that extends MusicPlayAlongLibException, offering the four standard
 * constructors for a message, a cause, or both.
 */
package com.milador.musicplayalong.commons.api;

import com.milador.musicplayalong.commons.manager.MusicPlayAlongLibException;

public class MusicPlayAlongAPIException extends MusicPlayAlongLibException {

    public MusicPlayAlongAPIException() {
        super();
    }

    public MusicPlayAlongAPIException(String detailMessage) {
        super(detailMessage);
    }
    public MusicPlayAlongAPIException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MusicPlayAlongAPIException(Throwable throwable) {
        super(throwable);
    }

}
