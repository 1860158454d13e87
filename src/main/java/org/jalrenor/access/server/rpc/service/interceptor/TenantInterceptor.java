/*
 * Rejects calls that carry no tenant id header and runs the rest of each call under that tenant.
 * interceptCall loads the tenant context only while the next handler starts the call. The listener
 * it returns reloads that context, together with a tenantId logging key, around each callback
 * passed to wrap, and clears both afterwards so that no tenant state stays on the thread.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.CloseableThreadContext;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.service.WrappingSimpleForwardingCallListener;

public class TenantInterceptor implements ServerInterceptor {

    private final MultiTenantService multiTenantService;

    public TenantInterceptor(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> serverCall, Metadata metadata, ServerCallHandler<ReqT, RespT> next) {
        String tenantId = metadata.get(Configuration.JF_TENANT_ID_KEY);

        // isBlank rejects null, empty and whitespace-only ids such as " "; the exception leaves
        // before any tenant context is loaded, so there is nothing to clear.
        if(StringUtils.isBlank(tenantId)) {
            throw new IllegalArgumentException("Tenant Id is missing");
        }

        // Loaded on this thread so that startCall below runs with the tenant context, and cleared
        // after it so that it does not remain on the thread.
        multiTenantService.loadTenantContext(tenantId);
        try {
            // Contexts.interceptCall attaches the current gRPC Context around the listener's
            // callbacks, and the lambda wraps the listener from next.startCall so those callbacks
            // reach it through wrap.
            return Contexts.interceptCall(
                    Context.current(),
                    serverCall,
                    metadata,
                    (call, headers) -> new TenantContextWrappingSimpleForwardingCallListener<>(
                            next.startCall(call, headers),
                            multiTenantService,
                            tenantId
                    )
            );
        } finally {
            multiTenantService.clearTenantContext();
        }
    }

    private static class TenantContextWrappingSimpleForwardingCallListener<Q> extends WrappingSimpleForwardingCallListener<Q> {

        private final MultiTenantService multiTenantService;

        private final String tenantId;

        public TenantContextWrappingSimpleForwardingCallListener(ServerCall.Listener<Q> delegate, MultiTenantService multiTenantService, String tenantId) {
            super(delegate);
            this.multiTenantService = multiTenantService;
            this.tenantId = tenantId;
        }

        @Override
        protected void wrap(Runnable r) {
            // Listener callbacks can run on a different thread than interceptCall, so the tenant
            // is set again for each one; the log key is removed as the try closes, before the
            // finally clears the tenant context.
            try (CloseableThreadContext.Instance ignored = CloseableThreadContext.put("tenantId", tenantId)) {
                multiTenantService.loadTenantContext(tenantId);
                r.run();
            } finally {
                multiTenantService.clearTenantContext();
            }
        }
    }
}
