/*
 * Converts an AccessMigrationException, or any subclass without its own mapper, into a gRPC
 * INTERNAL status. The resolver reads the generic argument of the first implemented interface, so
 * GrpcExceptionMapper must stay listed first.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.AccessMigrationException;
import org.springframework.stereotype.Component;

@Component
public class AccessMigrationExceptionGrpcMapper implements GrpcExceptionMapper<AccessMigrationException> {
    @Override
    public StatusRuntimeException toStatus(AccessMigrationException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INTERNAL);
    }
}
