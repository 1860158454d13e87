/*
 * Maps UnauthorizedException to UNAUTHENTICATED. Spring AuthenticationException subclasses without
 * closer mappers go to INVALID_ARGUMENT instead.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.UnauthorizedException;
import org.springframework.stereotype.Component;

@Component
public class UnauthorizedExceptionGrpcMapper implements GrpcExceptionMapper<UnauthorizedException> {
    @Override
    public StatusRuntimeException toStatus(UnauthorizedException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.UNAUTHENTICATED);
    }
}
