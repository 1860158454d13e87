package org.jalrenor.access.server.exception;

/**
 * The user is disabled; reaches clients as PERMISSION_DENIED.
 */
public class UserDisabledException extends RuntimeException {

    public UserDisabledException(String message) {
        super(message);
    }

    public UserDisabledException(String message, Throwable cause) {
        super(message, cause);
    }
}
