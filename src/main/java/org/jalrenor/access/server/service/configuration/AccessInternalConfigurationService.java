/*
 * Builds the server configuration from the settings once, at construction, and hands out that same
 * object afterwards, so later changes to the settings are not reflected.
 */
package org.jalrenor.access.server.service.configuration;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Holds the server's settings.
 */
@Component
public class AccessInternalConfigurationService {

    private final AccessConfiguration configuration;

    public AccessInternalConfigurationService(PropertyResolver settings) {
        this.configuration = AccessConfiguration.from(settings);
    }

    public AccessConfiguration getConfiguration() {
        return configuration;
    }
}
