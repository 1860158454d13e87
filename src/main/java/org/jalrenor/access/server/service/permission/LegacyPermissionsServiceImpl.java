/*
 * Keeps permissions in a concurrent map keyed by their generated name. Upserts and deletes run
 * while holding a lock on that map, so each sees and changes a consistent set, and afterwards
 * publish one SecurityChanges event naming every touched permission and every user and group in
 * its actions. Lookups scan the map without the lock and return results sorted by display name,
 * then name.
 */
package org.jalrenor.access.server.service.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.Action;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.service.security.SecurityChanges;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Legacy permissions kept in memory by name. Every change publishes {@link SecurityChanges}.
 */
@Slf4j
@Service
public class LegacyPermissionsServiceImpl implements LegacyPermissionsService {

    /**
     * Sort order of every lookup: display name first, name to break ties.
     */
    private static final Comparator<Permission> ORDER =
            Comparator.comparing(Permission::getDisplayName).thenComparing(Permission::getName);

    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final ApplicationEventPublisher eventPublisher;

    public LegacyPermissionsServiceImpl(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public List<Permission> upsertPermission(String displayName, List<PermissionSpec> specs) {
        // All validation runs before any change, so a rejected spec list leaves the store
        // untouched.
        if (StringUtils.isBlank(displayName)) {
            throw new IllegalArgumentException("Permission display name is required");
        }
        Set<ResourceType> types = new HashSet<>();
        for (PermissionSpec spec : specs) {
            if (spec.getResourceType() == null) {
                throw new IllegalArgumentException("Permission resource type is required");
            }
            if (!displayName.equals(spec.getDisplayName())) {
                throw new IllegalArgumentException("Upserting is only supported for the same display name");
            }
            // Each resource type may appear once per call, because an upsert keeps one permission
            // per display name and resource type.
            if (!types.add(spec.getResourceType())) {
                throw new IllegalArgumentException("Resource type " + spec.getResourceType() + " is given twice");
            }
        }
        List<Permission> stored = new ArrayList<>();
        List<Permission> removed = new ArrayList<>();
        // Reading the current state and writing the new one stay under the map lock, so a
        // concurrent upsert or delete cannot interleave with them; lookups do not take this lock.
        synchronized (permissions) {
            // The current permissions of this display name by resource type; whatever is left here
            // after the loop belongs to types no longer asked for.
            Map<ResourceType, Permission> existing = new HashMap<>();
            permissions.values().stream()
                    .filter(permission -> displayName.equals(permission.getDisplayName()))
                    .forEach(permission -> existing.put(permission.getResourceType(), permission));
            for (PermissionSpec spec : specs) {
                Permission old = existing.remove(spec.getResourceType());
                // An existing permission keeps its name, so callers holding that name still find
                // it; a new resource type gets a fresh random UUID.
                String name = old != null ? old.getName() : UUID.randomUUID().toString();
                Permission permission = Permission.builder()
                        .name(name)
                        .displayName(displayName)
                        .resourceType(spec.getResourceType())
                        .customData(spec.getCustomData())
                        .implicit(false)
                        .actions(toActions(spec.getActions()))
                        .build();
                permissions.put(name, permission);
                stored.add(permission);
                if (old != null) {
                    // A replaced permission is reported as well, so principals dropped from its
                    // actions still appear in the change event.
                    removed.add(old);
                }
            }
            // Example: stored types A and B with specs for B and C; B is replaced, C is created
            // and A is removed.
            existing.values().forEach(permission -> {
                permissions.remove(permission.getName());
                removed.add(permission);
            });
        }
        log.debug("Upserted {} permissions of display name {}", stored.size(), displayName);
        // The event is published after the lock is released, so listeners run outside it.
        publishChanges(stored, removed);
        return stored;
    }

    @Override
    public Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNames(List<String> userNames, List<String> groupNames) {
        Set<String> users = new HashSet<>(userNames);
        Set<String> groups = new HashSet<>(groupNames);
        // An action whose principal type is not USER is checked against the group names.
        return find(permission -> permission.getActions().stream().anyMatch(action ->
                PermissionPrincipalType.USER.equals(action.getPrincipalType())
                        ? users.contains(action.getPrincipal())
                        : groups.contains(action.getPrincipal())));
    }

    @Override
    public Collection<Permission> findPermissionsByNames(List<String> names) {
        // Duplicate names are read once and unknown names are dropped.
        return names.stream().distinct().map(permissions::get).filter(Objects::nonNull).sorted(ORDER).toList();
    }

    @Override
    public Collection<Permission> findManageablePermissionsByDisplayName(String displayName, Collection<ResourceType> resourceTypes) {
        Set<ResourceType> types = new HashSet<>();
        // Null types are ignored; if none remain, every resource type matches.
        resourceTypes.stream().filter(Objects::nonNull).forEach(types::add);
        return find(permission -> !permission.isImplicit()
                && permission.getDisplayName().equals(displayName)
                && (types.isEmpty() || types.contains(permission.getResourceType())));
    }

    @Override
    public Collection<Permission> findPermissionsByResourceType(ResourceType resourceType) {
        // Upsert rejects a null resource type, so a null argument finds nothing.
        return find(permission -> permission.getResourceType() == resourceType);
    }

    @Override
    public void deletePermissionsByNames(List<String> names) {
        List<Permission> removed = new ArrayList<>();
        synchronized (permissions) {
            // Each distinct name is removed once; names not present are skipped and never reach
            // the event.
            names.stream().distinct().map(permissions::remove).filter(Objects::nonNull).forEach(removed::add);
        }
        log.debug("Deleted {} permissions", removed.size());
        // Deleting only unknown names publishes nothing, since publishChanges skips an empty
        // change.
        publishChanges(List.of(), removed);
    }

    private List<Permission> find(Predicate<Permission> filter) {
        return permissions.values().stream().filter(filter).sorted(ORDER).toList();
    }

    private static List<PermissionAction> toActions(PermissionActionsSpec spec) {
        List<PermissionAction> actions = new ArrayList<>();
        if (spec != null) {
            addActions(actions, spec.getUserActions(), PermissionPrincipalType.USER);
            addActions(actions, spec.getGroupActions(), PermissionPrincipalType.GROUP);
        }
        // The action list is stored immutable; a null actions spec yields no actions.
        return List.copyOf(actions);
    }

    private static void addActions(List<PermissionAction> actions, Map<String, List<Action>> byPrincipal,
                                   PermissionPrincipalType principalType) {
        if (byPrincipal == null) {
            return;
        }
        // Null and repeated actions of one principal are dropped, and each kept action is stored
        // as its enum name in lower case.
        byPrincipal.forEach((principal, principalActions) -> principalActions.stream()
                .filter(Objects::nonNull)
                .distinct()
                .forEach(action -> actions.add(new PermissionAction(principal, principalType, action.name().toLowerCase()))));
    }

    private void publishChanges(List<Permission> stored, List<Permission> removed) {
        // Nothing changed, so no event is sent.
        if (stored.isEmpty() && removed.isEmpty()) {
            return;
        }
        Set<String> ids = new HashSet<>();
        Set<String> users = new HashSet<>();
        Set<String> groups = new HashSet<>();
        for (Permission permission : concat(stored, removed)) {
            ids.add(permission.getName());
            // Principals of both stored and removed permissions are collected, split by principal
            // type.
            permission.getActions().forEach(action -> (PermissionPrincipalType.USER.equals(action.getPrincipalType())
                    ? users : groups).add(action.getPrincipal()));
        }
        eventPublisher.publishEvent(SecurityChanges.builder()
                .permissionIds(ids)
                .userNames(users)
                .groupNames(groups)
                .build());
    }

    private static List<Permission> concat(List<Permission> first, List<Permission> second) {
        List<Permission> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }
}
