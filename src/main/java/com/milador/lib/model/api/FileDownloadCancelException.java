/*
 * An API exception subtype built from a message alone.
 */
package com.milador.lib.model.api;

public class FileDownloadCancelException extends MusicPlayAlongAPIException {
    public FileDownloadCancelException(String message) {
        super(message);
    }
}
