package org.jalrenor.access.server.service.entitlements;

import lombok.Value;

/**
 * Whether a requirement is met.
 */
@Value
public class Result {
    boolean entitled;
}
