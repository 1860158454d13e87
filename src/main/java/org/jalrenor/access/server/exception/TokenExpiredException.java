package org.jalrenor.access.server.exception;

/**
 * The token has expired; reaches clients as INVALID_ARGUMENT.
 */
public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException(String message) {
        super(message);
    }

    public TokenExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
