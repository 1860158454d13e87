/*
 * Maps ServerVerificationFailedException, and any subclass without its own mapper, to
 * INVALID_ARGUMENT through the resolver's exact-class-then-superclass lookup.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.ServerVerificationFailedException;
import org.springframework.stereotype.Component;

@Component
public class ServerVerificationFailedExceptionGrpcMapper
        implements GrpcExceptionMapper<ServerVerificationFailedException> {
    @Override
    public StatusRuntimeException toStatus(ServerVerificationFailedException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
