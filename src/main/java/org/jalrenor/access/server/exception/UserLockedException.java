package org.jalrenor.access.server.exception;

/**
 * The user is locked; reaches clients as RESOURCE_EXHAUSTED.
 */
public class UserLockedException extends RuntimeException {

    public UserLockedException(String message) {
        super(message);
    }

    public UserLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
