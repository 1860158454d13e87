/*
 * Decides per call whether role actions are hidden from the calling client. Each check reads the
 * current client min-version settings from the configuration pool and hands them, with the client
 * version provider, to ProjectUtils.isFilterNeeded. The provider reads the client type and version
 * from the gRPC context, so a check answers for the caller only on the thread handling that call.
 */
package org.jalrenor.access.server.filter.roles;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectMlRoleActionsRequiredVersions;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.projects.ProjectUtils;

/**
 * Tells which role actions the calling client is too old to receive.
 */
public class RolesActionsFilter {
    private final AccessClientVersionProvider accessClientVersionProvider;
    private final InternalConfigurationServicePool internalConfigurationServicePool;

    public RolesActionsFilter(AccessClientVersionProvider accessClientVersionProvider,
            InternalConfigurationServicePool internalConfigurationServicePool) {
        this.accessClientVersionProvider = accessClientVersionProvider;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
    }

    public boolean shouldFilterOutApplication() {
        // The configuration is fetched on each check rather than kept, so each check uses whatever
        // the pool holds at that moment.
        return shouldFilterMl(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getClientMinVersions().getProjectApplicationRoles());
    }

    public boolean shouldFilterOutAppTrustPolicy() {
        return shouldFilterMl(internalConfigurationServicePool.getInternalConfigurationService().getConfiguration()
                .getClientMinVersions().getProjectAppTrustPolicyRoles());
    }

    /**
     * Takes only the ML role actions type; the destination role settings have another type and do
     * not fit here.
     */
    public boolean shouldFilterMl(ConfigClientProjectMlRoleActionsRequiredVersions minVersions) {
        return ProjectUtils.isFilterNeeded(minVersions.getGo(), minVersions.getJava(), minVersions.getNodejs(),
                minVersions.getExcludeForAllVersions(), accessClientVersionProvider);
    }
}
