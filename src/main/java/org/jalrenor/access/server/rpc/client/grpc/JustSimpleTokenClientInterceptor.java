package org.jalrenor.access.server.rpc.client.grpc;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import org.jalrenor.access.server.rpc.common.Configuration;

/**
 * Sends the token of the current context (Configuration.JF_TOKEN_CTX_KEY) in the token header of
 * each call; without one the header is left out.
 */
public class JustSimpleTokenClientInterceptor implements ClientInterceptor {

    @Override
    public <Q, S> ClientCall<Q, S> interceptCall(MethodDescriptor<Q, S> method, CallOptions callOptions, Channel next) {
        String token = Configuration.JF_TOKEN_CTX_KEY.get();
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<S> responseListener, Metadata headers) {
                if (token != null) {
                    headers.put(Configuration.JF_TOKEN_MD_KEY, token);
                }
                super.start(responseListener, headers);
            }
        };
    }
}
