package org.jalrenor.access.server.service.projects;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

/**
 * Resources (by resource type) of a source project to share with other projects.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ShareResourcesRequest {
    private String sourceProject;
    @Singular
    private Map<String, ProjectResourcesEntity> resources;
}
