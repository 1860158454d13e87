package org.jalrenor.access.server.model.project;

/**
 * Kind of a role: the admin role, a predefined one, a project custom role or a global custom role.
 */
public enum RoleType {
    ADMIN,
    PREDEFINED,
    CUSTOM,
    CUSTOM_GLOBAL
}
