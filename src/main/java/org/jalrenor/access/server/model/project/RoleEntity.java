package org.jalrenor.access.server.model.project;

import java.util.BitSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A role: its name, description, type and the actions it grants per environment.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class RoleEntity {
    private String name;
    private String description;
    private RoleType type;
    private List<EnvironmentRoleEntity> environmentActions;

    /**
     * The union of the actions the role grants in any of its environments.
     */
    public BitSet getBitSetActions() {
        BitSet bitSet = new BitSet();
        if (environmentActions != null) {
            environmentActions.stream()
                    .filter(env -> env != null && env.getBitSetActions() != null)
                    .forEach(env -> bitSet.or(env.getBitSetActions()));
        }
        return bitSet;
    }
}
