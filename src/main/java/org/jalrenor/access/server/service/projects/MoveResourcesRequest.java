package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * Resources (by resource type) to move from a source project to a target project.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class MoveResourcesRequest {
    private String sourceProject;
    private String targetProject;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
}
