/*
 * Catch-all for Spring Security authentication failures, returning INVALID_ARGUMENT. The
 * resolver's superclass walk sends AccountStatusException subclasses to their closer mappers
 * before this one.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationExceptionGrpcMapper implements GrpcExceptionMapper<AuthenticationException> {
    @Override
    public StatusRuntimeException toStatus(AuthenticationException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
