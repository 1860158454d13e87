/*
 * Maps TokenVerificationException to the string code TOKEN_VERIFICATION_FAILED through the string
 * overload of fromStatus, rather than to a standard Status constant.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.service.auth.exception.TokenVerificationException;
import org.springframework.stereotype.Component;

@Component
public class TokenVerificationExceptionGrpcMapper implements GrpcExceptionMapper<TokenVerificationException> {
    @Override
    public StatusRuntimeException toStatus(TokenVerificationException e) {
        return GrpcExceptionMapper.fromStatus(e, "TOKEN_VERIFICATION_FAILED");
    }
}
