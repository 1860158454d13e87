package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * One resource of a project: its environments (by id) and how it is shared with other projects.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectResourceEntity {
    private String resourceName;
    @Singular
    private List<String> environments;
    private List<String> sharedWithProjects;
    private boolean sharedWithAllProjects;
    private boolean shareTarget;
    private boolean sharedReadOnly;
}
