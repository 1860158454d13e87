package org.jalrenor.access.server.model.project;

import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * The actions a role grants in one environment (by environment id). bitSetActions holds every
 * action by its bit position; mask holds the same actions whose position fits in a long.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class EnvironmentRoleEntity {
    private String id;
    private BitSet bitSetActions;
    private long mask;

    public static BitSet bitSetFromRoleActionsList(List<RoleActions> actions) {
        BitSet bitSet = new BitSet();
        if (actions != null) {
            actions.stream().filter(Objects::nonNull).forEach(action -> bitSet.set((int) action.getBitPosition()));
        }
        return bitSet;
    }

    public static long fromRoleActionsList(List<RoleActions> actions) {
        long mask = 0L;
        if (actions != null) {
            for (RoleActions action : actions) {
                if (action != null && action.getBitPosition() < Long.SIZE) {
                    mask |= 1L << action.getBitPosition();
                }
            }
        }
        return mask;
    }

    /**
     * Whether this environment grants an environment-level action. Project-level actions are read
     * from the role's bit set instead, so they are never reported here.
     */
    public boolean isActionSet(RoleActions action) {
        return action != null && !action.isProjectLevel() && bitSetActions != null
                && bitSetActions.get((int) action.getBitPosition());
    }
}
