/*
 * Maps ForbiddenException to PERMISSION_DENIED, which is shared with InvalidTokenRequest,
 * PasswordExpired and UserDisabled exceptions, so clients cannot tell these apart by code.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.springframework.stereotype.Component;

@Component
public class ForbiddenExceptionGrpcMapper implements GrpcExceptionMapper<ForbiddenException> {
    @Override
    public StatusRuntimeException toStatus(ForbiddenException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.PERMISSION_DENIED);
    }
}
