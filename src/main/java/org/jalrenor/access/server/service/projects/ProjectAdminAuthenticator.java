/*
 * Guards project administration by throwing ForbiddenException unless the logged-in principal
 * qualifies. Every check reads the principal from AuthenticationService. A global admin always
 * passes; otherwise the principal must hold PROJECT_ADMIN_ROLE, directly or through its groups, in
 * the project (or in any project when no key is given). The member and resource checks also
 * require the project's matching permission flag. The V1 or V2 store is chosen again on each call.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.springframework.stereotype.Component;

/**
 * Checks that the logged-in principal may administer a project: an admin may administer all of
 * them; a project admin (by the "Project Admin" role, given to the user or one of its groups) may
 * administer its projects, and manage their members or resources where the project allows it.
 */
@Component
public class ProjectAdminAuthenticator {

    private final AuthenticationService authenticationService;
    private final ProjectService serviceV1;
    private final ProjectServiceV2Impl serviceV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public ProjectAdminAuthenticator(AuthenticationService authenticationService, ProjectService serviceV1,
                                     ProjectServiceV2Impl serviceV2, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.authenticationService = authenticationService;
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Groups are applied with no additional groups. Any project in which the principal holds
     * PROJECT_ADMIN_ROLE is enough.
     */
    public void assertAnyProjectAdmin() {
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        assertThat(principal.isAdmin() || !service().getProjectAdminProjects(principal.getName(), true, List.of(), false).isEmpty());
    }

    /**
     * With no project key, admin of any project will do.
     */
    public void assertLoggedInProjectAdmin(String projectKey) {
        // A blank key (null, empty or only whitespace) falls back to the any-project check.
        if (StringUtils.isBlank(projectKey)) {
            assertAnyProjectAdmin();
            return;
        }
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        assertThat(principal.isAdmin() || isProjectAdmin(principal, projectKey));
    }

    public void assertLoggedInCanManageMembers(String projectKey) {
        // A non-admin needs both the Project Admin role and the project's members flag; an admin
        // skips the flag.
        assertAllowed(projectKey, ProjectEntity::isProjectAdminCanManageMembers);
    }

    public void assertLoggedInCanManageMembers(String projectKey, Map<String, ProjectMembership> members,
            boolean groups) {
        assertLoggedInCanManageMembers(projectKey);
    }

    public void assertLoggedInCanManageResource(String projectKey) {
        assertAllowed(projectKey, ProjectEntity::isProjectAdminCanManageResources);
    }

    private void assertAllowed(String projectKey, Predicate<ProjectEntity> projectAllows) {
        AccessPrincipal principal = authenticationService.getLoggedInAccessPrincipal();
        // If the project cannot be read, the Optional is empty and maps to false, so the call is
        // forbidden.
        assertThat(principal.isAdmin() || (isProjectAdmin(principal, projectKey)
                && service().getProject(projectKey, false).map(projectAllows::test).orElse(false)));
    }

    /**
     * The role is passed in the request, so the store checks membership with that role instead of
     * plain membership. Groups apply, with no additional groups.
     */
    private boolean isProjectAdmin(AccessPrincipal principal, String projectKey) {
        return service().isProjectMember(projectKey,
                new UserRequestEntity(principal.getName(), true, List.of(), ProjectServiceImpl.PROJECT_ADMIN_ROLE));
    }

    /**
     * The V2 switch is read on every call, so toggling it affects the next check without
     * restarting.
     */
    private ProjectService service() {
        return enabledEntities.isProjectV2Enabled() ? serviceV2 : serviceV1;
    }

    /**
     * Every refusal in this class ends here with the same message.
     */
    private static void assertThat(boolean allowed) {
        if (!allowed) {
            throw new ForbiddenException("Project admin required");
        }
    }
}
