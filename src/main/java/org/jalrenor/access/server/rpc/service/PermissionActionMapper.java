/*
 * Converts permission actions between strings, the shared Action enum and the proto Action enum by
 * constant name.
 */
package org.jalrenor.access.server.rpc.service;

import org.jalrenor.access.proto.generated.Action;

class PermissionActionMapper {

    private PermissionActionMapper() {

    }

    /**
     * Upper-cases first so lowercase names match; an unknown name makes valueOf throw.
     */
    static Action toAction(String actionName) {
        return Action.valueOf(actionName.toUpperCase());
    }

    static Action toAction(org.jalrenor.access.common.Action action) {
        return Action.valueOf(action.name());
    }

    static org.jalrenor.access.common.Action toAction(Action action) {
        return org.jalrenor.access.common.Action.valueOf(action.name());
    }

}
