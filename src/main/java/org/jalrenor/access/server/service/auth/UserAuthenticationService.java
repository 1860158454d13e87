package org.jalrenor.access.server.service.auth;

import org.springframework.security.core.Authentication;

/**
 * Logs users and services in by each method the authenticate call offers.
 */
public interface UserAuthenticationService {

    Authentication authenticate(String username, String password);

    Authentication authenticateHttpSso(String username);

    Authentication authenticateToken(String token, String audience);

    Authentication uiLogin(String username, String password);

    Authentication authenticateMtls(String certificate);
}
