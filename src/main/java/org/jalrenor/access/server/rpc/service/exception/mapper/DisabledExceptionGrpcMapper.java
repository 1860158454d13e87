/*
 * Maps Spring's DisabledException to the string code DISABLED, taking precedence over the
 * AccountStatusException mapper. UserDisabledException is mapped separately to PERMISSION_DENIED.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.StatusRuntimeException;

import org.springframework.security.authentication.DisabledException;
import org.springframework.stereotype.Component;

@Component
public class DisabledExceptionGrpcMapper implements GrpcExceptionMapper<DisabledException> {
    @Override
    public StatusRuntimeException toStatus(DisabledException e) {
        return GrpcExceptionMapper.fromStatus(e, "DISABLED");
    }
}
