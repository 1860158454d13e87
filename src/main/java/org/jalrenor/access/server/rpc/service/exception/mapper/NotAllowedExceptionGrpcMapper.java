/*
 * Maps NotAllowedException to UNIMPLEMENTED; the message goes into the metadata and, since that
 * status has no description, becomes its description.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import jakarta.ws.rs.NotAllowedException;

import org.springframework.stereotype.Component;

@Component
public class NotAllowedExceptionGrpcMapper implements GrpcExceptionMapper<NotAllowedException> {
    @Override
    public StatusRuntimeException toStatus(NotAllowedException throwable) {
        return GrpcExceptionMapper.fromStatus(throwable, Status.UNIMPLEMENTED);
    }
}
