package org.jalrenor.access.server.service.projects;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Tells which project store is in use, from settings: with access.projects.v2.only writes go to
 * V2 alone; with access.projects.v2.reads (or V2 only) reads come from V2.
 */
@Component
public class ProjectV2EnabledEntitiesUtils {
    private static final String V2_ONLY_KEY = "access.projects.v2.only";
    private static final String V2_READS_KEY = "access.projects.v2.reads";

    private final Environment environment;

    public ProjectV2EnabledEntitiesUtils(Environment environment) {
        this.environment = environment;
    }

    public boolean isV2Only() {
        return environment.getProperty(V2_ONLY_KEY, Boolean.class, false);
    }

    public boolean isProjectV2Enabled() {
        return isV2Reads();
    }

    public boolean isUsersV2Enabled() {
        return isV2Reads();
    }

    public boolean isGroupsV2Enabled() {
        return isV2Reads();
    }

    public boolean isRolesV2Enabled(String projectKey) {
        return isV2Reads();
    }

    private boolean isV2Reads() {
        return isV2Only() || environment.getProperty(V2_READS_KEY, Boolean.class, false);
    }
}
