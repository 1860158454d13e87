package org.jalrenor.access.server.exception;

/**
 * The entity to create exists already; reaches clients as ALREADY_EXISTS.
 */
public class AlreadyExistsException extends RuntimeException {

    public AlreadyExistsException(String message) {
        super(message);
    }

    public AlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
