package com.milador.lib.model.api;

/**
 * Thrown when the server reports that the token id is no longer available.
 */
public class UnavailableTokenIdException extends MusicPlayAlongAPIException {

    public UnavailableTokenIdException(String tokenId) {
        super("Unavailable token id :" + tokenId);
        // Code 9 is fixed for every instance; the message carries the token.
        setErrorCode(9);
    }

}
