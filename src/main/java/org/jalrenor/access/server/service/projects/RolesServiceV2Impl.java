package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.UUID;

import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * The V2 store of global roles: the same model as V1, kept apart so that the two can be compared.
 */
@Service
public class RolesServiceV2Impl extends RolesServiceImpl {

    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final ApplicationEventPublisher eventPublisher;

    public RolesServiceV2Impl(ProjectV2EnabledEntitiesUtils enabledEntities, ApplicationEventPublisher eventPublisher) {
        this.enabledEntities = enabledEntities;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The V2 store, written in every mode, tells the project change streams; global roles belong to
     * no project.
     */
    @Override
    public RoleEntity createRole(RoleEntity role) {
        RoleEntity created = super.createRole(role);
        changed(ProjectCacheChangeType.UPSERT, role.getName());
        return created;
    }

    @Override
    public RoleEntity editRole(RoleEntity role) {
        RoleEntity edited = super.editRole(role);
        changed(ProjectCacheChangeType.UPSERT, role.getName());
        return edited;
    }

    @Override
    public void deleteRole(String name) {
        super.deleteRole(name);
        changed(ProjectCacheChangeType.REMOVE, name);
    }

    private void changed(ProjectCacheChangeType type, String roleName) {
        eventPublisher.publishEvent(ProjectCacheChange.builder().type(type).entityType(ProjectEntityType.ROLE)
                .entityNames(List.of(roleName)).messageId(UUID.randomUUID().toString()).build());
    }

    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntities.isRolesV2Enabled(projectKey);
    }
}
