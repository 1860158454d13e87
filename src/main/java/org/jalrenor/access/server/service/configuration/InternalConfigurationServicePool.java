package org.jalrenor.access.server.service.configuration;

import org.springframework.stereotype.Component;

/**
 * The configuration service of the current tenant (one for all tenants here) and the system settings.
 */
@Component
public class InternalConfigurationServicePool {

    private final AccessInternalConfigurationService internalConfigurationService;
    private final SystemConfiguration systemConfiguration = new SystemConfiguration();

    public InternalConfigurationServicePool(AccessInternalConfigurationService internalConfigurationService) {
        this.internalConfigurationService = internalConfigurationService;
    }

    public AccessInternalConfigurationService getInternalConfigurationService() {
        return internalConfigurationService;
    }

    public SystemConfiguration getSystemConfiguration() {
        return systemConfiguration;
    }
}
