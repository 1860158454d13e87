package org.jalrenor.access.server.service.projects;

import java.util.Map;

import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Component;

/**
 * Checks that the logged-in principal may administer a project, its members or its resources.
 */
@Component
public class ProjectAdminAuthenticator {
    private static final String AREA = "Global roles and projects";

    public void assertAnyProjectAdmin() {
        throw new UnsupportedOperationException(AREA);
    }

    public void assertLoggedInProjectAdmin(String projectKey) {
        throw new UnsupportedOperationException(AREA);
    }

    public void assertLoggedInCanManageMembers(String projectKey) {
        throw new UnsupportedOperationException(AREA);
    }

    public void assertLoggedInCanManageMembers(String projectKey, Map<String, ProjectMembership> members,
            boolean groups) {
        throw new UnsupportedOperationException(AREA);
    }

    public void assertLoggedInCanManageResource(String projectKey) {
        throw new UnsupportedOperationException(AREA);
    }
}
