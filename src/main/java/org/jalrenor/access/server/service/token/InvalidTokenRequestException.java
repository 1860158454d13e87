package org.jalrenor.access.server.service.token;

/**
 * A token request that cannot be served, such as a malformed reference token.
 */
public class InvalidTokenRequestException extends RuntimeException {

    public InvalidTokenRequestException(String message) {
        super(message);
    }
}
