package org.jalrenor.access.server.service.projects;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.springframework.stereotype.Service;

/**
 * Reads project resources from the V2 project store.
 */
@Service
public class ProjectResourceV2Service {

    private final ProjectServiceV2Impl projectService;

    public ProjectResourceV2Service(ProjectServiceV2Impl projectService) {
        this.projectService = projectService;
    }

    /**
     * The project's resources of one type; fails with ProjectNotFoundException for an unknown project.
     */
    public List<ProjectResourceEntity> getResources(String projectKey, String resourceType) {
        ProjectResourcesEntity resources = projectService.getProject(projectKey, false)
                .orElseThrow(() -> new ProjectNotFoundException("Project '" + projectKey + "' not found"))
                .getResources().get(resourceType);
        if (resources == null || resources.getResources() == null) {
            return List.of();
        }
        return List.copyOf(resources.getResources().values());
    }

    /**
     * Resource name to the key of the project that holds it, for the named resources held by a project.
     */
    public Map<String, String> getProjectsForResources(String resourceType, List<String> resourceNames) {
        Map<String, String> resourcesToProjects = new LinkedHashMap<>();
        resourceNames.forEach(resourceName -> projectService.getProjectForResource(resourceType, resourceName, false)
                .ifPresent(project -> resourcesToProjects.put(resourceName, project.getProjectKey())));
        return resourcesToProjects;
    }
}
