package org.jalrenor.access.server.service.auth;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.Principal;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.springframework.stereotype.Service;

/**
 * Keeps the logged-in principal per thread.
 */
@Service
public class AuthenticationServiceImpl implements AuthenticationService {

    private static final String BEARER = "Bearer ";

    private final ThreadLocal<AccessPrincipal> loggedIn = new ThreadLocal<>();
    private final TokenService tokenService;

    public AuthenticationServiceImpl(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * Reads "Bearer &lt;access token&gt;", verifies the token and logs in its subject on this thread.
     */
    @Override
    public void processAuthSymbol(String authSymbol, String originUsername, String originUserAddress) {
        if (authSymbol == null || !authSymbol.startsWith(BEARER)) {
            throw new UnauthorizedException("Missing access token");
        }
        DecodedJWT jwt = tokenService.verifyAccessToken(authSymbol.substring(BEARER.length()).trim());
        String scope = jwt.getClaim(TokenServiceImpl.SCOPE_CLAIM).asString();
        Set<String> scopes = scope == null ? Set.of() : Set.of(StringUtils.split(scope, ' '));
        try {
            login(new AccessPrincipal(SubjectFQN.fromFormattedName(jwt.getSubject()), scopes, jwt.getId()));
        } catch (IllegalArgumentException e) {
            throw new UnauthorizedException("Invalid token subject", e);
        }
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
