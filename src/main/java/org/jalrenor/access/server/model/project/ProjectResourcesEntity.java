package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of one resource type in a project, by resource name.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectResourcesEntity {
    private Map<String, ProjectResourceEntity> resources;
}
