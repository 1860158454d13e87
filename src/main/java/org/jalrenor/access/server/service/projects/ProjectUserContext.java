package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jalrenor.access.server.model.project.StorageQuotaEntity;

/**
 * A project as the current user sees it: its admins, quota and the user's admin privileges in it.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectUserContext {
    private String projectKey;
    private String name;
    private String description;
    private AdminMembers adminMembers;
    private StorageQuotaEntity storageQuota;
    private AdminPrivileges adminPrivileges;
    private Long created;
    private Long total;

    /**
     * The users and groups that administer the project.
     */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdminMembers {
        private List<String> users;
        private List<String> groups;
    }

    /**
     * What the current user may administer in the project.
     */
    @Data
    @Builder(toBuilder = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdminPrivileges {
        private boolean projectAdmin;
        private boolean securityAdmin;
        private boolean canManageMembers;
        private boolean canManageResources;
        private boolean canIndexResources;
        private boolean canManageRemoteRepository;
        private boolean canCreateRemoteRepository;
        private boolean canDeleteRemoteRepository;
        private boolean canCreateLocalRepository;
        private boolean canDeleteLocalRepository;
        private boolean canCreateVirtualRepository;
        private boolean canDeleteVirtualRepository;
    }
}
