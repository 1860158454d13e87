/*
 * Counts gRPC server calls and sums their durations, keyed by tenant, full method name and final
 * status code. interceptCall notes the start time and wraps the call in MetricsServerCall, which
 * records once, either when the call closes or when its context is cancelled. record accumulates
 * into a shared concurrent map of lock-free adders, and getSnapshot copies that map into plain
 * stats with durations in seconds.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.service.metrics.providers.GrpcRequestsMetricProvider.CallKey;
import org.jalrenor.access.server.service.metrics.providers.GrpcRequestsMetricProvider.CallStats;

public class MetricsServerInterceptor implements ServerInterceptor {
    private static final String ST_TENANT_ID = "";
    // Per key: [0] = call count, [1] = total duration in nanoseconds
    private final ConcurrentHashMap<CallKey, LongAdder[]> stats = new ConcurrentHashMap<>();

    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> call, Metadata headers, ServerCallHandler<Q, S> next) {
        String tenantId = headers.get(Configuration.JF_TENANT_ID_KEY);
        // Blank or missing tenant headers all share one constant bucket, so a key never holds a
        // null tenant.
        String effectiveTenantId = StringUtils.isBlank(tenantId) ? ST_TENANT_ID : tenantId;
        String method = call.getMethodDescriptor().getFullMethodName();
        long startNanos = System.nanoTime();
        return next.startCall(new MetricsServerCall<>(call, effectiveTenantId, method, startNanos), headers);
    }

    public Map<CallKey, CallStats> getSnapshot() {
        Map<CallKey, CallStats> snapshot = new HashMap<>();
        // Count and time are summed separately for each key. For example, 2 calls totalling
        // 1_500_000_000 ns give CallStats(2, 1.5).
        stats.forEach((key, adders) -> snapshot.put(key,
                new CallStats(adders[0].sum(), adders[1].sum() / 1_000_000_000.0)));
        return snapshot;
    }

    private void record(String tenantId, String method, String status, long durationNanos) {
        CallKey key = new CallKey(tenantId, method, status);
        // computeIfAbsent creates the adder pair atomically, so concurrent first calls for the
        // same key share one pair.
        LongAdder[] adders = stats.computeIfAbsent(key, k -> new LongAdder[]{new LongAdder(), new LongAdder()});
        adders[0].increment();
        adders[1].add(durationNanos);
    }

    private class MetricsServerCall<Q, S> extends ForwardingServerCall.SimpleForwardingServerCall<Q, S> {
        private final String tenantId;
        private final String method;
        private final long startNanos;
        private final AtomicBoolean recorded = new AtomicBoolean(false);

        /**
         * The constructor runs inside interceptCall, so Context.current() is this call's context,
         * and Runnable::run runs the listener on the cancelling thread.
         */
        MetricsServerCall(ServerCall<Q, S> delegate, String tenantId, String method, long startNanos) {
            super(delegate);
            this.tenantId = tenantId;
            this.method = method;
            this.startNanos = startNanos;
            // Calls cancelled before close() are recorded as CANCELLED
            Context.current().addListener(ctx -> recordOnce(Status.CANCELLED), Runnable::run);
        }

        @Override
        public void close(Status status, Metadata trailers) {
            // Recording before delegating lets the real status win over the CANCELLED listener,
            // even if closing ends the context.
            recordOnce(status);
            super.close(status, trailers);
        }

        private void recordOnce(Status status) {
            // close and the cancellation listener can both fire, and the flag lets only the first
            // record, so each call is counted once.
            if (recorded.compareAndSet(false, true)) {
                record(tenantId, method, status.getCode().name(), System.nanoTime() - startNanos);
            }
        }
    }
}
