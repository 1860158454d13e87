/*
 * Checks that the current caller holds the authorization a gRPC method's Authorized option
 * demands. The option's auth type selects one assertion on the authorization service: SERVICE,
 * ADMIN or IMPERSONATION each map to their own check.
 */
package org.jalrenor.access.server.rpc.service.validator;

import org.jalrenor.access.proto.generated.Authorized;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.stereotype.Component;

@Component
public class AuthorizedValidator implements GrpcMethodValidator<Authorized> {

    private final AuthorizationService service;

    public AuthorizedValidator(AuthorizationService service) {
        this.service = service;
    }

    @Override
    public void validate(Authorized authorization) {
        switch (authorization.getAuthType()) {
            case SERVICE:
                service.assertServiceAdmin();
                break;
            case ADMIN:
                service.assertAdmin();
                break;
            case IMPERSONATION:
                service.assertImpersonationToken();
                break;
            // Any other auth type, including a protobuf value this build does not know, ends
            // validation with an exception rather than passing silently.
            default:
                throw new IllegalStateException("Unexpected value: " + authorization.getAuthType());
        }
    }
}
