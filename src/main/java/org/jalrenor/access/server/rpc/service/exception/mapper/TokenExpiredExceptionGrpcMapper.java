/*
 * Maps TokenExpiredException to INVALID_ARGUMENT. TokenVerificationException uses the separate
 * string code TOKEN_VERIFICATION_FAILED, so expiry and verification failure stay distinguishable.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.TokenExpiredException;
import org.springframework.stereotype.Component;

@Component
public class TokenExpiredExceptionGrpcMapper implements GrpcExceptionMapper<TokenExpiredException> {
    @Override
    public StatusRuntimeException toStatus(TokenExpiredException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
