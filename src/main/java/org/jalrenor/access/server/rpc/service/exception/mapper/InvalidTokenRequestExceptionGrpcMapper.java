/*
 * Maps InvalidTokenRequestException to PERMISSION_DENIED, unlike TokenExpired and
 * TokenNotRevocable exceptions, which become INVALID_ARGUMENT. Unmapped subclasses also end up
 * here.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.service.token.InvalidTokenRequestException;
import org.springframework.stereotype.Component;

@Component
public class InvalidTokenRequestExceptionGrpcMapper implements GrpcExceptionMapper<InvalidTokenRequestException> {
    @Override
    public StatusRuntimeException toStatus(InvalidTokenRequestException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.PERMISSION_DENIED);
    }
}
