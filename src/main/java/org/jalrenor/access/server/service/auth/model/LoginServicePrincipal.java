package org.jalrenor.access.server.service.auth.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;
import org.springframework.security.core.GrantedAuthority;

/**
 * A service that logged in, with the scopes it was granted.
 */
@Value
@Builder
public class LoginServicePrincipal implements LoginPrincipal {
    ServiceId serviceId;
    @Builder.Default
    List<GrantedAuthority> authorities = List.of();

    @Override
    public PrincipalType getPrincipalType() {
        return PrincipalType.SERVICE;
    }
}
