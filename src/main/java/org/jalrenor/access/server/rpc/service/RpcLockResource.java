/*
 * Exposes acquiring and releasing named distributed locks over gRPC. Each call first asks the
 * authorization service to assert that the caller is a service admin, then forwards the request to
 * DistributedLockService and answers with an empty default response. All of this runs inside a
 * lambda given to GrpcResponseUtils.respond together with the response observer.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.AcquireRequest;
import org.jalrenor.access.proto.generated.AcquireResponse;
import org.jalrenor.access.proto.generated.LockResourceGrpc;
import org.jalrenor.access.proto.generated.ReleaseRequest;
import org.jalrenor.access.proto.generated.ReleaseResponse;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.lock.DistributedLockService;
import org.mapstruct.factory.Mappers;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcLockResource extends LockResourceGrpc.LockResourceImplBase {
    /**
     * Obtained once through MapStruct and shared by every acquire call.
     */
    private static final LockMapper mapper = Mappers.getMapper(LockMapper.class);

    private final DistributedLockService lockService;
    private final AuthorizationService authorizationService;

    public RpcLockResource(DistributedLockService lockService, AuthorizationService authorizationService) {
        this.lockService = lockService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void acquire(AcquireRequest request, StreamObserver<AcquireResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // The admin check runs before the lock service is touched, so if it throws, no lock is
            // taken.
            authorizationService.assertServiceAdmin();
            // The stale duration goes to the lock service as its own argument, not through the
            // mapped entity.
            lockService.acquire(mapper.toEntity(request), request.getLockStaleDurationMillis());
            return AcquireResponse.getDefaultInstance();
        });
    }

    @Override
    public void release(ReleaseRequest request, StreamObserver<ReleaseResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            // Release is keyed by lock name plus owner, both read straight from the request
            // without mapping.
            lockService.release(request.getLockName(), request.getOwner());
            return ReleaseResponse.getDefaultInstance();
        });
    }

}
