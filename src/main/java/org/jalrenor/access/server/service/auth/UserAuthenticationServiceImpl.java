package org.jalrenor.access.server.service.auth;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class UserAuthenticationServiceImpl implements UserAuthenticationService {

    @Override
    public Authentication authenticate(String username, String password) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public Authentication authenticateHttpSso(String username) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public Authentication authenticateToken(String token, String audience) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public Authentication uiLogin(String username, String password) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }

    @Override
    public Authentication authenticateMtls(String certificate) {
        throw new UnsupportedOperationException("Authentication and token calls");
    }
}
