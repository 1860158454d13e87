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

    /**
     * Carries "Bearer &lt;access token&gt;".
     */
    Metadata.Key<String> JF_TOKEN_AUTHORIZATION_KEY = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * The user a service calls on behalf of, and that user's address; each also comes as a UTF-8
     * binary header for values that are not ASCII.
     */
    Metadata.Key<String> JF_ORIGIN_USERNAME = Metadata.Key.of("origin-username", Metadata.ASCII_STRING_MARSHALLER);
    Metadata.Key<byte[]> JF_ORIGIN_USERNAME_BIN = Metadata.Key.of("origin-username-bin", Metadata.BINARY_BYTE_MARSHALLER);
    Metadata.Key<String> JF_ORIGIN_USER_ADDRESS = Metadata.Key.of("origin-user-address", Metadata.ASCII_STRING_MARSHALLER);
    Metadata.Key<byte[]> JF_ORIGIN_USER_ADDRESS_BIN = Metadata.Key.of("origin-user-address-bin", Metadata.BINARY_BYTE_MARSHALLER);

    Metadata.Key<String> JF_TENANT_ID_KEY = Metadata.Key.of("tenant-id", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Trailer with the error text of a failed call.
     */
    Metadata.Key<String> ERROR_MESSAGE_KEY = Metadata.Key.of("error-message", Metadata.ASCII_STRING_MARSHALLER);
}
