package org.jalrenor.access.server.exception;

/**
 * A server limit was reached; reaches clients as RESOURCE_EXHAUSTED.
 */
public class ResourceExhaustedException extends RuntimeException {

    public ResourceExhaustedException(String message) {
        super(message);
    }

    public ResourceExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }
}
