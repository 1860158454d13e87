package org.jalrenor.access.server.service.auth;

import java.security.Principal;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;

/**
 * Authenticates calls from their token and keeps the logged-in principal of the calling thread.
 */
public interface AuthenticationService {

    void processAuthSymbol(String authSymbol, String originUsername, String originUserAddress);

    default void processAuthSymbol(String authSymbol, String originUsername, String originUserAddress, String remoteAddress) {
        processAuthSymbol(authSymbol, originUsername, originUserAddress);
    }

    Principal getLoggedInPrincipal();

    /**
     * The principal of the calling thread.
     *
     * @throws UnauthorizedException when no access principal is logged in
     */
    default AccessPrincipal getLoggedInAccessPrincipal() {
        if (!(getLoggedInPrincipal() instanceof AccessPrincipal principal)) {
            throw new UnauthorizedException("Not authenticated");
        }
        return principal;
    }

    void login(AccessPrincipal principal);

    void logout();

    TokenVerifyResult verifyToken(String token, ServiceId audience);

    TokenVerifyResult verifyBackOfficeToken(String token, ServiceId audience);
}
