/*
 * Answers which projects a user holds a given role in by scanning all projects from the V2 project
 * service's getAdministeredProjectsUnauth(false) and checking that user's membership entry in
 * each. The result is a list of project keys in the order the service returns the projects.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Service;

/**
 * Project users, read from the V2 project store.
 */
@Service
public class ProjectUserServiceV2 {

    private final ProjectServiceV2Impl projectService;

    public ProjectUserServiceV2(ProjectServiceV2Impl projectService) {
        this.projectService = projectService;
    }

    /**
     * Keys of the projects in which the user holds the role.
     */
    public List<String> getAllProjectsByGlobalRoleAndUser(String roleName, String username) {
        // The user is looked up by exact username in each project's users map; a project without
        // an entry for the user is skipped.
        return projectService.getAdministeredProjectsUnauth(false).stream()
                .filter(project -> hasRole(project.getUsers().get(username), roleName))
                .map(ProjectEntity::getProjectKey)
                .toList();
    }

    /**
     * Null-safe: no membership or a null role list counts as not holding the role; role names must
     * match exactly.
     */
    static boolean hasRole(ProjectMembership membership, String roleName) {
        return membership != null && membership.getRoles() != null && membership.getRoles().contains(roleName);
    }
}
