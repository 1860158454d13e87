package org.jalrenor.access.server.rpc.common;

import io.grpc.Context;
import io.grpc.Metadata;

public interface Configuration {
    String JFROG_TOKEN = "jfrog-token";

    /**
     * One name keys both the call header and the per-call context entry; the header value must be
     * ASCII.
     */
    Metadata.Key<String> JF_TOKEN_MD_KEY = Metadata.Key.of(JFROG_TOKEN, Metadata.ASCII_STRING_MARSHALLER);
    Context.Key<String> JF_TOKEN_CTX_KEY = Context.key(JFROG_TOKEN);
}
