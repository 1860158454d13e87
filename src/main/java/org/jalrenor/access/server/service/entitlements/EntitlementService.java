package org.jalrenor.access.server.service.entitlements;

/**
 * Answers whether the installed licence meets a requirement.
 */
public interface EntitlementService {

    Result isEntitled(Requirement requirement);
}
