package org.jalrenor.access.server.exception;

/**
 * A data migration step failed; reaches clients as INTERNAL.
 */
public class AccessMigrationException extends RuntimeException {

    public AccessMigrationException(String message) {
        super(message);
    }

    public AccessMigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
