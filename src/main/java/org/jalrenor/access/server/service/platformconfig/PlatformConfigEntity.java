package org.jalrenor.access.server.service.platformconfig;

import lombok.Builder;
import lombok.Value;

/**
 * One stored platform configuration entry.
 */
@Value
@Builder
public class PlatformConfigEntity {
    String configKey;
}
