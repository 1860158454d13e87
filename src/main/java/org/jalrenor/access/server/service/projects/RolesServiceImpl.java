/*
 * Holds global roles in a concurrent map keyed by role name, so each name maps to at most one role
 * and each write is a single atomic map call. Create and edit both reject a role that has no type
 * before they touch the map. RolesServiceV2Impl extends this class: it calls these methods first
 * and publishes change events only after they succeed.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The V1 store of global roles, in memory, by role name.
 */
@Slf4j
@Primary
@Service
public class RolesServiceImpl implements RolesService {

    /**
     * ConcurrentHashMap rejects null keys, so a role with a null name fails with
     * NullPointerException in create or edit rather than with an already-exists or not-found
     * error.
     */
    private final Map<String, RoleEntity> roles = new ConcurrentHashMap<>();

    @Override
    public RoleEntity createRole(RoleEntity role) {
        assertTyped(role);
        // putIfAbsent makes the existence check and the insert one step, so two concurrent creates
        // of the same name yield one success and one AlreadyExistsException.
        if (roles.putIfAbsent(role.getName(), role) != null) {
            throw new AlreadyExistsException("Role '" + role.getName() + "' already exists");
        }
        log.debug("Created role '{}'", role.getName());
        return role;
    }

    @Override
    public RoleEntity editRole(RoleEntity role) {
        assertTyped(role);
        // replace writes only when the name is already present, so editing never creates a role.
        if (roles.replace(role.getName(), role) == null) {
            throw new NotFoundException("Role '" + role.getName() + "' not found");
        }
        return role;
    }

    @Override
    public void deleteRole(String name) {
        // The null check must come first, because remove(null) on this map throws
        // NullPointerException.
        if (name == null || roles.remove(name) == null) {
            throw new NotFoundException("Role '" + name + "' not found");
        }
    }

    @Override
    public RolesEntity getRoles() {
        // Sorted by name to give a stable order; the list is a new snapshot, not a view of the
        // map.
        return new RolesEntity(roles.values().stream().sorted(Comparator.comparing(RoleEntity::getName)).toList());
    }

    private static void assertTyped(RoleEntity role) {
        if (role.getType() == null) {
            throw new BadRequestException("Role '" + role.getName() + "' has no type");
        }
    }
}
