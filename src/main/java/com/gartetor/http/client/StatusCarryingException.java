/*
 * A checked exception whose status code is fixed at construction. getStatusCode returns it as
 * given, and getMessage returns the given text.
 */
package com.gartetor.http.client;

/**
 * An error that already knows its unified status code (see {@link StatusCodes}).
 */
public class StatusCarryingException extends Exception {
    private final int statusCode;

    public StatusCarryingException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
