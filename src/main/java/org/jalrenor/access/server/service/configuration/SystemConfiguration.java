/*
 * Holds two installation-wide flags, both starting false; Lombok exposes the SaaS flag by getter
 * and the entitlement flag only through useNewEntitlementFlow.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Settings of the installation as a whole.
 */
@Getter
public class SystemConfiguration {
    private Boolean isSaas = false;
    @Getter(AccessLevel.NONE)
    private boolean newEntitlementFlow = false;

    public boolean useNewEntitlementFlow() {
        return newEntitlementFlow;
    }
}
