package com.gartetor.http.client;

/**
 * Contains error status codes we can think of on the transport layer of network, in order to unify
 * them.
 */
public class StatusCodes {

    /**
     * The error codes are negative so they never clash with HTTP statuses. getErrorStatusCode
     * never produces ERROR_POLL_TIMEOUT itself; it arrives only through a StatusCarryingException.
     */
    public static final int SUCCESS = 200;

    /**
     * UnknownHostException
     */
    public static final int ERROR_RETROFIT_NO_CONNECTION = -100;

    /**
     * Generic IOException
     */
    public static final int ERROR_RETROFIT_NETWORK = -101;

    /**
     * JsonParseException or ParseException
     */
    public static final int ERROR_RETROFIT_CONVERSION = -103;

    /**
     * Poll timeout, treated as a connectivity error
     */
    public static final int ERROR_POLL_TIMEOUT = -105;

    /**
     * Some other error
     */
    public static final int ERROR_UNKNOWN = -999;
}
