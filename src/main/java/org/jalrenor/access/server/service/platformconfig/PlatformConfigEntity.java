/*
 * An immutable config entry of key, value and version, copied through toBuilder.
 */
package org.jalrenor.access.server.service.platformconfig;

import lombok.Builder;
import lombok.Value;

/**
 * One stored platform configuration entry.
 */
@Value
@Builder(toBuilder = true)
public class PlatformConfigEntity {
    String configKey;
    String value;
    long version;
}
