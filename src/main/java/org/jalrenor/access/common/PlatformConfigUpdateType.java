package org.jalrenor.access.common;

/**
 * What a platform config stream message reports.
 */
public enum PlatformConfigUpdateType {
    UPDATE,
    DELETE,
    KEEP_ALIVE
}
