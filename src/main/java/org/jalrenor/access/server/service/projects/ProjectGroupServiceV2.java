/*
 * Answers group-and-role questions by scanning the V2 store. It fetches every project once with no
 * authorization check, then for each requested group keeps the keys of the projects where that
 * group holds the role, as decided by ProjectUserServiceV2.hasRole.
 */
package org.jalrenor.access.server.service.projects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.springframework.stereotype.Service;

/**
 * Project groups, read from the V2 project store.
 */
@Service
public class ProjectGroupServiceV2 {

    private final ProjectServiceV2Impl projectService;

    public ProjectGroupServiceV2(ProjectServiceV2Impl projectService) {
        this.projectService = projectService;
    }

    /**
     * For each of the groups that holds the role in some project, the keys of those projects.
     */
    public Map<String, List<String>> getAllProjectsByGlobalRoleGroups(String roleName, List<String> groups) {
        // One fetch serves all the groups, so the store is read once per call.
        List<ProjectEntity> projects = projectService.getAdministeredProjectsUnauth(false);
        Map<String, List<String>> groupToProjectKeys = new LinkedHashMap<>();
        // Duplicates in the group list are dropped. Result keys follow the order in which groups
        // first appear, and project keys follow the order the store returned.
        groups.stream().distinct().forEach(group -> {
            List<String> projectKeys = projects.stream()
                    .filter(project -> ProjectUserServiceV2.hasRole(project.getGroups().get(group), roleName))
                    .map(ProjectEntity::getProjectKey)
                    .toList();
            // Groups with no matching project are left out of the map. Example: groups [g1, g1,
            // g2]; g1 holds the role in A and B, g2 in none; the result is {g1: [A, B]}.
            if (!projectKeys.isEmpty()) {
                groupToProjectKeys.put(group, projectKeys);
            }
        });
        return groupToProjectKeys;
    }
}
