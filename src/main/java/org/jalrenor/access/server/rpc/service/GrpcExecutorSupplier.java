/*
 * Chooses the executor for each incoming gRPC call by wrapping the shared thread pool in a
 * TenantAwareGrpcLimitExecutor bound to a tenant id, along with the limit handler, the call and
 * its metadata. The tenant id comes from the service or from a request header, and the final
 * boolean argument is false only when multitenancy is disabled.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallExecutorSupplier;

import jakarta.annotation.Nullable;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.multitenant.TenantAwareLimitHandler;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.service.executors.TenantAwareGrpcLimitExecutor;

public class GrpcExecutorSupplier implements ServerCallExecutorSupplier {

    private final ThreadPoolExecutor executor;
    private final TenantAwareLimitHandler handler;
    private final MultiTenantService multiTenantService;

    public GrpcExecutorSupplier(ThreadPoolExecutor executor, TenantAwareLimitHandler handler, MultiTenantService multiTenantService) {
        this.executor = executor;
        this.handler = handler;
        this.multiTenantService = multiTenantService;
    }

    @Nullable
    @Override
    public <R, S> Executor getExecutor(ServerCall<R, S> serverCall, Metadata metadata) {
        // With multitenancy off, the request header is ignored and the service's own tenant id is
        // used.
        if (!multiTenantService.isEnabled()) {
            return new TenantAwareGrpcLimitExecutor<>(multiTenantService.getTenantId(), executor, handler, serverCall, metadata, false);
        }
        String tenantId = metadata.get(Configuration.JF_TENANT_ID_KEY);
        // A missing, empty or whitespace-only tenant header falls back to "DEFAULT", so a header
        // value of "  " runs under tenant "DEFAULT".
        if (StringUtils.isBlank(tenantId)) {
            return new TenantAwareGrpcLimitExecutor<>("DEFAULT", executor, handler, serverCall, metadata, true);
        }
        return new TenantAwareGrpcLimitExecutor<>(tenantId, executor, handler, serverCall, metadata, true);
    }
}
