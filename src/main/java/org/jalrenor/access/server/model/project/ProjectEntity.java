/*
 * Mutable bean of one project: its key, texts, maps of roles, user and group memberships,
 * resources and environments, the ten admin flags and a quota. A bean from the no-argument
 * constructor has null maps. A builder-made one has maps that are never null but are unmodifiable,
 * so entries must be changed through setters or the builder.
 */
package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * A project: key, display name, roles, members, resources by type, environments, admin
 * privileges and storage quota.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectEntity {
    private String projectKey;
    private String name;
    private String description;
    @Singular
    private Map<String, RoleEntity> roles;
    @Singular
    private Map<String, ProjectMembership> users;
    @Singular
    private Map<String, ProjectMembership> groups;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
    @Singular
    private Map<String, EnvironmentEntity> environments;
    private boolean projectAdminCanManageMembers;
    private boolean projectAdminCanManageResources;
    private boolean projectAdminCanIndexResources;
    private boolean projectAdminCanManageRemoteRepository;
    private boolean projectAdminCanCreateRemoteRepository;
    private boolean projectAdminCanDeleteRemoteRepository;
    private boolean projectAdminCanCreateLocalRepository;
    private boolean projectAdminCanDeleteLocalRepository;
    private boolean projectAdminCanCreateVirtualRepository;
    private boolean projectAdminCanDeleteVirtualRepository;
    private StorageQuotaEntity storageQuota;
}
