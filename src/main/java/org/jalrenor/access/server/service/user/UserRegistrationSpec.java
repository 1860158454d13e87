package org.jalrenor.access.server.service.user;

import lombok.Builder;
import lombok.Value;

/**
 * A registration of an invited user: the registration token and either a password or SSO.
 */
@Value
@Builder
public class UserRegistrationSpec {
    String registrationToken;
    boolean isSSO;
    String password;
}
