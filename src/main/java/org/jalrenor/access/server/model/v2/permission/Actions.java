package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions of a V2 permission resource, by user name and by group name.
 */
@Value
@Builder
public class Actions {
    Map<String, Set<Action>> users;
    Map<String, Set<Action>> groups;
}
