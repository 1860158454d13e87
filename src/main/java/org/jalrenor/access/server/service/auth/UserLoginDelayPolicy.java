package org.jalrenor.access.server.service.auth;

import org.springframework.stereotype.Component;

/**
 * Suspends logins of a user for a while after failed attempts.
 */
@Component
public class UserLoginDelayPolicy {

    public void assertNotLocked(String username) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }
}
