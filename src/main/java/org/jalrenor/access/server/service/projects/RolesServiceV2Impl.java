package org.jalrenor.access.server.service.projects;

import org.springframework.stereotype.Service;

/**
 * The V2 store of global roles: the same model as V1, kept apart so that the two can be compared.
 */
@Service
public class RolesServiceV2Impl extends RolesServiceImpl {

    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public RolesServiceV2Impl(ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.enabledEntities = enabledEntities;
    }

    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntities.isRolesV2Enabled(projectKey);
    }
}
