package org.jalrenor.access.server.service.platformconfig;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.PlatformConfigUpdateType;

/**
 * Application event telling the config streams that a config changed; config is null for a
 * keep-alive.
 */
@Value
@Builder
public class PlatformConfigUpdate {
    PlatformConfigUpdateType type;
    PlatformConfigEntity config;
}
