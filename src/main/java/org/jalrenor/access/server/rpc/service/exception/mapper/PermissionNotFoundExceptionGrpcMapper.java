/*
 * Maps PermissionNotFoundException to NOT_FOUND; the raw exception message goes into the error
 * metadata and also becomes the status description.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.PermissionNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class PermissionNotFoundExceptionGrpcMapper implements GrpcExceptionMapper<PermissionNotFoundException> {
    @Override
    public StatusRuntimeException toStatus(PermissionNotFoundException throwable) {
        return GrpcExceptionMapper.fromStatus(throwable, Status.NOT_FOUND);
    }
}
