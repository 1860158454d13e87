package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Several project cache changes published as one event.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectCacheChanges {
    private List<ProjectCacheChange> changes;
}
