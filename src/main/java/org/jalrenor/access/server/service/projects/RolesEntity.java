package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * A list of roles, global or of one project.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class RolesEntity {
    private List<RoleEntity> roles;
}
