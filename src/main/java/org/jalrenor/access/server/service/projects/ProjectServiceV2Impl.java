package org.jalrenor.access.server.service.projects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The V2 project store: the same model as V1, kept apart so that the two can be compared.
 */
@Service
public class ProjectServiceV2Impl extends ProjectServiceImpl {

    public ProjectUserContext getProjectSlimEntity(String projectKey) {
        throw new UnsupportedOperationException(RESOURCES_AREA);
    }

    public Map<String, String> getProjectKeysToNames() {
        Map<String, String> keysToNames = new LinkedHashMap<>();
        getAdministeredProjectsUnauth(false)
                .forEach(project -> keysToNames.put(project.getProjectKey(), StringUtils.defaultString(project.getName())));
        return keysToNames;
    }

    public void removeRole(String projectKey, String roleName) {
        removeProjectScopedRole(projectKey, roleName);
    }
}
