package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * The resources (by resource type) of one project the current user can see.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectUserContextResources {
    private String projectKey;
    private Map<String, ProjectResourcesEntity> resources;
}
