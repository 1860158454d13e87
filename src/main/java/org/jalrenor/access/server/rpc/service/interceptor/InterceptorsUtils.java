/*
 * Gathers per-call request details for interceptors: three header values and the transport's
 * remote address.
 */
package org.jalrenor.access.server.rpc.service.interceptor;

import io.grpc.Attributes;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;

import java.net.SocketAddress;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jalrenor.access.server.rpc.common.Configuration;

/** Common functionality used by several interceptors */
public final class InterceptorsUtils {

    private InterceptorsUtils() {/*Not to be instantiated*/}

    /**
     * Lombok generates getters, equals, hashCode, toString and a constructor taking the four
     * fields in declared order; the fields are final, so no setters are generated.
     */
    @Data
    @AllArgsConstructor
    static final class RequestInfo {
        private final String token;
        private final String originUsername;
        private final String originUserAddr;
        private final String remoteAddr;
    }

    static <Q, S> RequestInfo getRequestInfo(ServerCall<Q, S> serverCall, Metadata metadata) {
        // Metadata.get returns null for an absent key, so token and both origin fields may be
        // null.
        final String token = metadata.get(Configuration.JF_TOKEN_AUTHORIZATION_KEY);
        final String originUsername = metadata.get(Configuration.JF_ORIGIN_USERNAME);
        final String originUserAddr = metadata.get(Configuration.JF_ORIGIN_USER_ADDRESS);
        final Attributes serverCallAttributes = serverCall.getAttributes();
        final SocketAddress remoteAddr =
                serverCallAttributes.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
        // Unlike the header fields, the remote address falls back to an empty string when the
        // transport did not set it.
        String remoteAddrStr = Optional.ofNullable(remoteAddr).map(Object::toString).orElse("");
        return new RequestInfo(token, originUsername, originUserAddr, remoteAddrStr);
    }
}
