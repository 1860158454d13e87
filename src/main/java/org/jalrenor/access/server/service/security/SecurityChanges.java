package org.jalrenor.access.server.service.security;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Published when permissions, users or groups change: what changed, by id or name, and the groups
 * of the changed users.
 */
@Value
@Builder
public class SecurityChanges {
    @Builder.Default
    Set<String> permissionIds = Set.of();
    @Builder.Default
    Set<String> userNames = Set.of();
    @Builder.Default
    Set<String> groupNames = Set.of();
    @Builder.Default
    Set<String> userGroupNames = Set.of();
}
