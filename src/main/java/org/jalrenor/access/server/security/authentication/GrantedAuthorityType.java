package org.jalrenor.access.server.security.authentication;

/**
 * What a granted authority stands for: a scope of the token the call came with, or a role.
 */
public enum GrantedAuthorityType {
    TOKEN_SCOPE,
    ROLE
}
