package org.jalrenor.access.server.service.jfconfig;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Tells whether the other platform config handler is on (setting
 * "platform-config.external-handler.enabled", default false); while it is, the platform config
 * calls of this server are not served. Read on every call.
 */
@Service
public class JFConfigService {
    static final String EXTERNAL_HANDLER_ENABLED = "platform-config.external-handler.enabled";

    private final Environment environment;

    public JFConfigService(Environment environment) {
        this.environment = environment;
    }

    public boolean isJFConfigEnabled() {
        return environment.getProperty(EXTERNAL_HANDLER_ENABLED, Boolean.class, false);
    }
}
