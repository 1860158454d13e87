package org.jalrenor.access.server.service.group;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.model.GroupsWithPermissions;

/**
 * Groups: search by name pattern, lookup by custom data and by external id.
 */
public interface GroupsService {

    GroupsWithPermissions findByNamePattern(String filter, boolean descending, String cursor, int limit,
                                            boolean includePermissions);

    Set<String> findGroupsNameByCustomData(Map<String, String> customData, boolean matchAll);

    Map<String, String> findGroupNameByExternalIds(List<String> externalIds);
}
