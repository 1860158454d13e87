/*
 * Maps OutdatedConfigurationException to INVALID_ARGUMENT, so the client sees it as a problem with
 * what it sent, together with bad-request and token errors.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.jalrenor.access.server.service.platformconfig.OutdatedConfigurationException;
import org.springframework.stereotype.Component;

@Component
public class OutdatedConfigurationExceptionGrpcMapper implements GrpcExceptionMapper<OutdatedConfigurationException> {
    @Override
    public StatusRuntimeException toStatus(OutdatedConfigurationException e) {
        return GrpcExceptionMapper.fromStatus(e, Status.INVALID_ARGUMENT);
    }
}
