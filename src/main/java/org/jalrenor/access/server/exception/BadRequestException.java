package org.jalrenor.access.server.exception;

/**
 * The request is invalid; reaches clients as INVALID_ARGUMENT.
 */
public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
