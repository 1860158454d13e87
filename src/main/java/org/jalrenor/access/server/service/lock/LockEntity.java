package org.jalrenor.access.server.service.lock;

import lombok.Builder;
import lombok.Value;

/**
 * A held distributed lock: its name, its owner and when the owner last took it (epoch millis).
 */
@Value
@Builder
public class LockEntity {
    String lockName;
    String owner;
    long modified;
}
