/*
 * Turns an AlreadyExistsException, or a subclass lacking its own mapper bean, into ALREADY_EXISTS.
 * The resolver tries the exact class first, then each superclass in turn.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.AlreadyExistsException;
import org.springframework.stereotype.Component;

@Component
public class AlreadyExistsExceptionGrpcMapper implements GrpcExceptionMapper<AlreadyExistsException> {
    @Override
    public StatusRuntimeException toStatus(AlreadyExistsException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.ALREADY_EXISTS);
    }
}
