/*
 * Maps the domain UserDisabledException to PERMISSION_DENIED. Spring's DisabledException is
 * handled by its own mapper and yields the string code DISABLED.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.UserDisabledException;
import org.springframework.stereotype.Component;

@Component
public class UserDisabledExceptionGrpcMapper implements GrpcExceptionMapper<UserDisabledException> {
    @Override
    public StatusRuntimeException toStatus(UserDisabledException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.PERMISSION_DENIED);
    }
}
