package org.jalrenor.access.server.exception;

/**
 * The requested entity does not exist; reaches clients as NOT_FOUND.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
