package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ResourceType;

/**
 * A legacy permission: one resource type under a display name, with the actions of its users and
 * groups.
 */
@Value
@Builder(toBuilder = true)
public class Permission {
    String name;
    String displayName;
    ResourceType resourceType;
    String customData;
    boolean implicit;
    List<PermissionAction> actions;
}
