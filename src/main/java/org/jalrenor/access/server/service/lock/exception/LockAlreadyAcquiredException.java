package org.jalrenor.access.server.service.lock.exception;

/**
 * Thrown when a lock is held by another owner and is not yet stale.
 */
public class LockAlreadyAcquiredException extends RuntimeException {

    public LockAlreadyAcquiredException(String message) {
        super(message);
    }
}
