package org.jalrenor.access.server.service.auth;

import java.security.Principal;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.springframework.stereotype.Service;

/**
 * Keeps the logged-in principal per thread.
 */
@Service
public class AuthenticationServiceImpl implements AuthenticationService {

    private final ThreadLocal<AccessPrincipal> loggedIn = new ThreadLocal<>();

    @Override
    public void processAuthSymbol(String authSymbol, String originUsername, String originUserAddress) {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public Principal getLoggedInPrincipal() {
        return loggedIn.get();
    }

    @Override
    public void login(AccessPrincipal principal) {
        loggedIn.set(principal);
    }

    @Override
    public void logout() {
        loggedIn.remove();
    }

    @Override
    public TokenVerifyResult verifyToken(String token, ServiceId audience) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public TokenVerifyResult verifyBackOfficeToken(String token, ServiceId audience) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }
}
