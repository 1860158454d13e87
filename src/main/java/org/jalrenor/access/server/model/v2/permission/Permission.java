package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A V2 permission: its resources by resource type.
 */
@Value
@Builder
public class Permission {
    String name;
    boolean implicit;
    String realm;
    Map<String, Resource> resources;
}
