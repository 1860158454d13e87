package org.jalrenor.access.common.v2;

/**
 * An action a V2 permission grants on a resource.
 */
public enum Action {
    READ,
    WRITE,
    DELETE,
    MANAGE,
    ANNOTATE,
    EXECUTE,
    SCAN
}
