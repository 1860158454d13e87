package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * The part of a V2 permission for one resource type: its actions and its targets by name.
 */
@Value
@Builder
public class Resource {
    String resourceType;
    Actions actions;
    Map<String, TargetPatterns> targets;
}
