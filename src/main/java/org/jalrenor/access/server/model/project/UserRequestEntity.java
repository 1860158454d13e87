package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user asked about in a project query, with the groups to consider and an optional role.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserRequestEntity {
    private String name;
    private boolean groupsApply;
    private List<String> additionalGroups;
    private String role;
}
