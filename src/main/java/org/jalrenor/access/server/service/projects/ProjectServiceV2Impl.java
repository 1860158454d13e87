/*
 * Extends the inherited project service so that each change it reports through changed is
 * published as a Spring application event, and adds three reads and writes over the inherited
 * store. These are a slim user context for one project, an ordered map of project keys to display
 * names, and removal of a project-scoped role. Every store operation is delegated to the
 * superclass; this class only adds the event publishing and the public entry points.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * The V2 project store: the same model as V1, kept apart so that the two can be compared.
 */
@Service
public class ProjectServiceV2Impl extends ProjectServiceImpl {

    /**
     * Receives every ProjectCacheChange built in changed; listeners of the Spring context get the
     * events.
     */
    private final ApplicationEventPublisher eventPublisher;

    public ProjectServiceV2Impl(UsersService usersService, AuthenticationService authenticationService,
                                LegacyLicenseService licenseService, ApplicationEventPublisher eventPublisher) {
        super(usersService, authenticationService, licenseService);
        this.eventPublisher = eventPublisher;
    }

    /**
     * The V2 store, written in every mode, tells the project change streams.
     */
    @Override
    protected void changed(ProjectCacheChangeType type, String projectKey, ProjectEntityType entityType,
                           Collection<String> entityNames) {
        // List.copyOf detaches the event from the caller's collection, so later edits to it do not
        // show in the event, and it throws NullPointerException on a null collection or a null
        // name. Each event gets a fresh random UUID as its message id, so two identical changes
        // still carry distinct ids.
        eventPublisher.publishEvent(ProjectCacheChange.builder()
                .type(type)
                .projectKey(projectKey)
                .entityType(entityType)
                .entityNames(List.copyOf(entityNames))
                .messageId(UUID.randomUUID().toString())
                .build());
    }

    public ProjectUserContext getProjectSlimEntity(String projectKey) {
        // Builds the context from whatever mustGet returns for the key, with no extra checks here.
        return slimContext(mustGet(projectKey));
    }

    public Map<String, String> getProjectKeysToNames() {
        // LinkedHashMap keeps the keys in the order the projects are returned; if two projects
        // share a key, the later one's name wins.
        Map<String, String> keysToNames = new LinkedHashMap<>();
        getAdministeredProjectsUnauth(false)
                .forEach(project -> keysToNames.put(project.getProjectKey(), StringUtils.defaultString(project.getName())));
        return keysToNames;
    }

    public void removeRole(String projectKey, String roleName) {
        // Only delegates, so it behaves exactly as the inherited removeProjectScopedRole.
        removeProjectScopedRole(projectKey, roleName);
    }
}
