/*
 * Checks that the V1 and V2 stores agree after a write: each compare method returns true when the
 * two sides match, and otherwise logs a warning naming the differing entity and returns false.
 * Projects and roles are compared whole with their own equals. Resource maps are walked by type
 * and then by resource name, over the union of both sides' keys, so an entry present on only one
 * side is reported as a difference. Null maps, null entries and null lists are treated as empty.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.stereotype.Component;

/**
 * Compares the projects, roles and resources the V1 and V2 stores return for one write and logs
 * any difference.
 */
@Slf4j
@Component
public class ProjectsMigrationComparator {

    /**
     * Two nulls count as equal here. When exactly one side is null, the key for the log comes from
     * the other side, so the log line never dereferences null.
     */
    public boolean compareProjects(ProjectEntity projectV1, ProjectEntity projectV2) {
        if (Objects.equals(projectV1, projectV2)) {
            return true;
        }
        String projectKey = projectV1 != null ? projectV1.getProjectKey() : projectV2.getProjectKey();
        log.warn("Project '{}' differs between V1 {} and V2 {}", projectKey, projectV1, projectV2);
        return false;
    }

    /**
     * Same rule as compareProjects: both null is a match, and the name for the log comes from
     * whichever side is present.
     */
    public boolean compareRoles(RoleEntity roleV1, RoleEntity roleV2) {
        if (Objects.equals(roleV1, roleV2)) {
            return true;
        }
        String roleName = roleV1 != null ? roleV1.getName() : roleV2.getName();
        log.warn("Role '{}' differs between V1 {} and V2 {}", roleName, roleV1, roleV2);
        return false;
    }

    /**
     * Compares resources by type and name. When strict is false, the order of a resource's
     * environments and shared projects is ignored.
     */
    public boolean compareProjectResources(Map<String, ProjectResourcesEntity> resourcesV1,
                                           Map<String, ProjectResourcesEntity> resourcesV2,
                                           boolean strict) {
        Map<String, ProjectResourcesEntity> v1 = resourcesV1 == null ? Collections.emptyMap() : resourcesV1;
        Map<String, ProjectResourcesEntity> v2 = resourcesV2 == null ? Collections.emptyMap() : resourcesV2;
        // Takes the union of types, so a type missing from one map still has each of its resources
        // checked against an empty side.
        Set<String> types = new HashSet<>(v1.keySet());
        types.addAll(v2.keySet());
        boolean same = true;
        for (String type : types) {
            Map<String, ProjectResourceEntity> byNameV1 = resources(v1.get(type));
            Map<String, ProjectResourceEntity> byNameV2 = resources(v2.get(type));
            Set<String> names = new HashSet<>(byNameV1.keySet());
            names.addAll(byNameV2.keySet());
            for (String name : names) {
                ProjectResourceEntity resourceV1 = byNameV1.get(name);
                ProjectResourceEntity resourceV2 = byNameV2.get(name);
                // Does not stop at the first mismatch: every differing resource is logged, and the
                // flag only records that at least one was found.
                if (!sameResource(resourceV1, resourceV2, strict)) {
                    log.warn("Resource '{}' of type '{}' differs between V1 {} and V2 {}", name, type, resourceV1, resourceV2);
                    same = false;
                }
            }
        }
        return same;
    }

    private static Map<String, ProjectResourceEntity> resources(ProjectResourcesEntity entity) {
        if (entity == null || entity.getResources() == null) {
            return Collections.emptyMap();
        }
        return entity.getResources();
    }

    /**
     * Strict mode, or a resource missing on one side, falls back to equals, so a missing side
     * against a present one is always a mismatch.
     */
    private static boolean sameResource(ProjectResourceEntity a, ProjectResourceEntity b, boolean strict) {
        if (strict || a == null || b == null) {
            return Objects.equals(a, b);
        }
        // Lenient mode compares the name and flags directly but turns the environment and
        // shared-project lists into sets. So [dev, prod] equals [prod, dev], and duplicates
        // collapse: [dev, dev] equals [dev].
        return Objects.equals(a.getResourceName(), b.getResourceName())
                && a.isSharedWithAllProjects() == b.isSharedWithAllProjects()
                && a.isShareTarget() == b.isShareTarget()
                && a.isSharedReadOnly() == b.isSharedReadOnly()
                && Objects.equals(asSet(a.getEnvironments()), asSet(b.getEnvironments()))
                && Objects.equals(asSet(a.getSharedWithProjects()), asSet(b.getSharedWithProjects()));
    }

    /**
     * A null list becomes an empty set, so null and [] count as the same.
     */
    private static Set<String> asSet(List<String> values) {
        return values == null ? Collections.emptySet() : new HashSet<>(values);
    }
}
