/*
 * A server interceptor that copies the token header from each call's metadata into the gRPC
 * Context. Handlers running for that call can then read it through Configuration.JF_TOKEN_CTX_KEY.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jalrenor.access.server.rpc.common.Configuration;

public class JustSimpleTokenServerInterceptor implements ServerInterceptor {

    private static final Logger logger = Logger.getLogger(GrpcService.class.getName());

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> serverCall,
            Metadata metadata,
            ServerCallHandler<ReqT, RespT> serverCallHandler) {

        logger.fine("In JustSimpleTokenServerInterceptor");
        // This returns null when the header is absent, and the call still proceeds with a null
        // token in the context.
        String token = metadata.get(Configuration.JF_TOKEN_MD_KEY);
        Context ctx = Context.current().withValue(Configuration.JF_TOKEN_CTX_KEY, token);
        try {
            // Contexts.interceptCall attaches ctx while the handler and each listener callback
            // run, so the token is visible only during those callbacks.
            return Contexts.interceptCall(ctx, serverCall, metadata, serverCallHandler);
        } catch (Exception e) {
            // Only exceptions thrown while setting up the call reach this block; failures in later
            // listener callbacks do not pass through here.
            logger.log(Level.SEVERE,"Failed executing service",e);
            throw e;
        }
    }
}
