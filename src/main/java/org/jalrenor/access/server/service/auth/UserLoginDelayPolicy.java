/*
 * Tracks failed logins per username in memory and refuses logins for a while once enough failures
 * pile up. registerFailure and registerSuccess record the outcomes, and assertNotLocked checks
 * them. The counter resets only on success, so the failures need not be close together.
 */
package org.jalrenor.access.server.service.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.exception.UserTempLockedException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Suspends logins of a user for a while after failed attempts: from the given number of failures
 * in a row on, until the suspension has passed since the last one.
 */
@Component
public class UserLoginDelayPolicy {

    private final int maxFailures;
    private final long suspensionMillis;
    private final Map<String, Failures> failures = new ConcurrentHashMap<>();

    public UserLoginDelayPolicy(@Value("${access.security.login-suspension.max-failures:5}") int maxFailures,
                                @Value("${access.security.login-suspension.seconds:60}") long suspensionSeconds) {
        this.maxFailures = maxFailures;
        // Converts the setting from seconds to milliseconds; the defaults are 5 failures and 60
        // seconds.
        this.suspensionMillis = suspensionSeconds * 1000;
    }

    private record Failures(int count, long last) {
    }

    public void assertNotLocked(String username) {
        Failures userFailures = failures.get(username);
        // With the defaults, a fifth failure at time t blocks logins until t + 60 s; a sixth
        // failure after that blocks again for 60 s from its own time.
        if (userFailures != null && userFailures.count() >= maxFailures
                && System.currentTimeMillis() - userFailures.last() < suspensionMillis) {
            throw new UserTempLockedException("User " + username + " is temporarily locked after failed logins");
        }
    }

    public void registerFailure(String username) {
        // merge updates atomically per key and keeps the time of the newest failure.
        failures.merge(username, new Failures(1, System.currentTimeMillis()),
                (old, added) -> new Failures(old.count() + 1, added.last()));
    }

    public void registerSuccess(String username) {
        failures.remove(username);
    }
}
