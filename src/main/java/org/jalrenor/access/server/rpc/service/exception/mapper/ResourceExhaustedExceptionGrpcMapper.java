/*
 * Logs a ResourceExhaustedException with a hint about the inbound metadata size setting, then
 * returns RESOURCE_EXHAUSTED. UserLockedException shares that code but is not logged.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ResourceExhaustedExceptionGrpcMapper implements GrpcExceptionMapper<ResourceExhaustedException> {

    @Override
    public StatusRuntimeException toStatus(ResourceExhaustedException e) {
        // Passing e as the last argument makes the logger record the full stack trace along with
        // the message, at error level.
        log.error("Grpc request failed with resource_exhausted error. Consider increasing the value of " +
                "'access.grpc.maxInboundMetadataSize' in access config", e);
        return GrpcExceptionMapper.fromStatus(e, Status.RESOURCE_EXHAUSTED);
    }
}
