/*
 * Maps Spring's LockedException to the string code TOO_MANY_REQUESTS, ahead of the
 * AccountStatusException mapper. The domain UserLockedException becomes RESOURCE_EXHAUSTED
 * instead.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.StatusRuntimeException;

import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Component;

@Component
public class LockedExceptionGrpcMapper implements GrpcExceptionMapper<LockedException> {
    @Override
    public StatusRuntimeException toStatus(LockedException e) {
        return GrpcExceptionMapper.fromStatus(e, "TOO_MANY_REQUESTS");
    }
}
