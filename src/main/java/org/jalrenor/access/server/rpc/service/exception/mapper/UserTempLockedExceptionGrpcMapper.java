/*
 * Maps UserTempLockedException to RESOURCE_EXHAUSTED with the message as description; the metadata
 * then holds JSON with error code RESOURCE_EXHAUSTED and that message.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.UserTempLockedException;
import org.springframework.stereotype.Component;

@Component
public class UserTempLockedExceptionGrpcMapper implements GrpcExceptionMapper<UserTempLockedException> {
    @Override
    public StatusRuntimeException toStatus(UserTempLockedException throwable) {
        return GrpcExceptionMapper.fromStatus(Status.RESOURCE_EXHAUSTED.withDescription(throwable.getMessage()));
    }
}
