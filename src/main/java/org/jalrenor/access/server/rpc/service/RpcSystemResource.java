/*
 * Answers the ping RPC with an empty PingResponse once the server bootstrap reports ready, and
 * otherwise throws NotFoundException from inside the lambda given to GrpcResponseUtils.respond.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.PingRequest;
import org.jalrenor.access.proto.generated.PingResponse;
import org.jalrenor.access.proto.generated.SystemResourceGrpc;
import org.jalrenor.access.server.AccessServerBootstrap;
import org.jalrenor.access.server.exception.NotFoundException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcSystemResource extends SystemResourceGrpc.SystemResourceImplBase {

    private final AccessServerBootstrap accessServerBootstrap;

    public RpcSystemResource(AccessServerBootstrap accessServerBootstrap) {
        this.accessServerBootstrap = accessServerBootstrap;
    }

    @Override
    public void ping(PingRequest request, StreamObserver<PingResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Readiness is read again on every ping, so a client can keep calling until isReady
            // turns true, and no state is kept between calls.
            if (!accessServerBootstrap.isReady()) {
                throw new NotFoundException("gRPC server not ready");
            }
            return PingResponse.newBuilder().build();
        });
    }

}
