package org.jalrenor.access.server.service.auth.model;

/**
 * The principal of a successful login: a user or a service.
 */
public interface LoginPrincipal {

    PrincipalType getPrincipalType();

    enum PrincipalType {
        USER,
        SERVICE
    }
}
