/*
 * Holds V1 projects in memory by key, plus each project's creation time. Every write goes through
 * update, which runs the change on a copy inside computeIfPresent, stores that copy, calls the
 * protected changed hook and returns another copy; reads also hand out copies. copy duplicates
 * only the top-level maps, so nested entities are shared with the stored project. For that reason
 * merge, without and the role and membership writers build new maps or entities instead of editing
 * held ones. Membership checks combine direct user entries with group entries, with groups taken
 * from the users store through groupsOf. The user-context methods derive visible projects and
 * per-project privileges from the logged-in principal.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.user.UsersService;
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

    /**
     * The role name that makes a member a project admin. It is used by the admin-project queries,
     * by privilege computation, by the adminMembers lists, and by ProjectAdminAuthenticator.
     */
    public static final String PROJECT_ADMIN_ROLE = "Project Admin";

    /**
     * Values are replaced with fresh copies on each write and are never edited in place.
     */
    private final Map<String, ProjectEntity> projects = new ConcurrentHashMap<>();
    /**
     * Creation time in epoch milliseconds, set right after a successful create and removed on
     * delete. The CREATED sort uses 0 for a key with no entry.
     */
    private final Map<String, Long> created = new ConcurrentHashMap<>();
    private final UsersService usersService;
    private final AuthenticationService authenticationService;
    private final LegacyLicenseService licenseService;

    public ProjectServiceImpl(UsersService usersService, AuthenticationService authenticationService,
                              LegacyLicenseService licenseService) {
        this.usersService = usersService;
        this.authenticationService = authenticationService;
        this.licenseService = licenseService;
    }

    /**
     * Called after each change; the V1 store tells no one.
     */
    protected void changed(ProjectCacheChangeType type, String projectKey, ProjectEntityType entityType,
                           Collection<String> entityNames) {
    }

    @Override
    public ProjectEntity createProject(ProjectEntity project) {
        // A blank key (null, empty or only whitespace) is rejected before anything is stored.
        if (StringUtils.isBlank(project.getProjectKey())) {
            throw new IllegalArgumentException("Project key is required");
        }
        // The stored object is a copy, so later edits by the caller to the passed project do not
        // reach the store.
        ProjectEntity stored = copy(project);
        // putIfAbsent makes the duplicate check and the insert one atomic step, so of two
        // concurrent creates with the same key, only one succeeds.
        if (projects.putIfAbsent(stored.getProjectKey(), stored) != null) {
            throw new AlreadyExistsException("Project '" + project.getProjectKey() + "' already exists");
        }
        created.put(stored.getProjectKey(), System.currentTimeMillis());
        log.debug("Created project '{}'", stored.getProjectKey());
        changed(ProjectCacheChangeType.UPSERT, stored.getProjectKey(), ProjectEntityType.PROJECT, List.of(stored.getProjectKey()));
        // The caller gets a separate copy, again so that edits to it cannot reach the stored
        // project.
        return copy(stored);
    }

    @Override
    public ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes) {
        // All attributes below are overwritten on each call, except the name.
        return update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.PROJECT, List.of(projectKey), project -> {
            // A blank display name keeps the current name. Description and storage quota are
            // always overwritten. Example: displayName "" with description null keeps the name and
            // clears the description.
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
        // An unknown key throws before the created map or the hook is touched.
        if (projects.remove(projectKey) == null) {
            throw notFound(projectKey);
        }
        created.remove(projectKey);
        log.debug("Deleted project '{}'", projectKey);
        changed(ProjectCacheChangeType.REMOVE, projectKey, ProjectEntityType.PROJECT, List.of(projectKey));
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched) {
        // The null check comes first because ConcurrentHashMap.get throws NullPointerException for
        // a null key. A null key therefore yields an empty Optional.
        return Optional.ofNullable(projectKey).map(projects::get).map(this::copy);
    }

    @Override
    public Optional<ProjectEntity> getProject(String projectKey, boolean enriched, boolean invalidateCache) {
        return getProject(projectKey, enriched);
    }

    @Override
    public Optional<String> convertNameToProjectKey(String name) {
        // The match is exact and case-sensitive. ConcurrentHashMap gives its values in no defined
        // order, so when two projects share a name, which key comes back is not fixed.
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
        // Keys are sorted so that callers get a stable order.
        return projects.keySet().stream().sorted().toList();
    }

    @Override
    public List<ProjectEntity> getAdministeredProjectsUnauth(boolean enriched) {
        // Returns every project, sorted by key, with no check of who is calling.
        return projects.values().stream()
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy)
                .toList();
    }

    @Override
    public List<ProjectEntity> getProjectAdminProjects(String username, boolean groupsApply,
            List<String> additionalGroups, boolean enriched) {
        // Without groupsApply only the user's direct entry counts. With it, the user's stored
        // groups and additionalGroups count too.
        Set<String> groups = groupsApply ? groupsOf(username, additionalGroups) : Set.of();
        return projects.values().stream()
                .filter(project -> hasRole(project, username, groups, PROJECT_ADMIN_ROLE))
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy)
                .toList();
    }

    @Override
    public Optional<ProjectEntity> getProjectForResource(String resourceType, String resourceName, boolean enriched) {
        // When several projects hold the same resource name under the type, the lowest project key
        // wins.
        return projects.values().stream()
                .filter(project -> holdsResource(project, resourceType, resourceName))
                .min(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy);
    }

    @Override
    public List<String> getProjectKeysByMembers(String username, List<String> groups) {
        // Any membership counts, whatever its roles. The groups are taken exactly as given and are
        // not expanded from the users store. Example: user bob with groups [dev] matches a project
        // that has bob as a user or dev as a group.
        return projects.values().stream()
                .filter(project -> orEmpty(project.getUsers()).containsKey(username)
                        || groups.stream().anyMatch(orEmpty(project.getGroups())::containsKey))
                .map(ProjectEntity::getProjectKey)
                .sorted()
                .toList();
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users) {
        // Each given user's entry replaces the old one whole; roles are not merged. Example: alice
        // [A] upserted with alice [B] leaves alice [B]. Users not given are kept.
        ProjectEntity updated = update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.USER, users.keySet(), project -> {
            Map<String, ProjectMembership> merged = new LinkedHashMap<>(orEmpty(project.getUsers()));
            merged.putAll(users);
            project.setUsers(merged);
        });
        // Returns every user of the project after the change, not only the upserted ones.
        return new LinkedHashMap<>(updated.getUsers());
    }

    @Override
    public void removeProjectUsers(String projectKey, Set<String> users) {
        // Names that are not members are ignored, but the hook still fires with all the given
        // names. An unknown project throws.
        update(projectKey, ProjectCacheChangeType.REMOVE, ProjectEntityType.USER, users, project -> {
            Map<String, ProjectMembership> remaining = new LinkedHashMap<>(orEmpty(project.getUsers()));
            remaining.keySet().removeAll(users);
            project.setUsers(remaining);
        });
    }

    @Override
    public Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups) {
        // Works like upsertProjectUsers: each given group's entry replaces the old one whole, and
        // all groups of the project are returned.
        ProjectEntity updated = update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.GROUP, groups.keySet(), project -> {
            Map<String, ProjectMembership> merged = new LinkedHashMap<>(orEmpty(project.getGroups()));
            merged.putAll(groups);
            project.setGroups(merged);
        });
        return new LinkedHashMap<>(updated.getGroups());
    }

    @Override
    public void removeProjectGroups(String projectKey, Set<String> groups) {
        // Works like removeProjectUsers: names that are not members are ignored.
        update(projectKey, ProjectCacheChangeType.REMOVE, ProjectEntityType.GROUP, groups, project -> {
            Map<String, ProjectMembership> remaining = new LinkedHashMap<>(orEmpty(project.getGroups()));
            remaining.keySet().removeAll(groups);
            project.setGroups(remaining);
        });
    }

    @Override
    public boolean isProjectMember(String projectKey, UserRequestEntity user) {
        // The role may be null, which accepts any membership. Example: alice is not a direct
        // member, but her group dev holds Project Admin; with groupsApply and role Project Admin
        // the result is true, and without groupsApply it is false.
        Set<String> groups = user.isGroupsApply() ? groupsOf(user.getName(), user.getAdditionalGroups()) : Set.of();
        // mustGet throws ProjectNotFoundException for an unknown project instead of returning
        // false.
        return hasRole(mustGet(projectKey), user.getName(), groups, user.getRole());
    }

    @Override
    public boolean isProjectGroupMember(String projectKey, GroupRequestEntity group) {
        ProjectEntity project = mustGet(projectKey);
        // Only the named group's own entry is checked; there is no user or group expansion. A null
        // role accepts any membership of the group.
        ProjectMembership membership = orEmpty(project.getGroups()).get(group.getName());
        return membership != null && (group.getRole() == null
                || (membership.getRoles() != null && membership.getRoles().contains(group.getRole())));
    }

    /**
     * Adds the resources to the project, or updates them there, by resource type and name.
     */
    @Override
    public Map<String, ProjectResourcesEntity> upsertProjectResources(String projectKey,
            Map<String, ProjectResourcesEntity> resources, boolean allowFlexiblePrefix) {
        // Resources are merged by type and then by name, so a given name replaces the held entity
        // of that name and all other names are kept.
        ProjectEntity updated = update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.RESOURCE,
                resourceNames(resources), project -> project.setResources(merge(project.getResources(), resources)));
        // For each given type, the result holds the project's full resources of that type after
        // the merge, not only the given ones. Example: the project holds r1, r2 is upserted, and
        // the result for the type holds r1 and r2.
        Map<String, ProjectResourcesEntity> result = new LinkedHashMap<>();
        resources.keySet().forEach(type -> result.put(type, updated.getResources().get(type)));
        return result;
    }

    /**
     * Removes the resources from the project; with no project key, from whichever project holds them.
     */
    @Override
    public void removeProjectResources(String projectKey, Map<String, ProjectResourcesEntity> resources) {
        // With a blank key, every project holding at least one of the named resources is affected.
        // If none holds any, nothing changes and nothing is thrown. With a key given, an unknown
        // project throws.
        List<String> keys = StringUtils.isNotBlank(projectKey) ? List.of(projectKey) : projects.values().stream()
                .filter(project -> resources.entrySet().stream().anyMatch(typed -> orEmpty(typed.getValue().getResources())
                        .keySet().stream().anyMatch(name -> holdsResource(project, typed.getKey(), name))))
                .map(ProjectEntity::getProjectKey)
                .toList();
        // Each project is updated on its own, so if one update fails, projects updated earlier
        // stay changed. Every named resource is removed from each affected project, not only the
        // ones it holds.
        keys.forEach(key -> update(key, ProjectCacheChangeType.REMOVE, ProjectEntityType.RESOURCE, resourceNames(resources),
                project -> project.setResources(without(project.getResources(), resources))));
    }

    /**
     * Each request takes its resources out of the source project (none: unassigned) and into the
     * target project (none: they become unassigned). A target project that does not exist fails the
     * move before anything changes.
     */
    @Override
    public void moveProjectResource(List<MoveResourcesRequest> requests) {
        // Only target projects are checked before the move. An unknown source project throws from
        // removeProjectResources while the requests are being applied, after earlier requests have
        // already taken effect.
        requests.stream().map(MoveResourcesRequest::getTargetProject).filter(StringUtils::isNotBlank).forEach(this::mustGet);
        for (MoveResourcesRequest request : requests) {
            if (StringUtils.isNotBlank(request.getSourceProject())) {
                // Removal comes before the upsert, so a request whose source and target are the
                // same project ends with the resources present.
                removeProjectResources(request.getSourceProject(), request.getResources());
            }
            if (StringUtils.isNotBlank(request.getTargetProject())) {
                // The target receives the entities given in the request, not the ones the source
                // held. Share settings held by the source carry over only if the request repeats
                // them.
                upsertProjectResources(request.getTargetProject(), request.getResources(), true);
            }
        }
    }

    /**
     * Sets with which projects, or with all, the source project shares each of its resources.
     */
    @Override
    public void shareProjectResources(List<ShareResourcesRequest> requests) {
        // Each request is a separate update, so when one request fails, the earlier requests stay
        // applied.
        for (ShareResourcesRequest request : requests) {
            update(request.getSourceProject(), ProjectCacheChangeType.UPSERT, ProjectEntityType.SHARED_RESOURCE,
                    resourceNames(request.getResources()), project -> {
                        Map<String, ProjectResourcesEntity> shared = new LinkedHashMap<>();
                        request.getResources().forEach((type, requested) -> {
                            Map<String, ProjectResourceEntity> entities = new LinkedHashMap<>();
                            orEmpty(requested.getResources()).forEach((name, share) -> {
                                // Sharing applies only to resources the source project already
                                // holds. The held entity is reused, and only its three share
                                // fields are replaced from the request.
                                ProjectResourcesEntity held = orEmpty(project.getResources()).get(type);
                                ProjectResourceEntity resource = held == null ? null : orEmpty(held.getResources()).get(name);
                                if (resource == null) {
                                    // The exception is thrown inside update's computeIfPresent, so
                                    // the project stays as it was for this whole request and the
                                    // hook is not called.
                                    throw new NotFoundException("Resource '" + name + "' not found in project '"
                                            + request.getSourceProject() + "'");
                                }
                                entities.put(name, resource.toBuilder().sharedWithProjects(share.getSharedWithProjects())
                                        .sharedWithAllProjects(share.isSharedWithAllProjects())
                                        .sharedReadOnly(share.isSharedReadOnly()).build());
                            });
                            // Only the named resources of each type are put back. merge then keeps
                            // the other held resources of that type untouched.
                            shared.put(type, new ProjectResourcesEntity(entities));
                        });
                        project.setResources(merge(project.getResources(), shared));
                    });
        }
    }

    /**
     * Builds new maps and new ProjectResourcesEntity objects for the types it touches, and never
     * edits the held entities, which copy shares with the stored project. Example: held {repo: {a,
     * b}} merged with {repo: {b', c}} gives {repo: {a, b', c}}.
     */
    private static Map<String, ProjectResourcesEntity> merge(Map<String, ProjectResourcesEntity> held,
                                                             Map<String, ProjectResourcesEntity> added) {
        Map<String, ProjectResourcesEntity> merged = new LinkedHashMap<>(orEmpty(held));
        added.forEach((type, resources) -> {
            Map<String, ProjectResourceEntity> byName = new LinkedHashMap<>(
                    merged.containsKey(type) ? orEmpty(merged.get(type).getResources()) : Map.of());
            byName.putAll(orEmpty(resources.getResources()));
            merged.put(type, new ProjectResourcesEntity(byName));
        });
        return merged;
    }

    /**
     * Types the project does not hold are skipped. A type that loses all its names stays in the
     * map with an empty name map.
     */
    private static Map<String, ProjectResourcesEntity> without(Map<String, ProjectResourcesEntity> held,
                                                               Map<String, ProjectResourcesEntity> removed) {
        Map<String, ProjectResourcesEntity> remaining = new LinkedHashMap<>(orEmpty(held));
        removed.forEach((type, resources) -> {
            if (remaining.containsKey(type)) {
                Map<String, ProjectResourceEntity> byName = new LinkedHashMap<>(orEmpty(remaining.get(type).getResources()));
                byName.keySet().removeAll(orEmpty(resources.getResources()).keySet());
                remaining.put(type, new ProjectResourcesEntity(byName));
            }
        });
        return remaining;
    }

    private static List<String> resourceNames(Map<String, ProjectResourcesEntity> resources) {
        // Names from all types are flattened into one list. The same name under two types appears
        // twice.
        return resources.values().stream().flatMap(entity -> orEmpty(entity.getResources()).keySet().stream()).toList();
    }

    @Override
    public RoleEntity insertProjectRole(String projectKey, RoleEntity role) {
        // The passed role object itself is stored and returned. copy duplicates only the roles
        // map, not the role entities.
        update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.ROLE, List.of(role.getName()), project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            // A duplicate name throws inside computeIfPresent, so the project is left unchanged
            // and no change is announced.
            if (roles.putIfAbsent(role.getName(), role) != null) {
                throw new AlreadyExistsException("Role '" + role.getName() + "' already exists in project '" + projectKey + "'");
            }
            project.setRoles(roles);
        });
        return role;
    }

    @Override
    public RoleEntity updateProjectRole(String projectKey, RoleEntity role) {
        update(projectKey, ProjectCacheChangeType.UPSERT, ProjectEntityType.ROLE, List.of(role.getName()), project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            // replace returns null when the name is absent, so only an existing role can be
            // updated.
            if (roles.replace(role.getName(), role) == null) {
                throw roleNotFound(projectKey, role.getName());
            }
            project.setRoles(roles);
        });
        return role;
    }

    @Override
    public void removeProjectScopedRole(String projectKey, String roleName) {
        update(projectKey, ProjectCacheChangeType.REMOVE, ProjectEntityType.ROLE, List.of(roleName), project -> {
            Map<String, RoleEntity> roles = new LinkedHashMap<>(orEmpty(project.getRoles()));
            // Removing an unknown role throws inside the update, so nothing changes.
            if (roles.remove(roleName) == null) {
                throw roleNotFound(projectKey, roleName);
            }
            project.setRoles(roles);
        });
    }

    @Override
    public RolesEntity getProjectRoles(String projectKey) {
        // An unknown project throws ProjectNotFoundException. The roles are returned in insertion
        // order.
        return new RolesEntity(List.copyOf(orEmpty(mustGet(projectKey).getRoles()).values()));
    }

    /**
     * The projects the logged-in principal sees: all for an admin, else those it is a member of.
     */
    @Override
    public List<ProjectUserContext> getUserProjectContext() {
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        // Groups come from the users store only. Entries built here carry no total (null).
        Set<String> groups = groupsOf(principal.getName(), List.of());
        return visibleProjects(principal, groups, false).stream()
                .map(project -> toUserContext(project, principal, groups, null)).toList();
    }

    /**
     * A page of the visible projects whose key or name holds the filter, ordered by name or creation
     * time, after the project key given as cursor.
     */
    @Override
    public List<ProjectUserContext> getUserProjectContext(UserContextProjectsRequestModel request) {
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        // The CREATED sort uses creation milliseconds, with 0 when missing. The NAME sort uses the
        // lower-cased name, with null treated as an empty name.
        Comparator<ProjectEntity> order = request.getSortBy() == ProjectRequestSortField.CREATED
                ? Comparator.comparing((ProjectEntity project) -> created.getOrDefault(project.getProjectKey(), 0L))
                : Comparator.comparing((ProjectEntity project) -> StringUtils.defaultString(project.getName()).toLowerCase());
        // The key tie-break makes the order total, so the cursor finds the same position between
        // pages. reversed() flips the tie-break too.
        order = order.thenComparing(ProjectEntity::getProjectKey);
        Set<String> groups = groupsOf(principal.getName(), List.of());
        List<ProjectEntity> matching = visibleProjects(principal, groups, request.isExcludeAdmins()).stream()
                .filter(project -> StringUtils.isBlank(request.getFilter())
                        || StringUtils.containsIgnoreCase(project.getProjectKey(), request.getFilter())
                        || StringUtils.containsIgnoreCase(project.getName(), request.getFilter()))
                .sorted(request.isDescending() ? order.reversed() : order)
                .toList();
        // The cursor is the key of the last entry of the previous page. Keys are unique, so at
        // most one entry matches. An unknown cursor starts from the first entry. Example: matching
        // [a, b, c, d], cursor b, limit 2 gives [c, d].
        int start = 0;
        if (StringUtils.isNotEmpty(request.getCursor())) {
            for (int i = 0; i < matching.size(); i++) {
                if (matching.get(i).getProjectKey().equals(request.getCursor())) {
                    start = i + 1;
                }
            }
        }
        // total counts every matching project, not only those on the page.
        long total = matching.size();
        // A limit of 0 returns an empty page. A negative limit makes Stream.limit throw
        // IllegalArgumentException.
        return matching.stream().skip(start).limit(request.getLimit())
                .map(project -> toUserContext(project, principal, groups, total)).toList();
    }

    @Override
    public List<ProjectUserContextResources> getUserProjectContextResources() {
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        // The resources map is the copy's own top-level map, so changes to it do not reach the
        // store.
        return visibleProjects(principal, groupsOf(principal.getName(), List.of()), false).stream()
                .map(project -> new ProjectUserContextResources(project.getProjectKey(), project.getResources()))
                .toList();
    }

    @Override
    public ProjectsLimit getProjectsLimits() {
        int limit = licenseService.getProjectsLimit();
        // The limit is exceeded only when the count is above it. Example: limit 5 with 5 projects
        // gives false, and with 6 gives true.
        return new ProjectsLimit(limit, projects.size(), projects.size() > limit);
    }

    /**
     * The user's groups in the users store, with the additional ones given.
     */
    private Set<String> groupsOf(String username, List<String> additionalGroups) {
        // A null list of additional groups means none. A user missing from the users store keeps
        // only the additional groups. The set removes duplicates.
        Set<String> groups = new HashSet<>(additionalGroups == null ? List.of() : additionalGroups);
        try {
            usersService.findByUsername(username).getGroups().forEach(group -> groups.add(group.getName()));
        } catch (NotFoundException e) {
            log.debug("User '{}' is not in the users store", username);
        }
        return groups;
    }

    /**
     * Whether the user, or one of the groups, is a member of the project, with the role when one is given.
     */
    private static boolean hasRole(ProjectEntity project, String username, Collection<String> groups, String role) {
        // The user's direct entry may be null; Stream.of accepts a single null, and the nonNull
        // filter drops it together with groups that have no entry. Example: the user is absent and
        // group dev has [Project Admin]; with groups [dev] and that role, the result is true.
        return Stream.concat(Stream.of(orEmpty(project.getUsers()).get(username)),
                        groups.stream().map(orEmpty(project.getGroups())::get))
                .filter(Objects::nonNull)
                .anyMatch(membership -> role == null || (membership.getRoles() != null && membership.getRoles().contains(role)));
    }

    private List<ProjectEntity> visibleProjects(AccessPrincipal principal, Set<String> groups, boolean excludeAdmins) {
        return projects.values().stream()
                .filter(project -> (principal.isAdmin() && !excludeAdmins) || hasRole(project, principal.getName(), groups, null))
                .sorted(Comparator.comparing(ProjectEntity::getProjectKey))
                .map(this::copy)
                .toList();
    }

    /**
     * The project's context without anyone's privileges.
     */
    protected ProjectUserContext slimContext(ProjectEntity project) {
        // adminMembers lists the direct users and the groups holding PROJECT_ADMIN_ROLE, sorted by
        // name. created is null when the key has no creation time.
        return ProjectUserContext.builder()
                .projectKey(project.getProjectKey())
                .name(project.getName())
                .description(project.getDescription())
                .adminMembers(new ProjectUserContext.AdminMembers(membersWithRole(project.getUsers()), membersWithRole(project.getGroups())))
                .storageQuota(project.getStorageQuota())
                .created(created.get(project.getProjectKey()))
                .build();
    }

    private ProjectUserContext toUserContext(ProjectEntity project, AccessPrincipal principal, Set<String> groups,
                                             Long total) {
        // Global admin status grants every privilege, whatever the project's flags say.
        boolean admin = principal.isAdmin();
        // A project admin gets each privilege only where the project's matching flag is set.
        // Example: a project admin in a project with canManageMembers off gets projectAdmin true
        // and canManageMembers false.
        boolean projectAdmin = admin || hasRole(project, principal.getName(), groups, PROJECT_ADMIN_ROLE);
        return slimContext(project).toBuilder()
                .adminPrivileges(ProjectUserContext.AdminPrivileges.builder()
                        .projectAdmin(projectAdmin)
                        .securityAdmin(admin)
                        .canManageMembers(admin || (projectAdmin && project.isProjectAdminCanManageMembers()))
                        .canManageResources(admin || (projectAdmin && project.isProjectAdminCanManageResources()))
                        .canIndexResources(admin || (projectAdmin && project.isProjectAdminCanIndexResources()))
                        .canManageRemoteRepository(admin || (projectAdmin && project.isProjectAdminCanManageRemoteRepository()))
                        .canCreateRemoteRepository(admin || (projectAdmin && project.isProjectAdminCanCreateRemoteRepository()))
                        .canDeleteRemoteRepository(admin || (projectAdmin && project.isProjectAdminCanDeleteRemoteRepository()))
                        .canCreateLocalRepository(admin || (projectAdmin && project.isProjectAdminCanCreateLocalRepository()))
                        .canDeleteLocalRepository(admin || (projectAdmin && project.isProjectAdminCanDeleteLocalRepository()))
                        .canCreateVirtualRepository(admin || (projectAdmin && project.isProjectAdminCanCreateVirtualRepository()))
                        .canDeleteVirtualRepository(admin || (projectAdmin && project.isProjectAdminCanDeleteVirtualRepository()))
                        .build())
                .total(total)
                .build();
    }

    private static List<String> membersWithRole(Map<String, ProjectMembership> members) {
        // Entries with a null membership or null roles are skipped. Names are sorted for a stable
        // output.
        return orEmpty(members).entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue().getRoles() != null
                        && entry.getValue().getRoles().contains(PROJECT_ADMIN_ROLE))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * Applies the change to a copy of the stored project and stores the copy in its place.
     */
    private ProjectEntity update(String projectKey, ProjectCacheChangeType changeType, ProjectEntityType entityType,
                                 Collection<String> entityNames, Consumer<ProjectEntity> change) {
        // computeIfPresent runs the change while holding that key's entry, so concurrent updates
        // to one project run one after another. If the change throws, the stored project stays as
        // it was and the exception propagates.
        ProjectEntity updated = projects.computeIfPresent(projectKey, (key, stored) -> {
            ProjectEntity project = copy(stored);
            change.accept(project);
            return project;
        });
        // A null result means the key was absent, since the function always returns a project.
        if (updated == null) {
            throw notFound(projectKey);
        }
        // The hook gets a snapshot of the names, so later changes to the caller's collection do
        // not reach it. The hook runs only after the new project is stored.
        changed(changeType, projectKey, entityType, List.copyOf(entityNames));
        return copy(updated);
    }

    protected ProjectEntity mustGet(String projectKey) {
        // Returns a copy, so reads through mustGet cannot change the store either.
        return getProject(projectKey, false).orElseThrow(() -> notFound(projectKey));
    }

    private ProjectEntity copy(ProjectEntity project) {
        // toBuilder copies field references. The five maps below are then duplicated one level
        // deep, while the entities inside them stay shared with the original.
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
        // A missing type or a null name map both mean the resource is not held.
        return resources != null && resources.getResources() != null
                && resources.getResources().containsKey(resourceName);
    }

    private static <V> Map<String, V> orEmpty(Map<String, V> map) {
        // Map.of() is immutable, so every caller that needs to change the map first copies it into
        // a new LinkedHashMap.
        return map == null ? Map.of() : map;
    }

    private static ProjectNotFoundException notFound(String projectKey) {
        return new ProjectNotFoundException("Project '" + projectKey + "' not found");
    }

    private static NotFoundException roleNotFound(String projectKey, String roleName) {
        return new NotFoundException("Role '" + roleName + "' not found in project '" + projectKey + "'");
    }
}
