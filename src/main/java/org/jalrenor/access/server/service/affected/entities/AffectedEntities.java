package org.jalrenor.access.server.service.affected.entities;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.AffectedEntitiesType;

/**
 * What subscribers of permission changes are told: the permissions, users and groups to refresh.
 */
@Value
@Builder
public class AffectedEntities {
    AffectedEntitiesType type;
    List<String> permissionIds;
    List<String> userNames;
    List<String> groupNames;
}
