package org.jalrenor.access.server.service.communication.sync;

import lombok.Value;

/**
 * Application event published periodically; stream managers answer it with a keep-alive.
 */
@Value
public class HeartbeatEvent {
    long timestamp;
}
