/*
 * Authenticates each gRPC call from its request headers and runs the call's listener callbacks as
 * the authenticated user. interceptCall passes the token and origin details to
 * AuthenticationService, accepts only an AccessPrincipal, records its name in the headers and logs
 * out again once the call has started. The returned listener logs that principal back in around
 * every callback and out after it. Authentication failures close the call with UNAUTHENTICATED and
 * hand back an empty listener, while any other failure closes it with INTERNAL and is rethrown.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.security.Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.CloseableThreadContext;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.rpc.service.WrappingSimpleForwardingCallListener;
import org.jalrenor.access.server.rpc.service.utils.GrpcServerUtils;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;

/**
 * Intercepts the call and extracts the authentication details from the request header.
 *
 */
@Slf4j
public class TokenServerInterceptor implements ServerInterceptor {

    private final AuthenticationService authenticationService;

    public TokenServerInterceptor(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @SuppressWarnings("java:S1452")
    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> serverCall, Metadata metadata, ServerCallHandler<Q, S> next) {
        // The guard avoids building the key set message unless trace logging is on.
        if (log.isTraceEnabled()) {
            log.trace("intercept grpc call with metadata keys {}", metadata.keys());
        }
        try {
            try {
                GrpcServerUtils.RequestInfo requestInfo = GrpcServerUtils.getRequestInfo(serverCall, metadata);
                // getLoggedInPrincipal on the next line reads whatever processAuthSymbol
                // established, so these two calls must stay in this order.
                authenticationService.processAuthSymbol(requestInfo.token(), requestInfo.originUsername(), requestInfo.originUserAddr());
                Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
                // A null principal also fails instanceof, so a missing login is rejected the same
                // way as a user who is not an access user.
                if (!(loggedInPrincipal instanceof AccessPrincipal)) {
                    throw new UnauthorizedException("User is not an access user");
                }
                // Writes the name into the request headers under the key that
                // LoggerInterceptor.terminateLog reads for the log entry's username.
                metadata.put(GrpcServerUtils.AUTHENTICATED_USERNAME_KEY, loggedInPrincipal.getName());
                // The lambda captures the principal resolved on this thread, so the listener can
                // log it in again on whichever thread runs later callbacks.
                return Contexts.interceptCall(
                        Context.current(),
                        serverCall,
                        metadata,
                        (call, headers) -> new AuthenticationWrappingSimpleForwardingCallListener<>(
                                next.startCall(call, headers),
                                authenticationService,
                                (AccessPrincipal) loggedInPrincipal)
                );
            } finally {
                // Runs on success and on failure, before either catch below, so the login from
                // processAuthSymbol does not stay on this thread past interceptCall.
                authenticationService.logout();
            }
        } catch (UnauthorizedException e) {
            log.trace("Unauthorized user", e);
            reportStatus(serverCall, Status.UNAUTHENTICATED, e);
            // The call is already closed, so a listener with no-op callbacks drops anything that
            // still arrives instead of starting the handler.
            return new ServerCall.Listener<>() {};
        } catch (Exception e) {
            log.error("Failed executing service", e);
            reportStatus(serverCall, Status.INTERNAL, e);
            // The call is closed with INTERNAL before rethrowing, so the client receives a status
            // even though the exception continues upward.
            throw e;
        }
    }


    /**
     * Ensures that the principal is logged in and logged out around each call listener event.
     */
    private static class AuthenticationWrappingSimpleForwardingCallListener<Q> extends WrappingSimpleForwardingCallListener<Q> {

        private final AuthenticationService authenticationService;

        private final AccessPrincipal principal;

        AuthenticationWrappingSimpleForwardingCallListener(
                ServerCall.Listener<Q> delegate,
                AuthenticationService authenticationService,
                AccessPrincipal loggedInPrincipal) {
            super(delegate);
            this.authenticationService = authenticationService;
            this.principal = loggedInPrincipal;
        }

        @Override
        protected void wrap(Runnable r) {
            // The principal name sits in the logging context only for this callback and is removed
            // as the try closes, before logout runs.
            try (CloseableThreadContext.Instance ignored = CloseableThreadContext.put("principal", principal.getName())) {
                authenticationService.login(principal);
                r.run();
            } finally {
                authenticationService.logout();
            }
        }
    }


    /**
     * Prepare the metadata with the error message and close the call with the given status.
     *
     * @param serverCall the ServerCall that closed.
     * @param status     status to set.
     * @param e          exception to report -> error message is set to metadata.
     */
    private <Q, S> void reportStatus(ServerCall<Q, S> serverCall, Status status, Exception e) {
        Metadata meta = new Metadata();
        // Metadata rejects null values
        if (e.getMessage() != null) {
            meta.put(Configuration.ERROR_MESSAGE_KEY, e.getMessage());
        }
        // When the exception has no message, the call closes with empty trailers and no error
        // text.
        serverCall.close(status, meta);
    }
}
