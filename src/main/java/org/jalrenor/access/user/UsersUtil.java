package org.jalrenor.access.user;

/**
 * Names shared by the user services.
 */
public final class UsersUtil {

    private UsersUtil() {
    }

    /**
     * Custom data keys with a built-in meaning; the admin key set to "true" makes a user or group
     * an admin.
     */
    public enum BuiltInUserProperty {
        artifactory_admin
    }
}
