package org.jalrenor.access.server.service.projects;

/**
 * The field a user-context project listing is sorted by.
 */
public enum ProjectRequestSortField {
    NAME,
    CREATED
}
