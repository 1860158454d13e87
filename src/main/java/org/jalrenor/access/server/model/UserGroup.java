package org.jalrenor.access.server.model;

import lombok.Value;

/**
 * A group a user belongs to, by name.
 */
@Value
public class UserGroup {
    String name;
}
