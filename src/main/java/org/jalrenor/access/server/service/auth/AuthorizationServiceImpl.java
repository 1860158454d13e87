package org.jalrenor.access.server.service.auth;

import java.util.Collection;

import org.springframework.stereotype.Service;

/**
 * Authorization of the principal that {@link AuthenticationService} logged in.
 */
@Service
public class AuthorizationServiceImpl implements AuthorizationService {

    @Override
    public void assertServiceAdmin() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertAdmin() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertImpersonationToken() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertImpersonationAdminOrServiceAdmin() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertServiceAdminOrImpersonationToken() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertService() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public void assertLoggedInHasAnyScope(Collection<String> scopes) {
        throw new UnsupportedOperationException("Start");
    }
}
