/*
 * Immutable description of a logged-in user, built through the builder. Fields the builder never
 * sets stay zero, false or null, except the defaulted ones, which start as NONE or as empty
 * collections.
 */
package org.jalrenor.access.server.service.auth.model;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.model.User;
import org.springframework.security.core.GrantedAuthority;

/**
 * A user that logged in, with its details, groups and authorities. Times are epoch milliseconds.
 */
@Value
@Builder
public class LoginUser implements LoginPrincipal {
    String username;
    String email;
    User.Realm realm;
    UserStatus status;
    long created;
    long modified;
    long lastLoginTime;
    long passwordLastModified;
    boolean transientUser;
    boolean blockedUiAccess;
    /**
     * Boxed, so it is null when not set, unlike the primitive flags above, which default to false.
     */
    Boolean emailVerified;
    @Builder.Default
    MfaStatus mfaStatus = MfaStatus.NONE;
    @Builder.Default
    Set<String> groups = Set.of();
    @Builder.Default
    List<GrantedAuthority> authorities = List.of();
    @Builder.Default
    List<GrantedAuthority> groupAuthorities = List.of();

    @Override
    public PrincipalType getPrincipalType() {
        return PrincipalType.USER;
    }

    public enum MfaStatus {
        NONE,
        ENABLED
    }
}
