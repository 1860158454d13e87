/*
 * Builds the invalidation notice for a set of security changes. Permission ids, user names and
 * group names are each cleaned into a sorted set with no duplicates, and the changed users' groups
 * may be added. The result is returned as lists in that sorted order, or null when all three sets
 * end up empty.
 */
package org.jalrenor.access.server.service.affected.entities;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jalrenor.access.common.AffectedEntitiesType;
import org.jalrenor.access.server.service.security.SecurityChanges;

/**
 * Turns security changes into the entities subscribers must refresh.
 */
public final class AffectedEntitiesExtractor {

    private AffectedEntitiesExtractor() {
    }

    /**
     * Returns null when nothing is affected. When invalidateAllUserGroupsOnUserUpdate is set, the
     * groups of changed users are affected too.
     */
    public static AffectedEntities extractAffectedEntities(SecurityChanges changes,
                                                           boolean invalidateAllUserGroupsOnUserUpdate) {
        // A null change set is treated like an empty one.
        if (changes == null) {
            return null;
        }
        Set<String> permissionIds = sorted(changes.getPermissionIds());
        Set<String> userNames = sorted(changes.getUserNames());
        Set<String> groupNames = sorted(changes.getGroupNames());
        // Groups of changed users are added only when the flag is on and at least one user name
        // survived cleaning.
        if (invalidateAllUserGroupsOnUserUpdate && !userNames.isEmpty() && changes.getUserGroupNames() != null) {
            groupNames.addAll(changes.getUserGroupNames());
        }
        if (permissionIds.isEmpty() && userNames.isEmpty() && groupNames.isEmpty()) {
            return null;
        }
        return AffectedEntities.builder()
                .type(AffectedEntitiesType.INVALIDATE)
                .permissionIds(List.copyOf(permissionIds))
                .userNames(List.copyOf(userNames))
                .groupNames(List.copyOf(groupNames))
                .build();
    }

    /**
     * Drops null and empty names and sorts the rest, so ["b", "a", "", "b", null] becomes [a, b];
     * a null collection gives an empty set.
     */
    private static Set<String> sorted(Collection<String> names) {
        Set<String> result = new TreeSet<>();
        if (names != null) {
            names.stream().filter(name -> name != null && !name.isEmpty()).forEach(result::add);
        }
        return result;
    }
}
