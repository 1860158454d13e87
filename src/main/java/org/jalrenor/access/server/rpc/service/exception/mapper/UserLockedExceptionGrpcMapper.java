/*
 * Maps UserLockedException to RESOURCE_EXHAUSTED. Spring's LockedException instead becomes the
 * string code TOO_MANY_REQUESTS through a different mapper.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.exception.UserLockedException;
import org.springframework.stereotype.Component;

@Component
public class UserLockedExceptionGrpcMapper implements GrpcExceptionMapper<UserLockedException> {
    @Override
    public StatusRuntimeException toStatus(UserLockedException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.RESOURCE_EXHAUSTED);
    }
}
