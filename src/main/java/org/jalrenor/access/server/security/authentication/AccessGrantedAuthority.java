package org.jalrenor.access.server.security.authentication;

import lombok.Value;

import org.springframework.security.core.GrantedAuthority;

/**
 * A granted authority with its type.
 */
@Value
public class AccessGrantedAuthority implements GrantedAuthority {
    String authority;
    GrantedAuthorityType type;
}
