package org.jalrenor.access.server.service.projects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many projects the licence allows, how many exist, and whether the limit is exceeded.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectsLimit {
    private int limit;
    private int numberOfProjects;
    private boolean limitExceed;
}
