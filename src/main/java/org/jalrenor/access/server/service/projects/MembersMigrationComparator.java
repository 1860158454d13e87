/*
 * Tells whether the V1 and V2 stores agree on a set of project memberships, and logs a warning for
 * each member name where they do not. Only the role sets are compared.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Component;

/**
 * Compares the project members the V1 and V2 stores return for one write and logs any difference.
 */
@Slf4j
@Component
public class MembersMigrationComparator {

    /**
     * A null map is treated as empty. Every name found in either map is checked, and all
     * differences are logged before returning false. Example: V1 {alice:[dev, dev]} and V2
     * {alice:[dev]} give true; V1 {bob:[dev]} and V2 {} give false.
     */
    public boolean compareMembers(Map<String, ProjectMembership> membersV1, Map<String, ProjectMembership> membersV2) {
        Map<String, ProjectMembership> v1 = membersV1 == null ? Collections.emptyMap() : membersV1;
        Map<String, ProjectMembership> v2 = membersV2 == null ? Collections.emptyMap() : membersV2;
        Set<String> names = new HashSet<>(v1.keySet());
        names.addAll(v2.keySet());
        boolean same = true;
        for (String name : names) {
            if (!Objects.equals(roles(v1.get(name)), roles(v2.get(name)))) {
                log.warn("Project member '{}' differs between V1 {} and V2 {}", name, v1.get(name), v2.get(name));
                same = false;
            }
        }
        return same;
    }

    /**
     * Null means the member is absent, so presence on one side only counts as a difference. Null
     * roles become an empty set, so null roles and an empty list compare equal. A set also ignores
     * order and duplicates.
     */
    private static Set<String> roles(ProjectMembership membership) {
        if (membership == null) {
            return null;
        }
        List<String> roles = membership.getRoles();
        return roles == null ? Collections.emptySet() : new HashSet<>(roles);
    }
}
