/*
 * Hands out per-tenant permits from one MetricSemaphore per tenant id. Each semaphore is created
 * on first use with limitPerTenant permits and kept for later calls; an acquired Lock frees its
 * permit only when released.
 */
package org.jalrenor.access.multitenant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;

/**
 * Limits how many gRPC tasks of one tenant run at once (setting
 * "access.grpc.maxConcurrentCallsPerTenant").
 */
public class TenantAwareLimitHandler {
    private final int limitPerTenant;
    private final Map<String, MetricSemaphore> semaphores = new ConcurrentHashMap<>();

    public TenantAwareLimitHandler(@Value("${access.grpc.maxConcurrentCallsPerTenant:200}") int limitPerTenant) {
        this.limitPerTenant = limitPerTenant;
    }

    public MetricSemaphore.Lock tryAcquire(String tenantId) {
        // computeIfAbsent gives concurrent first calls for one tenant the same semaphore; a null
        // tenant id makes ConcurrentHashMap throw NullPointerException.
        return semaphores.computeIfAbsent(tenantId, id -> new MetricSemaphore(limitPerTenant)).tryAcquire();
    }
}
