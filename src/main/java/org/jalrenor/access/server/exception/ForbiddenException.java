package org.jalrenor.access.server.exception;

/**
 * The caller may not do this; reaches clients as PERMISSION_DENIED.
 */
public class ForbiddenException extends RuntimeException {

    public ForbiddenException(String message) {
        super(message);
    }

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
