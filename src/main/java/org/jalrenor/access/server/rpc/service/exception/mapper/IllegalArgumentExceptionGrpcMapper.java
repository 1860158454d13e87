/*
 * Maps IllegalArgumentException to INVALID_ARGUMENT. Through the resolver's superclass walk,
 * subclasses such as NumberFormatException land here unless given their own mapper.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.springframework.stereotype.Component;

@Component
public class IllegalArgumentExceptionGrpcMapper implements GrpcExceptionMapper<IllegalArgumentException> {
    @Override
    public StatusRuntimeException toStatus(IllegalArgumentException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
