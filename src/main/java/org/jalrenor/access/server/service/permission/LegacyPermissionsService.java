/*
 * Contract of the legacy permission store, whose lookups return permissions and whose upsert
 * replaces all permissions of one display name.
 */
package org.jalrenor.access.server.service.permission;

import java.util.Collection;
import java.util.List;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;

/**
 * Legacy permissions: upsert by display name, lookups and delete.
 */
public interface LegacyPermissionsService {

    List<Permission> upsertPermission(String displayName, List<PermissionSpec> specs);

    /**
     * A permission matches when any of its actions names one of the given users or groups.
     */
    Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNames(List<String> userNames, List<String> groupNames);

    Collection<Permission> findPermissionsByNames(List<String> names);

    /**
     * Implicit permissions are left out; an empty type collection means every resource type.
     */
    Collection<Permission> findManageablePermissionsByDisplayName(String displayName, Collection<ResourceType> resourceTypes);

    Collection<Permission> findPermissionsByResourceType(ResourceType resourceType);

    void deletePermissionsByNames(List<String> names);
}
