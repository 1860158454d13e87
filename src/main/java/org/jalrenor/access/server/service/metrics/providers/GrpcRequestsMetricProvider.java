package org.jalrenor.access.server.service.metrics.providers;

/**
 * The shapes of the per-call request metrics the metrics interceptor keeps.
 */
public final class GrpcRequestsMetricProvider {

    private GrpcRequestsMetricProvider() {
    }

    public record CallKey(String tenantId, String method, String status) {
    }

    public record CallStats(long count, double durationSeconds) {
    }
}
