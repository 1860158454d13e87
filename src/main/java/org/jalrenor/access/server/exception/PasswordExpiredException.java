package org.jalrenor.access.server.exception;

/**
 * The user's password has expired; reaches clients as PERMISSION_DENIED.
 */
public class PasswordExpiredException extends RuntimeException {

    public PasswordExpiredException(String message) {
        super(message);
    }

    public PasswordExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
