/*
 * Maps TokenNotRevocableException to INVALID_ARGUMENT, the same code given to expired tokens,
 * unlike invalid token requests, which become PERMISSION_DENIED.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.springframework.stereotype.Component;

@Component
public class TokenNotRevocableExceptionGrpcMapper implements GrpcExceptionMapper<TokenNotRevocableException> {
    @Override
    public StatusRuntimeException toStatus(TokenNotRevocableException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
