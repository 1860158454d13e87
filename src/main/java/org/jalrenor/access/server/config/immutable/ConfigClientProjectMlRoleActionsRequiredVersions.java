package org.jalrenor.access.server.config.immutable;

import lombok.Getter;

/**
 * Lowest client versions, per language, that get the ML role actions.
 */
@Getter
public class ConfigClientProjectMlRoleActionsRequiredVersions {
    private String go;
    private String java;
    private String nodejs;
    private Boolean excludeForAllVersions = false;
}
