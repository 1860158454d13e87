/*
 * Helpers shared by the server interceptors. getRequestInfo reads caller identity from request
 * headers and transport attributes into a RequestInfo. interceptCallWithContextAndPrincipal starts
 * a call with a gRPC Context and an authenticated principal set in place. The context is attached
 * only around startCall. The listener it returns re-attaches the context and logs the principal in
 * around each delivered message, then logs out again.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Context;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;

import java.util.Optional;

import lombok.Value;

import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;

public final class InterceptorsUtils {

    private InterceptorsUtils() {
    }

    static <Q, S> RequestInfo getRequestInfo(ServerCall<Q, S> serverCall, Metadata metadata) {
        // Metadata.get returns null for absent headers, so the token and both origin fields may be
        // null. Only remoteAddr has a default: an empty string when the transport gives no
        // address.
        String token = metadata.get(Configuration.JF_TOKEN_AUTHORIZATION_KEY);
        String originUsername = metadata.get(Configuration.JF_ORIGIN_USERNAME);
        String originUserAddr = metadata.get(Configuration.JF_ORIGIN_USER_ADDRESS);
        String remoteAddr = Optional.ofNullable(
                serverCall.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR)
        ).map(Object::toString).orElse("");
        return new RequestInfo(token, originUsername, originUserAddr, remoteAddr);
    }

    /**
     * Lombok makes the fields private final and adds getters, an all-args constructor, equals and
     * hashCode.
     */
    @Value
    static class RequestInfo {
        String token;
        String originUsername;
        String originUserAddr;
        String remoteAddr;
    }

    static <Q, S> ServerCall.Listener<Q> interceptCallWithContextAndPrincipal(
            Context context, AuthenticationService authenticationService, AccessPrincipal principal,
            ServerCall<Q, S> call, Metadata headers, ServerCallHandler<Q, S> next
    ) {
        // attach returns the prior context, which detach in finally restores even if startCall
        // throws, so this context does not stay attached to the thread afterwards.
        Context previous = context.attach();
        try {
            // Put the username in the headers so it will be in the logs:
            headers.put(LoggerInterceptor.AUTHENTICATED_USERNAME_KEY, principal.getName());

            return new ContextualizedPrincipalizedServerCallListener<>(
                    next.startCall(call, headers), context, authenticationService, principal
            );
        } finally {
            context.detach(previous);
        }
    }

    private static class ContextualizedPrincipalizedServerCallListener<Q> extends WrappingSimpleForwardingCallListener<Q> {

        private final Context context;
        private final AuthenticationService authenticationService;
        private final AccessPrincipal principal;

        ContextualizedPrincipalizedServerCallListener(
                ServerCall.Listener<Q> delegate,
                Context context,
                AuthenticationService authenticationService,
                AccessPrincipal principal
        ) {
            super(delegate);
            this.context = context;
            this.authenticationService = authenticationService;
            this.principal = principal;
        }

        @Override
        public void onMessage(Q message) {
            wrap(() -> super.onMessage(message));
        }

        @Override
        protected void wrap(Runnable r) {
            Context previous = context.attach();
            try {
                authenticationService.login(principal);
                r.run();
            } finally {
                authenticationService.logout();
                context.detach(previous);
            }
        }
    }
}
