/*
 * Every field is boxed, so each may be null rather than zero or false; the quota size is given in
 * bytes.
 */
package org.jalrenor.access.server.model.project;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Storage quota of a project.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class StorageQuotaEntity {
    private Long storageQuotaBytes;
    private Boolean softLimit;
    private Boolean disableEmailNotification;
}
