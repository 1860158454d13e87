package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A group with its flags and the names of the permissions that name it.
 */
@Value
@Builder
public class GroupWithPermissions {
    String name;
    boolean adminPrivileges;
    boolean autoJoin;
    boolean external;
    List<String> permissions;
}
