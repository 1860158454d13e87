package org.jalrenor.access.server.exception;

/**
 * The caller is not authenticated; reaches clients as UNAUTHENTICATED.
 */
public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
