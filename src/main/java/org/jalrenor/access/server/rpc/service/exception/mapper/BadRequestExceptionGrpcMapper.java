/*
 * Maps BadRequestException and its unmapped subclasses to INVALID_ARGUMENT, the same code used for
 * IllegalArgumentException, token and verification failures.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.BadRequestException;
import org.springframework.stereotype.Component;

@Component
public class BadRequestExceptionGrpcMapper implements GrpcExceptionMapper<BadRequestException> {
    @Override
    public StatusRuntimeException toStatus(BadRequestException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
