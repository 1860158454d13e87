/*
 * Maps Spring's CredentialsExpiredException to the string code PASSWORD_EXPIRED, ahead of the
 * broader AccountStatusException mapper. The domain PasswordExpiredException maps to
 * PERMISSION_DENIED instead.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.StatusRuntimeException;

import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.stereotype.Component;

@Component
public class CredentialsExpiredExceptionGrpcMapper implements GrpcExceptionMapper<CredentialsExpiredException> {
    @Override
    public StatusRuntimeException toStatus(CredentialsExpiredException e) {
        return GrpcExceptionMapper.fromStatus(e, "PASSWORD_EXPIRED");
    }
}
