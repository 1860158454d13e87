/*
 * Create, edit, delete and list global roles by name; RolesServiceImpl keeps them in memory, and
 * RolesServiceV2Impl adds change events.
 */
package org.jalrenor.access.server.service.projects;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * Global roles, shared by every project.
 */
public interface RolesService {

    RoleEntity createRole(RoleEntity role);

    RoleEntity editRole(RoleEntity role);

    void deleteRole(String name);

    RolesEntity getRoles();
}
