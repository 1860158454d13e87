/*
 * Sort orders for user search: each compares one field and then the username, and fromName maps a
 * requested column to an order.
 */
package org.jalrenor.access.server.service.user;

import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.User;

/**
 * The columns users can be sorted by when searched; ties are broken by username.
 */
public enum UsersSortType {
    USERNAME("username", Comparator.comparing(User::getUsername)),
    /**
     * A null email, status or realm sorts as the empty string, so such users come first in
     * ascending order.
     */
    EMAIL("email", Comparator.comparing(user -> Objects.toString(user.getEmail(), ""))),
    STATUS("status", Comparator.comparing(user -> user.getStatus() == null ? "" : user.getStatus().getName())),
    REALM("realm", Comparator.comparing(user -> user.getRealm() == null ? "" : user.getRealm().getName())),
    LAST_LOGIN("lastLoginTime", Comparator.comparingLong(User::getLastLoginTime));

    private final String columnName;
    private final Comparator<User> comparator;

    UsersSortType(String columnName, Comparator<User> comparator) {
        this.columnName = columnName;
        // The username tie-break fixes the order of users with equal keys, and search paging
        // relies on that to resume after a cursor.
        this.comparator = comparator.thenComparing(User::getUsername);
    }

    public Comparator<User> getComparator() {
        return comparator;
    }

    /**
     * Finds a sort type by its column name or constant name, ignoring case; blank means USERNAME.
     */
    public static UsersSortType fromName(String name) {
        if (StringUtils.isBlank(name)) {
            return USERNAME;
        }
        // For example, " lastLoginTime " and "last_login" both give LAST_LOGIN; an unknown name
        // throws IllegalArgumentException.
        String trimmed = name.trim();
        for (UsersSortType type : values()) {
            if (type.columnName.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown sort column: " + name);
    }
}
