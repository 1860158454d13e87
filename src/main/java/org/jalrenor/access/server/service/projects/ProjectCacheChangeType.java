package org.jalrenor.access.server.service.projects;

/**
 * What happened to the entities a project cache change names.
 */
public enum ProjectCacheChangeType {
    KEEP_ALIVE,
    UPSERT,
    REMOVE
}
