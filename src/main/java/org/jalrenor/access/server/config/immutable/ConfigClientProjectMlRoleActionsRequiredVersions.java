package org.jalrenor.access.server.config.immutable;

import lombok.Getter;
import lombok.Setter;

/**
 * Lowest client versions, per language, that get the ML role actions.
 */
@Getter
@Setter
public class ConfigClientProjectMlRoleActionsRequiredVersions {
    private String go;
    private String java;
    private String nodejs;
    private Boolean excludeForAllVersions = false;
}
