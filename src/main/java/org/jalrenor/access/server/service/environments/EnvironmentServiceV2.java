package org.jalrenor.access.server.service.environments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.springframework.stereotype.Service;

/**
 * Project environments, read from the V2 project store. The global environments are those of the
 * "default" project.
 */
@Service
public class EnvironmentServiceV2 {
    private static final String DEFAULT_PROJECT_KEY = "default";

    private final ProjectServiceV2Impl projectService;

    public EnvironmentServiceV2(ProjectServiceV2Impl projectService) {
        this.projectService = projectService;
    }

    /**
     * The project's own environments without their custom data; fails with ProjectNotFoundException
     * for an unknown project.
     */
    public List<EnvironmentEntity> getEnvironments(String projectKey) {
        return environmentsOf(projectKey).stream()
                .map(environment -> environment.toBuilder().customData(null).build())
                .toList();
    }

    /**
     * The project's own environments with their custom data, followed by the global ones when asked
     * for; fails with ProjectNotFoundException for an unknown project.
     */
    public List<EnvironmentEntity> getEnvironmentsWithCustomData(String projectKey, boolean includeGlobal) {
        List<EnvironmentEntity> environments = new ArrayList<>(environmentsOf(projectKey));
        if (includeGlobal && !DEFAULT_PROJECT_KEY.equals(projectKey)) {
            projectService.getProject(DEFAULT_PROJECT_KEY, false)
                    .ifPresent(project -> environments.addAll(sorted(project.getEnvironments().values())));
        }
        return environments;
    }

    private List<EnvironmentEntity> environmentsOf(String projectKey) {
        return sorted(projectService.getProject(projectKey, false)
                .orElseThrow(() -> new ProjectNotFoundException("Project '" + projectKey + "' not found"))
                .getEnvironments().values());
    }

    private static List<EnvironmentEntity> sorted(Collection<EnvironmentEntity> environments) {
        return environments.stream()
                .sorted(Comparator.comparingInt(EnvironmentEntity::getOrder))
                .toList();
    }
}
