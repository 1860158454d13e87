package org.jalrenor.access.server.model;

import lombok.Value;

import org.jalrenor.access.model.PermissionPrincipalType;

/**
 * One action a permission grants to one user or group.
 */
@Value
public class PermissionAction {
    String principal;
    PermissionPrincipalType principalType;
    String action;
}
