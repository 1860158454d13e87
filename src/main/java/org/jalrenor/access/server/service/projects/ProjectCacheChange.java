package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Event published when project entities change; the project stream managers send it to
 * subscribers. A KEEP_ALIVE change carries no entity.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectCacheChange {
    private ProjectCacheChangeType type;
    private String projectKey;
    private ProjectEntityType entityType;
    private List<String> entityNames;
    private String messageId;
}
