/*
 * Operations on projects and on what hangs off them: project lifecycle and lookups, user and group
 * memberships with role checks, resources that can be upserted, removed, moved between projects or
 * shared, project-scoped roles, the logged-in user's view of projects, and the licensed project
 * limit. ProjectServiceImpl is the in-memory V1 implementation. ProjectAdminAuthenticator picks
 * between it and the V2 implementation per call.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;

/**
 * Projects, their members, roles and resources.
 */
public interface ProjectService {

    ProjectEntity createProject(ProjectEntity project);

    ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes);

    void deleteProject(String projectKey);

    Optional<ProjectEntity> getProject(String projectKey, boolean enriched);

    Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache);

    Optional<String> convertNameToProjectKey(String name);

    /**
     * In ProjectServiceImpl this throws ProjectNotFoundException when no project has the name.
     */
    String mustConvertNameToProjectKey(String name);

    List<String> getAllProjectKeys();

    List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched);

    /**
     * With groupsApply the user's groups from the users store, plus additionalGroups, also count
     * toward the Project Admin role.
     */
    List<ProjectEntity> getProjectAdminProjects(String username, boolean groupsApply, List<String> additionalGroups,
            boolean enriched);

    Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched);

    List<String> getProjectKeysByMembers(String username, List<String> groups);

    /**
     * In ProjectServiceImpl the returned map holds all users of the project after the upsert, not
     * only the given ones.
     */
    Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users);

    void removeProjectUsers(String projectKey, Set<String> users);

    Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups);

    void removeProjectGroups(String projectKey, Set<String> groups);

    /**
     * The request's role narrows the check. In ProjectServiceImpl a null role accepts any
     * membership, and an unknown project throws ProjectNotFoundException.
     */
    boolean isProjectMember(String projectKey, UserRequestEntity user);

    boolean isProjectGroupMember(String projectKey, GroupRequestEntity group);

    Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey,
            Map<String, ProjectResourcesEntity> resources, boolean allowFlexiblePrefix);

    void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> resources);

    /**
     * In ProjectServiceImpl every target project is checked to exist before any request is
     * applied.
     */
    void moveProjectResource(List<MoveResourcesRequest> requests);

    void shareProjectResources(List<ShareResourcesRequest> requests);

    RoleEntity insertProjectRole(String projectKey, RoleEntity role);

    RoleEntity updateProjectRole(String projectKey, RoleEntity role);

    void removeProjectScopedRole(String projectKey, String roleName);

    RolesEntity getProjectRoles(String projectKey);

    List<ProjectUserContext> getUserProjectContext();

    /**
     * In ProjectServiceImpl this returns one page that starts after the cursor key, with each
     * entry carrying the total count of matching projects.
     */
    List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request);

    List<ProjectUserContextResources> getUserProjectContextResources();

    ProjectsLimit getProjectsLimits();
}
