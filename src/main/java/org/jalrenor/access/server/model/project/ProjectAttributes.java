/*
 * Holds the editable project attributes as a mutable bean. The ten admin flags are primitives and
 * default to false, while storageQuota is an object that may be null. toBuilder copies the fields
 * into a new builder, and the copy shares the same quota object.
 */
package org.jalrenor.access.server.model.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The editable attributes of a project: display name, description, admin privileges and quota.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ProjectAttributes {
    private String displayName;
    private String description;
    private boolean projectAdminCanManageMembers;
    private boolean projectAdminCanManageResources;
    private boolean projectAdminCanIndexResources;
    private boolean projectAdminCanManageRemoteRepository;
    private boolean projectAdminCanCreateRemoteRepository;
    private boolean projectAdminCanDeleteRemoteRepository;
    private boolean projectAdminCanCreateLocalRepository;
    private boolean projectAdminCanDeleteLocalRepository;
    private boolean projectAdminCanCreateVirtualRepository;
    private boolean projectAdminCanDeleteVirtualRepository;
    private StorageQuotaEntity storageQuota;
}
