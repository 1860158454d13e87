/*
 * Stores groups in a concurrent map keyed by name, so adding a group with an existing name
 * replaces it. findByNamePattern filters by name pattern, sorts by name and pages with a cursor
 * holding the last name returned; the other two lookups scan every group, matching custom data
 * entries or external ids. A group's permission names are fetched from LegacyPermissionsService
 * only when the caller asks for them.
 */
package org.jalrenor.access.server.service.group;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.springframework.stereotype.Service;

/**
 * Groups kept in memory by name; their permissions come from {@link LegacyPermissionsService}.
 */
@Service
public class GroupsServiceImpl implements GroupsService {

    private final Map<String, StoredGroup> groups = new ConcurrentHashMap<>();
    private final LegacyPermissionsService permissionsService;

    public GroupsServiceImpl(LegacyPermissionsService permissionsService) {
        this.permissionsService = permissionsService;
    }

    /**
     * Adds or replaces a group.
     */
    public void addGroup(String name, String externalId, boolean autoJoin, boolean adminPrivileges,
                         Map<String, String> customData) {
        // Map.copyOf keeps an immutable snapshot of the custom data and throws on a null map or on
        // null keys or values.
        groups.put(name, new StoredGroup(name, externalId, autoJoin, adminPrivileges, Map.copyOf(customData)));
    }

    @Override
    public GroupsWithPermissions findByNamePattern(String filter, boolean descending, String cursor, int limit,
                                                   boolean includePermissions) {
        // The same comparator drives both the cursor test and the sort, so a descending page
        // continues with names that sort before the cursor.
        Comparator<String> order = descending ? Comparator.reverseOrder() : Comparator.naturalOrder();
        // Example: names a, b, c ascending with cursor b and limit 1 return only c; a limit of
        // zero or less means no limit.
        List<StoredGroup> page = groups.values().stream()
                .filter(group -> UsersServiceImpl.matchesPattern(filter, group.name()))
                .filter(group -> StringUtils.isEmpty(cursor) || order.compare(group.name(), cursor) > 0)
                .sorted(Comparator.comparing(StoredGroup::name, order))
                .limit(limit > 0 ? limit : Long.MAX_VALUE)
                .toList();
        List<GroupWithPermissions> result = page.stream()
                .map(group -> toGroupWithPermissions(group, includePermissions))
                .toList();
        // The next cursor is the last name on the page, or empty for an empty page; passing it
        // back yields the following page, while an empty cursor starts from the first name.
        String nextCursor = page.isEmpty() ? "" : page.get(page.size() - 1).name();
        return new GroupsWithPermissions(result, nextCursor);
    }

    @Override
    public Set<String> findGroupsNameByCustomData(Map<String, String> customData, boolean matchAll) {
        // With matchAll every given entry must be present with an equal value, otherwise one is
        // enough; an empty query map thus matches every group when matchAll is true and none when
        // false. Names come back sorted.
        return groups.values().stream()
                .filter(group -> matchAll
                        ? customData.entrySet().stream().allMatch(entry -> matches(group, entry))
                        : customData.entrySet().stream().anyMatch(entry -> matches(group, entry)))
                .map(StoredGroup::name)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public Map<String, String> findGroupNameByExternalIds(List<String> externalIds) {
        Set<String> wanted = new HashSet<>(externalIds);
        Map<String, String> names = new HashMap<>();
        // If two groups share an external id, the one met last in map iteration order wins.
        groups.values().stream()
                .filter(group -> group.externalId() != null && wanted.contains(group.externalId()))
                .forEach(group -> names.put(group.externalId(), group.name()));
        return names;
    }

    private static boolean matches(StoredGroup group, Map.Entry<String, String> entry) {
        // Objects.equals lets a null value in the query match a key the group lacks.
        return Objects.equals(group.customData().get(entry.getKey()), entry.getValue());
    }

    private GroupWithPermissions toGroupWithPermissions(StoredGroup group, boolean includePermissions) {
        // Permissions are looked up by the group name alone, with no user names.
        List<String> permissionNames = includePermissions
                ? permissionsService.findLegacyPermissionsByUserNamesOrGroupNames(List.of(), List.of(group.name()))
                        .stream().map(Permission::getName).toList()
                : List.of();
        // A group counts as external exactly when it has an external id.
        return GroupWithPermissions.builder()
                .name(group.name())
                .adminPrivileges(group.adminPrivileges())
                .autoJoin(group.autoJoin())
                .external(group.externalId() != null)
                .permissions(permissionNames)
                .build();
    }

    private record StoredGroup(String name, String externalId, boolean autoJoin, boolean adminPrivileges,
                               Map<String, String> customData) {
    }
}
