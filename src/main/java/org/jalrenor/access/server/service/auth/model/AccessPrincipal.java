package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;
import java.util.Set;

import lombok.Value;

import org.jalrenor.access.common.SubjectFQN;

/**
 * The principal a call is authenticated as, logged in on the calling thread: the subject of its
 * access token, the token's scopes and its id.
 */
@Value
public class AccessPrincipal implements Principal {
    public static final String ADMIN_SCOPE = "admin";

    SubjectFQN subject;
    Set<String> scopes;
    String tokenId;

    @Override
    public String getName() {
        return subject.getName();
    }

    public boolean isAdmin() {
        return scopes.contains(ADMIN_SCOPE);
    }

    /**
     * Any subject that is not a user is a service.
     */
    public boolean isService() {
        return !SubjectFQN.USERS.equals(subject.getType());
    }
}
