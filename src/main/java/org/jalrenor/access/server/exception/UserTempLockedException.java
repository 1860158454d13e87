package org.jalrenor.access.server.exception;

/**
 * The user is locked for a while after failed logins.
 */
public class UserTempLockedException extends UserLockedException {

    public UserTempLockedException(String message) {
        super(message);
    }

    public UserTempLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
