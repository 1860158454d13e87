/*
 * Authenticates calls by bearer access token and keeps the resulting principal in a thread-local
 * slot. processAuthSymbol strips the prefix and has TokenService verify the token. It then logs in
 * an AccessPrincipal built from the token's subject, scopes and id, which the same thread reads
 * through getLoggedInPrincipal until logout. verifyToken checks a token without logging anything
 * in and reports a TokenVerifyResult, also matching the audience when one is given.
 */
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

    /**
     * Holds one principal per thread; logout must run when a request ends, or a pooled thread
     * would carry the previous caller's principal into the next request.
     */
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
        // The prefix check is case-sensitive and needs the trailing space, so "bearer x" or a bare
        // "Bearer" is rejected.
        if (authSymbol == null || !authSymbol.startsWith(BEARER)) {
            throw new UnauthorizedException("Missing access token");
        }
        DecodedJWT jwt = tokenService.verifyAccessToken(authSymbol.substring(BEARER.length()).trim());
        String scope = jwt.getClaim(TokenServiceImpl.SCOPE_CLAIM).asString();
        // A missing scope claim gives no scopes; StringUtils.split skips repeated spaces, so "read
        // write" gives {read, write}.
        Set<String> scopes = scope == null ? Set.of() : Set.of(StringUtils.split(scope, ' '));
        try {
            // A subject that SubjectFQN cannot parse becomes an UnauthorizedException instead of
            // escaping as IllegalArgumentException.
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

    /**
     * A token of this server that is signed, current, not revoked and, when an audience is given,
     * meant for it.
     */
    @Override
    public TokenVerifyResult verifyToken(String token, ServiceId audience) {
        DecodedJWT jwt;
        try {
            jwt = tokenService.verifyAccessToken(token);
        } catch (UnauthorizedException e) {
            // A verification failure reported by TokenService becomes a failed result carrying its
            // message, not an exception.
            return TokenVerifyResult.builder().successful(false).reason(e.getMessage()).build();
        }
        // Without an audience any valid token passes; with one, at least one of the token's
        // audience entries must match it.
        if (audience != null && jwt.getAudience().stream().noneMatch(aud -> isAudienceOf(aud, audience))) {
            return TokenVerifyResult.builder().successful(false).reason("Token is not meant for " + audience).build();
        }
        return TokenVerifyResult.builder().successful(true).accessToken(new TokenVerifyResult.AccessToken(token)).build();
    }

    @Override
    public TokenVerifyResult verifyBackOfficeToken(String token, ServiceId audience) {
        return verifyToken(token, audience);
    }

    /**
     * An audience is a service id in which either part may be "*"; "*" alone means any service.
     */
    private static boolean isAudienceOf(String aud, ServiceId serviceId) {
        // Against service type "router" and instance "n1", the entries "*", "*@*", "router@*" and
        // "*@n1" match; "router" with no '@' and "router@n2" do not. Only the first '@' splits
        // type from instance.
        if ("*".equals(aud)) {
            return true;
        }
        int at = aud.indexOf('@');
        if (at < 0) {
            return false;
        }
        String type = aud.substring(0, at);
        String instance = aud.substring(at + 1);
        return ("*".equals(type) || type.equals(serviceId.getServiceType()))
                && ("*".equals(instance) || instance.equals(serviceId.getInstanceId()));
    }
}
