/*
 * Holds the untyped result of a gRPC sync call and returns it unchanged.
 */
package org.jalrenor.access.server.rpc.client.grpc;

public class GrpcResponse {
    private final Object result;

    public GrpcResponse(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
