package org.jalrenor.access.server.service.platformconfig;

/**
 * Thrown when a platform config update is based on an outdated version of the configuration.
 */
public class OutdatedConfigurationException extends RuntimeException {

    public OutdatedConfigurationException(String message) {
        super(message);
    }
}
