package org.jalrenor.access.server.service.permission;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jalrenor.access.common.Action;

/**
 * The actions of a permission spec, by user name and by group name.
 */
@Getter
public class PermissionActionsSpec {
    private Map<String, List<Action>> userActions;
    private Map<String, List<Action>> groupActions;

    public PermissionActionsSpec userActions(Map<String, List<Action>> userActions) {
        this.userActions = userActions;
        return this;
    }

    public PermissionActionsSpec groupActions(Map<String, List<Action>> groupActions) {
        this.groupActions = groupActions;
        return this;
    }
}
