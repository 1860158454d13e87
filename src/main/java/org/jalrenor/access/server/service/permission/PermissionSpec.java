package org.jalrenor.access.server.service.permission;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ResourceType;

/**
 * What one permission of an upsert asks for: its resource type, display name, custom data, the
 * service it comes from and its actions.
 */
@Value
@Builder
public class PermissionSpec {
    ResourceType resourceType;
    String customData;
    String serviceId;
    String displayName;
    PermissionActionsSpec actions;
}
