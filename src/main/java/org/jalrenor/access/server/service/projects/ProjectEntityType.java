package org.jalrenor.access.server.service.projects;

/**
 * The kind of project entity a cache change is about.
 */
public enum ProjectEntityType {
    PROJECT,
    RESOURCE,
    SHARED_RESOURCE,
    SHARE_WITH_ALL_RESOURCE,
    GROUP,
    USER,
    ROLE,
    ENVIRONMENT,
    ADMIN
}
