/*
 * Handles Spring Security account-status failures with the string-code overload of fromStatus
 * instead of a Status constant.
 */
package org.jalrenor.access.server.rpc.service.exception.mapper;

import io.grpc.StatusRuntimeException;

import org.springframework.security.authentication.AccountStatusException;
import org.springframework.stereotype.Component;

@Component
public class AccountStatusExceptionGrpcMapper implements GrpcExceptionMapper<AccountStatusException> {
    @Override
    public StatusRuntimeException toStatus(AccountStatusException e) {
        // Disabled, Locked and CredentialsExpired exceptions have their own mappers, which the
        // resolver finds before walking up to this class.
        return GrpcExceptionMapper.fromStatus(e, "PRECONDITION_FAILED");
    }
}
