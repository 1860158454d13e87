/*
 * A NotFoundException for a missing permission, so handlers of NotFoundException catch it; both
 * constructors pass through unchanged.
 */
package org.jalrenor.access.server.exception;

/**
 * The requested permission does not exist.
 */
public class PermissionNotFoundException extends NotFoundException {

    public PermissionNotFoundException(String message) {
        super(message);
    }

    public PermissionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
