package org.jalrenor.access.common;

/**
 * What a permissions stream message asks its subscribers to do.
 */
public enum AffectedEntitiesType {
    INVALIDATE,
    FULL_INVALIDATION,
    KEEP_ALIVE
}
