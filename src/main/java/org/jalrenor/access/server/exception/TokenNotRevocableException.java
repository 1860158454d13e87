package org.jalrenor.access.server.exception;

/**
 * The token cannot be revoked; reaches clients as INVALID_ARGUMENT.
 */
public class TokenNotRevocableException extends RuntimeException {

    public TokenNotRevocableException(String message) {
        super(message);
    }

    public TokenNotRevocableException(String message, Throwable cause) {
        super(message, cause);
    }
}
