package org.jalrenor.access.model;

/**
 * The state of a user account; getName() is the lowercase form clients see.
 */
public enum UserStatus {
    ENABLED("enabled"),
    DISABLED("disabled"),
    LOCKED("locked"),
    PENDING("pending");

    private final String name;

    UserStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
