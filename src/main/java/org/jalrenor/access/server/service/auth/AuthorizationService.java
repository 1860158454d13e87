package org.jalrenor.access.server.service.auth;

import java.util.Collection;

/**
 * Checks on the logged-in principal; each assert throws when the principal falls short.
 */
public interface AuthorizationService {

    void assertServiceAdmin();

    void assertAdmin();

    void assertImpersonationToken();

    void assertImpersonationAdminOrServiceAdmin();

    void assertServiceAdminOrImpersonationToken();

    void assertService();

    void assertLoggedInHasAnyScope(Collection<String> scopes);
}
