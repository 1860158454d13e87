/*
 * Maps NotFoundException to NOT_FOUND. A second mapper bean for the same exception type would make
 * the resolver's Collectors.toMap throw on the duplicate key when the resolver is built.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.NotFoundException;
import org.springframework.stereotype.Component;

@Component
public class NotFoundExceptionGrpcMapper implements GrpcExceptionMapper<NotFoundException> {
    @Override
    public StatusRuntimeException toStatus(NotFoundException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.NOT_FOUND);
    }
}
