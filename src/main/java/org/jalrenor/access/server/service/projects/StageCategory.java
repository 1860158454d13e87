package org.jalrenor.access.server.service.projects;

/**
 * The category of an environment in the promotion path.
 */
public enum StageCategory {
    NONE,
    CODE,
    PROMOTE,
    RELEASE
}
