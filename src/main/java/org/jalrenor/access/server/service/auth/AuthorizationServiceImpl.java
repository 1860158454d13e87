/*
 * Checks what the principal logged in on the current thread may do. Each assert fetches that
 * principal from AuthenticationService, tests its scopes and subject type, and throws
 * ForbiddenException with a fixed message when the test fails. A service admin is a non-user
 * subject holding the admin scope. An impersonation token is one holding the impersonation scope.
 */
package org.jalrenor.access.server.service.auth;

import java.util.Collection;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.springframework.stereotype.Service;

/**
 * Authorization of the principal that {@link AuthenticationService} logged in.
 */
@Service
public class AuthorizationServiceImpl implements AuthorizationService {

    public static final String IMPERSONATION_SCOPE = "impersonation";

    private final AuthenticationService authenticationService;

    public AuthorizationServiceImpl(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public void assertServiceAdmin() {
        // With no principal logged in, principal() throws UnauthorizedException before any check,
        // so an anonymous call gets that instead of ForbiddenException.
        assertThat(isServiceAdmin(principal()), "Service admin required");
    }

    @Override
    public void assertAdmin() {
        assertThat(principal().isAdmin(), "Admin required");
    }

    @Override
    public void assertImpersonationToken() {
        assertThat(isImpersonation(principal()), "Impersonation token required");
    }

    @Override
    public void assertImpersonationAdminOrServiceAdmin() {
        AccessPrincipal principal = principal();
        // An impersonation token passes only if it also holds the admin scope; a service admin
        // passes without impersonation.
        assertThat(isServiceAdmin(principal) || (isImpersonation(principal) && principal.isAdmin()),
                "Admin impersonation token or service admin required");
    }

    @Override
    public void assertServiceAdminOrImpersonationToken() {
        AccessPrincipal principal = principal();
        assertThat(isServiceAdmin(principal) || isImpersonation(principal), "Service admin or impersonation token required");
    }

    @Override
    public void assertService() {
        assertThat(principal().isService(), "Service required");
    }

    @Override
    public void assertLoggedInHasAnyScope(Collection<String> scopes) {
        // Passes when the principal holds at least one listed scope, so an empty collection always
        // fails.
        assertThat(scopes.stream().anyMatch(principal().getScopes()::contains), "One of the scopes " + scopes + " required");
    }

    private AccessPrincipal principal() {
        return authenticationService.getLoggedInAccessPrincipal();
    }

    private static boolean isServiceAdmin(AccessPrincipal principal) {
        return principal.isService() && principal.isAdmin();
    }

    /**
     * An impersonation token acts for its subject, the user a service calls on behalf of.
     */
    private static boolean isImpersonation(AccessPrincipal principal) {
        return principal.getScopes().contains(IMPERSONATION_SCOPE);
    }

    private static void assertThat(boolean allowed, String message) {
        if (!allowed) {
            throw new ForbiddenException(message);
        }
    }
}
