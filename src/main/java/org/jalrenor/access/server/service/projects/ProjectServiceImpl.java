package org.jalrenor.access.server.service.projects;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The V1 project store, in memory. Stored projects are never changed in place: every write puts a
 * new copy, and reads hand out copies.
 */
@Slf4j
@Primary
@Service
public class ProjectServiceImpl implements ProjectService {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    static final String PROJECTS_AREA = "Global roles and projects";
    static final String RESOURCES_AREA = "Project resources, project streams and the V2 project reads";

    private final Map<String, ProjectEntity> projects = new ConcurrentHashMap<>();

    @Override
    public ProjectEntity createProject(ProjectEntity project) {
        if (StringUtils.isBlank(project.getProjectKey())) {
            throw new IllegalArgumentException("Project key is required");
        }
        ProjectEntity stored = copy(project);
        if (projects.putIfAbsent(stored.getProjectKey(), stored) != null) {
            throw new AlreadyExistsException("Project '" + project.getProjectKey() + "' already exists");
        }
        log.debug("Created project '{}'", stored.getProjectKey());
        return copy(stored);
    }

    @Override
    public ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes) {
        return update(projectKey, project -> {
            if (StringUtils.isNotBlank(attributes.getDisplayName())) {
                project.setName(attributes.getDisplayName());
            }
            project.setDescription(attributes.getDescription());
            project.setProjectAdminCanManageMembers(attributes.isProjectAdminCanManageMembers());
            project.setProjectAdminCanManageResources(attributes.isProjectAdminCanManageResources());
            project.setProjectAdminCanIndexResources(attributes.isProjectAdminCanIndexResources());
            project.setProjectAdminCanManageRemoteRepository(attributes.isProjectAdminCanManageRemoteRepository());
            project.setProjectAdminCanCreateRemoteRepository(attributes.isProjectAdminCanCreateRemoteRepository());
            project.setProjectAdminCanDeleteRemoteRepository(attributes.isProjectAdminCanDeleteRemoteRepository());
            project.setProjectAdminCanCreateLocalRepository(attributes.isProjectAdminCanCreateLocalRepository());
            project.setProjectAdminCanDeleteLocalRepository(attributes.isProjectAdminCanDeleteLocalRepository());
            project.setProjectAdminCanCreateVirtualRepository(attributes.isProjectAdminCanCreateVirtualRepository());
            project.setProjectAdminCanDeleteVirtualRepository(attributes.isProjectAdminCanDeleteVirtualRepository());
            project.setStorageQuota(attributes.getStorageQuota());
        });
    }

    @Override
    public void deleteProject(String projectKey) {
        if (projects.remove(projectKey) == null) {
            throw notFound(projectKey);
        }
        log.debug("Deleted project '{}'", projectKey);
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched) {
        return Optional.ofNullable(projectKey).map(projects::get).map(this::copy);
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache) {
        return getProject(projectKey, enriched);
    }

    @Override
    public Optional<String> convertNameToProjectKey(String name) {
        return projects.values().stream()
                .filter(project -> project.getName() != null && project.getName().equals(name))
                .map(ProjectEntity::getProjectKey)
                .findFirst();
    }

    @Override
    public String mustConvertNameToProjectKey(String name) {
        return convertNameToProjectKey(name)
                .orElseThrow(() -> new ProjectNotFoundException("Project named '" + name + "' not found"));
    }

    @Override
    public List<String> getAllProjectKeys() {
        return projects.keySet().stream().sorted().toList();
    }

    @Override
    public List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched) {
        return projects.values().stream()
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy)
                .toList();
    }

    @Override
    public List<ProjectEntity> getProjectAdminProjects(String username, boolean groupsApply,
            List<String> additionalGroups, boolean enriched) {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    @Override
    public Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched) {
        return projects.values().stream()
                .filter(project -> holdsResource(project, resourceType, resourceName))
                .min(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy);
    }

    @Override
    public List<String> getProjectKeysByMembers(String username, List<String> groups) {
        return projects.values().stream()
                .filter(project -> orEmpty(project.getUsers()).containsKey(username)
                        || groups.stream().anyMatch(orEmpty(project.getGroups())::containsKey))
                .map(ProjectEntity::getProjectKey)
                .sorted()
                .toList();
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users) {
        ProjectEntity updated = update(projectKey, project -> {
            Map<String, ProjectMembership> merged = new LinkedHashMap<>(orEmpty(project.getUsers()));
            merged.putAll(users);
            project.setUsers(merged);
        });
        return new LinkedHashMap<>(updated.getUsers());
    }

    @Override
    public void removeProjectUsers(String projectKey, Set<String> users) {
        update(projectKey, project -> {
            Map<String, ProjectMembership> remaining = new LinkedHashMap<>(orEmpty(project.getUsers()));
            remaining.keySet().removeAll(users);
            project.setUsers(remaining);
        });
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups) {
        ProjectEntity updated = update(projectKey, project -> {
            Map<String, ProjectMembership> merged = new LinkedHashMap<>(orEmpty(project.getGroups()));
            merged.putAll(groups);
            project.setGroups(merged);
        });
        return new LinkedHashMap<>(updated.getGroups());
    }

    @Override
    public void removeProjectGroups(String projectKey, Set<String> groups) {
        update(projectKey, project -> {
            Map<String, ProjectMembership> remaining = new LinkedHashMap<>(orEmpty(project.getGroups()));
            remaining.keySet().removeAll(groups);
            project.setGroups(remaining);
        });
    }

    @Override
    public boolean isProjectMember(String projectKey, UserRequestEntity user) {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    @Override
    public boolean isProjectGroupMember(String projectKey, GroupRequestEntity group) {
        ProjectEntity project = mustGet(projectKey);
        ProjectMembership membership = orEmpty(project.getGroups()).get(group.getName());
        return membership != null && (group.getRole() == null
                || (membership.getRoles() != null && membership.getRoles().contains(group.getRole())));
    }

    @Override
    public Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey,
            Map<String, ProjectResourcesEntity> resources, boolean allowFlexiblePrefix) {
        throw new UnsupportedOperationException(RESOURCES_AREA);
    }

    @Override
    public void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> resources) {
        throw new UnsupportedOperationException(RESOURCES_AREA);
    }

    @Override
    public void moveProjectResource(List<MoveResourcesRequest> requests) {
        throw new UnsupportedOperationException(RESOURCES_AREA);
    }

    @Override
    public void shareProjectResources(List<ShareResourcesRequest> requests) {
        throw new UnsupportedOperationException(RESOURCES_AREA);
    }

    @Override
    public RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        update(projectKey, project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            if (roles.putIfAbsent(role.getName(), role) != null) {
                throw new AlreadyExistsException("Role '" + role.getName() + "' already exists in project '" + projectKey + "'");
            }
            project.setRoles(roles);
        });
        return role;
    }

    @Override
    public RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        update(projectKey, project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            if (roles.replace(role.getName(), role) == null) {
                throw roleNotFound(projectKey, role.getName());
            }
            project.setRoles(roles);
        });
        return role;
    }

    @Override
    public void removeProjectScopedRole(String projectKey, String roleName) {
        update(projectKey, project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            if (roles.remove(roleName) == null) {
                throw roleNotFound(projectKey, roleName);
            }
            project.setRoles(roles);
        });
    }

    @Override
    public RolesEntity getProjectRoles(String projectKey) {
        return new RolesEntity(List.copyOf(orEmpty(mustGet(projectKey).getRoles()).values()));
    }

    @Override
    public List<ProjectUserContext> getUserProjectContext() {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    @Override
    public List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request) {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    @Override
    public List<ProjectUserContextResources> getUserProjectContextResources() {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    @Override
    public ProjectsLimit getProjectsLimits() {
        throw new UnsupportedOperationException(PROJECTS_AREA);
    }

    /**
     * Applies the change to a copy of the stored project and stores the copy in its place.
     */
    private ProjectEntity update(String projectKey, Consumer<ProjectEntity> change) {
        ProjectEntity updated = projects.computeIfPresent(projectKey, (key, stored) -> {
            ProjectEntity project = copy(stored);
            change.accept(project);
            return project;
        });
        if (updated == null) {
            throw notFound(projectKey);
        }
        return copy(updated);
    }

    private ProjectEntity mustGet(String projectKey) {
        return getProject(projectKey, false).orElseThrow(() -> notFound(projectKey));
    }

    private ProjectEntity copy(ProjectEntity project) {
        ProjectEntity copy = project.toBuilder().build();
        copy.setRoles(new LinkedHashMap<>(orEmpty(project.getRoles())));
        copy.setUsers(new LinkedHashMap<>(orEmpty(project.getUsers())));
        copy.setGroups(new LinkedHashMap<>(orEmpty(project.getGroups())));
        copy.setResources(new LinkedHashMap<>(orEmpty(project.getResources())));
        copy.setEnvironments(new LinkedHashMap<>(orEmpty(project.getEnvironments())));
        return copy;
    }

    private static boolean holdsResource(ProjectEntity project, String resourceType, String resourceName) {
        ProjectResourcesEntity resources = orEmpty(project.getResources()).get(resourceType);
        return resources != null && resources.getResources() != null
                && resources.getResources().containsKey(resourceName);
    }

    private static <V> Map<String, V> orEmpty(Map<String, V> map) {
        return map == null ? Map.of() : map;
    }

    private static ProjectNotFoundException notFound(String projectKey) {
        return new ProjectNotFoundException("Project '" + projectKey + "' not found");
    }

    private static NotFoundException roleNotFound(String projectKey, String roleName) {
        return new NotFoundException("Role '" + roleName + "' not found in project '" + projectKey + "'");
    }
}
