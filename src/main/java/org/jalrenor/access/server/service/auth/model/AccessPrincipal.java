package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;

import lombok.Value;

/**
 * The principal a call is authenticated as, logged in on the calling thread.
 */
@Value
public class AccessPrincipal implements Principal {
    String name;
}
