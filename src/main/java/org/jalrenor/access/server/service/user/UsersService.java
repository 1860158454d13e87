/*
 * Contract for user operations: custom data per user and key, paged username search, the admin
 * name lookup, and the invite-then-register flow that turns a mailed token into an enabled user.
 */
package org.jalrenor.access.server.service.user;

import java.util.List;
import java.util.Set;

import org.jalrenor.access.server.model.User;

/**
 * Users: custom data, search, admins, invitation and registration.
 */
public interface UsersService {

    void createOrUpdateCustomData(String username, String key, String value, boolean sensitive, boolean clusterLocal);

    String getUserCustomData(String username, String key);

    void removeUserCustomData(String username, String key);

    List<User> searchUsersByPattern(String filter, String cursor, int limit, boolean descending, UsersSortType sortType);

    Set<String> findAdminNames();

    void invite(String email, String inviterName, String callbackUrl);

    void registration(UserRegistrationSpec spec);

    User findByUsername(String username);
}
