package org.jalrenor.access.server.service.projects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * A page request for the current user's projects: filter, cursor, limit, direction and sort field.
 */
@Value
@Builder(toBuilder = true)
@AllArgsConstructor
public class UserContextProjectsRequestModel {
    String currentProjectKey;
    String filter;
    String cursor;
    int limit;
    boolean descending;
    ProjectRequestSortField sortBy;
    boolean excludeAdmins;
}
