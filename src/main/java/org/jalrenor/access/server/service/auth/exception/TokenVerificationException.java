package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * A token could not be verified: bad signature, expired, revoked or meant for another audience.
 */
public class TokenVerificationException extends AuthenticationException {

    public TokenVerificationException(String message) {
        super(message);
    }

    public TokenVerificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
