/*
 * Maps the domain PasswordExpiredException to PERMISSION_DENIED. Spring's
 * CredentialsExpiredException is handled by a different mapper and yields the string code
 * PASSWORD_EXPIRED instead.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.PasswordExpiredException;
import org.springframework.stereotype.Component;

@Component
public class PasswordExpiredExceptionGrpcMapper implements GrpcExceptionMapper<PasswordExpiredException> {
    @Override
    public StatusRuntimeException toStatus(PasswordExpiredException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.PERMISSION_DENIED);
    }
}
