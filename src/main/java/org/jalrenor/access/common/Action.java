package org.jalrenor.access.common;

/**
 * An action a permission grants on its targets.
 */
public enum Action {
    READ,
    ANNOTATE,
    DEPLOY,
    DELETE,
    MANAGE,
    MANAGE_XRAY_MD,
    MANAGE_WATCHES,
    DISTRIBUTE,
    MANAGE_POLICIES,
    TRIGGER
}
