package org.jalrenor.access.server.service.metrics.providers;

/**
 * Observers of one stream for one tenant: connected now, connected in total, cancelled in total.
 */
public record StreamMetric(long connected, long connectedTotal, long cancelledTotal) {
}
