package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.TimeoutException;

import org.springframework.stereotype.Component;

@Component
public class TimeoutExceptionGrpcMapper implements GrpcExceptionMapper<TimeoutException> {
    @Override
    public StatusRuntimeException toStatus(TimeoutException e) {
        // Any TimeoutException, including subclasses without their own mapper, reaches clients as
        // DEADLINE_EXCEEDED.
        return GrpcExceptionMapper.fromStatus(e, Status.DEADLINE_EXCEEDED);
    }
}
