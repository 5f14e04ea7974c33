package com.gartetor.http.client;

import com.google.common.base.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;

import javax.inject.Inject;
import javax.inject.Singleton;

import retrofit2.HttpException;

@Singleton
public class NetworkingErrorUtil {

    @Inject
    public NetworkingErrorUtil() {

    }

    /**
     * Gets the statusCode equivalent for errors that occur during calling endpoint and returns a
     * unified errorcode. If the exception provided is not proper provide the generic ERROR_UNKNOWN
     *
     * @param exception the error to classify
     * @return a unified error code, as defined in {@link StatusCodes}, or the HTTP status code
     */
    public int getErrorStatusCode(Throwable exception) {
        // This is checked first, so a StatusCarryingException keeps its own code even if it also
        // matches a later category. A null argument fails every instanceof check and yields
        // ERROR_UNKNOWN.
        if (exception instanceof StatusCarryingException) {
            return ((StatusCarryingException) exception).getStatusCode();
        }

        if (exception instanceof retrofit2.HttpException) {
            HttpException httpException = (HttpException) exception;
            // This returns the raw HTTP status, for example 404. It is positive, so it stays
            // distinct from the negative codes in StatusCodes.
            return httpException.code();
        }

        if (isParseException(exception))
            return StatusCodes.ERROR_RETROFIT_CONVERSION;

        if (exception instanceof IOException) {
            // UnknownHostException is itself an IOException, so it must be tested here before the
            // generic network fallback.
            if (exception instanceof UnknownHostException) {
                return StatusCodes.ERROR_RETROFIT_NO_CONNECTION;
            }

            // All other IOEs are treated as a generic network error
            return StatusCodes.ERROR_RETROFIT_NETWORK;
        }

        // Finally, if it wasn't a special class of error, return unknown.
        return StatusCodes.ERROR_UNKNOWN;
    }

    /**
     * Returns true for errors that occur as a result of network failure or other internet-related issues.
     */
    public boolean isConnectivityError(Throwable exception) {
        // For example, an UnknownHostException maps to -100 and counts as a connectivity error. An
        // HttpException with code 503 does not.
        int errorStatusCode = getErrorStatusCode(exception);
        return isConnectivityError(errorStatusCode);
    }

    /**
     * Parses and returns a custom object that is returned by a Retrofit call. The class of T,
     * is provided as an argument, to deserialize the object accordingly. Returns an optional of
     * T which is Optional.absent() in case there was not response parsed, Optional of T otherwise
     */
    public <T> Optional<T> getResponse(Throwable exception, Class<T> clazz) {
        T responseObject = null;
        if (exception instanceof HttpException) {
            retrofit2.HttpException httpException = (HttpException) exception;
            try {
                // If the response or error body is null, the NullPointerException is caught below
                // and the result is absent. string() consumes the body, so a second call on the
                // same exception can also come back absent.
                String jsonString = httpException.response().errorBody().string();
                Gson gson = new Gson();
                // Gson returns null for an empty body, and that also becomes Optional.absent().
                responseObject = gson.fromJson(jsonString, clazz);
            } catch (IOException | RuntimeException e) {
                responseObject = null;
            }
        }

        return Optional.fromNullable(responseObject);
    }

    private boolean isParseException(Throwable exception) {
        if (exception instanceof JsonParseException) return true;
        if (exception instanceof ParseException) return true;
        return false;
    }

    /**
     * Only transport-level codes count here. HTTP statuses and ERROR_UNKNOWN return false.
     */
    public boolean isConnectivityError(int statusCode) {
        switch (statusCode) {
            case StatusCodes.ERROR_RETROFIT_NETWORK:
            case StatusCodes.ERROR_RETROFIT_NO_CONNECTION:
            case StatusCodes.ERROR_POLL_TIMEOUT:
                return true;
            default:
                return false;
        }
    }

}
