/*
 * Admits gRPC call work onto a shared thread pool only while the tenant's limit handler grants a
 * permit, and fails the call otherwise. execute takes a permit, and run hands it back once the
 * task finishes. When no permit is granted, or the pool refuses the task, closeServerCall closes
 * the call with RESOURCE_EXHAUSTED and an error message trailer, and logRequest then writes a
 * request log entry for it. The rejection is both sent to the client and rethrown to the caller of
 * execute.
 */
package org.jalrenor.access.server.rpc.service.executors;

import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MetricSemaphore;
import org.jalrenor.access.multitenant.TenantAwareLimitHandler;
import org.jalrenor.access.server.audit.RequestLogger;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.service.utils.GrpcServerUtils;
import org.jalrenor.access.server.service.audit.request.RequestLogEntry;
import org.jalrenor.common.logging.slf4j.MDCAutoRemovable;

@Slf4j
public class TenantAwareGrpcLimitExecutor<R, S> implements Executor {

    private final ThreadPoolExecutor executor;
    private final String tenantId;
    private final TenantAwareLimitHandler handler;
    private final ServerCall<R, S> serverCall;

    private final Metadata metadata;


    /**
     * Decides whether the rejection message names the tenant and whether the tenant id is added to
     * the logging context.
     */
    private final boolean isMultiTenant;

    public TenantAwareGrpcLimitExecutor(String tenantId, ThreadPoolExecutor executor, TenantAwareLimitHandler handler, ServerCall<R, S> serverCall, Metadata metadata, boolean isMultiTenant) {
        this.executor = executor;
        this.tenantId = tenantId;
        this.handler = handler;
        this.serverCall = serverCall;
        this.metadata = metadata;
        this.isMultiTenant = isMultiTenant;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        var lock = this.handler.tryAcquire(tenantId);

        if (lock.isAcquired()) {
            try {
                // The permit travels with the task so that the pool thread releases it when the
                // task ends; returning here skips the rejection path below.
                this.executor.execute(() -> run(command, lock));
                return;
            } catch (Exception e) {
                lock.release();
                closeServerCall(e);
                throw e;
            }
        } else {
            var e = isMultiTenant ?
                    new RejectedExecutionException(String.format("GRPC Server thread for tenant %s has reached its limits", tenantId)) :
                    new RejectedExecutionException("GRPC Server thread has reached its limits");

            closeServerCall(e);
            throw e;
        }
    }

    private void closeServerCall(Exception e) {
        var meta = new Metadata();
        // Metadata values cannot be null, so a rejection without a message sends "Task Rejected"
        // instead.
        meta.put(Configuration.ERROR_MESSAGE_KEY, e.getMessage() != null ? e.getMessage() : "Task Rejected");
        // A missing trace header gives an empty string, which is still put into the logging
        // context below.
        String traceId = Optional.ofNullable(metadata.get(Metadata.Key.of("uber-trace-id", Metadata.ASCII_STRING_MARSHALLER))).orElse("");
        serverCall.close(Status.RESOURCE_EXHAUSTED, meta);
        logRequest(traceId);
    }

    private void logRequest(String traceId) {
        RequestLogEntry logEntry = new RequestLogEntry();
        GrpcServerUtils.RequestInfo requestInfo = GrpcServerUtils.getRequestInfo(serverCall, metadata);
        GrpcServerUtils.populateLogEntry(requestInfo, serverCall, metadata, logEntry);
        // The numeric code is recorded, for example 8 for RESOURCE_EXHAUSTED in the standard gRPC
        // codes.
        logEntry.status(Status.RESOURCE_EXHAUSTED.getCode().value());
        logEntry.responseContentLength(-1);

        // The IOException catch covers closing the MDC wrapper; it is logged rather than thrown,
        // so a logging failure does not replace the rejection already being reported.
        try(MDCAutoRemovable closable = new MDCAutoRemovable()) {
            if(isMultiTenant) {
                closable.put("tenantId", tenantId);
            }
            closable.put("uber-trace-id", traceId);

            RequestLogger.log(logEntry);
        } catch (IOException e) {
            log.error("Failed to add log data: {}", e.toString());
            log.debug("Failed to add log data.", e);
        }
    }

    private void run(Runnable command, MetricSemaphore.Lock lock)  {
        try {
            command.run();
        } finally {
            lock.release();
        }
    }
}
