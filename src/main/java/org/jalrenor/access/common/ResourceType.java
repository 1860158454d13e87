package org.jalrenor.access.common;

/**
 * The kind of resource a permission applies to.
 */
public enum ResourceType {
    SERVICE,
    USER,
    GROUP,
    PERMISSION,
    REPO,
    BUILD,
    RELEASE_BUNDLE,
    DESTINATION,
    POLICY,
    PIPELINE_SOURCE,
    PIPELINE_INTEGRATION,
    PIPELINE_NODE_POOL,
    XRAY_SOURCE,
    ARTIFACT,
    CLEANUP_POLICY,
    ARCHIVE_POLICY,
    RESTORE_POLICY,
    GITHUB_REPO
}
