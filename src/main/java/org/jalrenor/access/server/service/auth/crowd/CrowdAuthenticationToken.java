/*
 * Holds a successful login made against an external user directory, together with the session
 * cookie that directory may hand back. It is marked authenticated on construction and keeps no
 * credentials, so it must only be built after that login succeeded.
 */
package org.jalrenor.access.server.service.auth.crowd;

import java.util.Collection;

import lombok.Getter;
import lombok.Value;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An authentication made against an external user directory, which may hand back a session cookie.
 */
@Getter
public class CrowdAuthenticationToken extends AbstractAuthenticationToken {

    /**
     * Transient, so the principal is left out when the token is serialized.
     */
    private final transient Object principal;
    private final Cookie cookie;

    public CrowdAuthenticationToken(Object principal, Cookie cookie, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.cookie = cookie;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Value
    public static class Cookie {
        String name;
        String value;
    }
}
