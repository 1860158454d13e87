package org.jalrenor.access.server.exception;

/**
 * The server could not be verified; reaches clients as INVALID_ARGUMENT.
 */
public class ServerVerificationFailedException extends RuntimeException {

    public ServerVerificationFailedException(String message) {
        super(message);
    }

    public ServerVerificationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
