/*
 * An API exception subtype carrying a message and a cause.
 */
package com.milador.lib.model.api;

public class JsonParseException extends MusicPlayAlongAPIException {
    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
