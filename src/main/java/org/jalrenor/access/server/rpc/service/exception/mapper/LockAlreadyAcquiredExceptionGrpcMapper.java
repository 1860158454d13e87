/*
 * Reports a LockAlreadyAcquiredException as FAILED_PRECONDITION after logging it, so a contended
 * lock reaches the caller as a state conflict rather than INTERNAL.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.lock.exception.LockAlreadyAcquiredException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LockAlreadyAcquiredExceptionGrpcMapper implements GrpcExceptionMapper<LockAlreadyAcquiredException> {
    @Override
    public StatusRuntimeException toStatus(LockAlreadyAcquiredException e) {
        // Only the message is logged, at info level and without a stack trace.
        log.info(e.getMessage());
        return GrpcExceptionMapper.fromStatus(e, Status.FAILED_PRECONDITION);
    }
}
