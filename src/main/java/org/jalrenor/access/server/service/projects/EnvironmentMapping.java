package org.jalrenor.access.server.service.projects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.springframework.stereotype.Component;

/**
 * Maps environment names to ids and back for the environments a project may use: the global ones
 * (those of the default project) and the project's own. A global entry wins over a project entry.
 */
@Slf4j
@Component
public class EnvironmentMapping {
    private static final String DEFAULT_PROJECT_KEY = "default";

    private final EnvironmentServiceV2 environmentService;

    public EnvironmentMapping(EnvironmentServiceV2 environmentService) {
        this.environmentService = environmentService;
    }

    /**
     * Environment name to id, over the allowed environments of all the given projects.
     */
    public Map<String, String> getAllowedEnvNameMapForProjectKeys(String... projectKeys) {
        Map<String, String> nameToId = new LinkedHashMap<>();
        for (String projectKey : projectKeys) {
            allowedEnvironments(projectKey).forEach(env -> nameToId.put(env.getName(), env.getId()));
        }
        return nameToId;
    }

    /**
     * Environment id to name, over the allowed environments of the project.
     */
    public Map<String, String> getAllowedEnvIdMap(String projectKey) {
        Map<String, String> idToName = new LinkedHashMap<>();
        allowedEnvironments(projectKey).forEach(env -> idToName.put(env.getId(), env.getName()));
        return idToName;
    }

    private List<EnvironmentEntity> allowedEnvironments(String projectKey) {
        List<EnvironmentEntity> environments = new ArrayList<>();
        if (projectKey != null && !projectKey.isBlank() && !DEFAULT_PROJECT_KEY.equals(projectKey)) {
            environments.addAll(environmentsOf(projectKey));
        }
        environments.addAll(environmentsOf(DEFAULT_PROJECT_KEY));
        environments.removeIf(env -> env == null || env.getId() == null || env.getName() == null);
        return environments;
    }

    private Collection<EnvironmentEntity> environmentsOf(String projectKey) {
        try {
            Collection<EnvironmentEntity> environments = environmentService.getEnvironmentsWithCustomData(projectKey, false);
            return environments == null ? Collections.emptyList() : environments;
        } catch (NotFoundException e) {
            log.debug("No environments for project '{}': {}", projectKey, e.getMessage());
            return Collections.emptyList();
        }
    }
}
