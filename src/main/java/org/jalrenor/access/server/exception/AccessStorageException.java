package org.jalrenor.access.server.exception;

/**
 * A storage operation failed and may succeed when retried.
 */
public class AccessStorageException extends RuntimeException {

    public AccessStorageException(String message) {
        super(message);
    }

    public AccessStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
