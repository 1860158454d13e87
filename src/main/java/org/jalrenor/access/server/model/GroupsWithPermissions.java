package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Value;

/**
 * One page of groups and the cursor (the last group name of the page, empty when none).
 */
@Value
public class GroupsWithPermissions {
    List<GroupWithPermissions> groups;
    String cursor;
}
