package org.jalrenor.access.util;

/**
 * Which tokens may be revoked: those that never expire and those whose lifetime reaches the
 * revocable expiry threshold; shorter-lived tokens just run out.
 */
public final class TokenRevocationUtils {

    private TokenRevocationUtils() {
    }

    /**
     * All times in milliseconds; an expiration time of 0 or less means the token never expires.
     */
    public static boolean isRevocableByExpiry(long expirationTime, long created, long revocableExpiryThresholdMillis) {
        if (expirationTime <= 0) {
            return true;
        }
        return expirationTime - created >= revocableExpiryThresholdMillis;
    }
}
