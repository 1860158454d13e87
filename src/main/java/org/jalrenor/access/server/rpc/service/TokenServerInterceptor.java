/*
 * Authenticates each incoming gRPC call from its token and origin headers before the handler
 * starts. On success it hands the call to InterceptorsUtils with a Context holding the token and
 * the logged-in AccessPrincipal. On UnauthorizedException it closes the call as UNAUTHENTICATED
 * and returns a listener that ignores every event. Any other exception closes the call as INTERNAL
 * and is rethrown. The service's login state is cleared before interceptCall returns, and the
 * returned listener logs the principal back in for each message.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.security.Principal;

import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.rpc.common.Configuration;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenServerInterceptor implements ServerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(TokenServerInterceptor.class);

    private final AuthenticationService authenticationService;

    TokenServerInterceptor(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    @Override
    public <Q, S> ServerCall.Listener<Q> interceptCall(ServerCall<Q, S> serverCall, Metadata metadata, ServerCallHandler<Q, S> serverCallHandler) {
        if (log.isTraceEnabled()) {
            log.trace("intercept grpc call with metadata keys {}", metadata.keys());
        }
        InterceptorsUtils.RequestInfo requestInfo = InterceptorsUtils.getRequestInfo(serverCall, metadata);
        // The token is stored even when it is null, so code running under this context can read it
        // through JF_TOKEN_CTX_KEY.
        Context ctx = Context.current().withValue(Configuration.JF_TOKEN_CTX_KEY, requestInfo.getToken());

        try {
            try {
                authenticationService.processAuthSymbol(requestInfo.getToken(), requestInfo.getOriginUsername(), requestInfo.getOriginUserAddr(), requestInfo.getRemoteAddr());

                Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
                // A null principal also fails this instanceof check, so an unauthenticated result
                // becomes an UnauthorizedException.
                if (!(loggedInPrincipal instanceof AccessPrincipal)) {
                    throw new UnauthorizedException("User is not an access user");
                }

                return InterceptorsUtils.interceptCallWithContextAndPrincipal(
                        ctx,
                        authenticationService,
                        (AccessPrincipal) loggedInPrincipal,
                        serverCall,
                        metadata,
                        serverCallHandler
                );
            } finally {
                // Runs on every path, before the outer catch, so login state from
                // processAuthSymbol does not stay on this thread after interceptCall.
                authenticationService.logout();
            }
        } catch (UnauthorizedException e) {
            log.trace("Unauthorized user", e);
            reportStatus(serverCall, Status.UNAUTHENTICATED, e);
            // The call is already closed, so this empty listener simply drops any messages that
            // still arrive.
            return new ServerCall.Listener<Q>() {
            };
        } catch (Exception e) {
            log.error("Failed executing service", e);
            reportStatus(serverCall, Status.INTERNAL, e);
            throw e;
        }
    }

    /**
     * Sends the exception message in the trailers under ERROR_MESSAGE_KEY, as ErrorUtils does, but
     * leaves the status description unset.
     */
    private <Q, S> void reportStatus(ServerCall<Q, S> serverCall, Status status, Exception e) {
        Metadata meta = new Metadata();
        // Metadata rejects null values
        if (e.getMessage() != null) {
            meta.put(Configuration.ERROR_MESSAGE_KEY, e.getMessage());
        }
        serverCall.close(status, meta);
    }
}
