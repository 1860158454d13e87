package org.jalrenor.access.server.model;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.UserStatus;

/**
 * A user as the user services keep it: identity, status, groups and custom data.
 */
@Value
@Builder(toBuilder = true)
public class User {
    String username;
    String email;
    /**
     * The password's hash, null for a user without one.
     */
    String password;
    UserStatus status;
    Realm realm;
    long lastLoginTime;
    @Builder.Default
    Set<UserGroup> groups = Set.of();
    @Builder.Default
    Map<String, CustomData> customData = Map.of();

    /**
     * One custom data entry of a user.
     */
    @Value
    public static class CustomData {
        String value;
        boolean sensitive;
        boolean clusterLocal;
    }

    /**
     * The realm a user comes from, by name.
     */
    @Value
    public static class Realm {
        String name;
    }
}
