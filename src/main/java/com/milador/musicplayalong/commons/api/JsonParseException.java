/*
 * Exception type for JSON parsing failures, carrying a message and cause.
 */
package com.milador.musicplayalong.commons.api;

public class JsonParseException extends MusicPlayAlongAPIException {
    public JsonParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
