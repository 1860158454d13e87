/*
 * Returns a secret's value over gRPC to service admins, looking it up in VaultService by the URI
 * given in the request.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.StringValue;
import com.jalrenor.access.v1.secret.Secret;
import com.jalrenor.access.v1.secret.VaultResourceGrpc;

import io.grpc.stub.StreamObserver;

import java.net.URI;
import java.util.Optional;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.secrets.VaultService;
import org.springframework.stereotype.Component;

@Component
public class RpcVaultResource extends VaultResourceGrpc.VaultResourceImplBase {

    private final VaultService vaultService;

    private final AuthorizationService authorizationService;

    public RpcVaultResource(
        VaultService vaultService,
        AuthorizationService authorizationService) {
        this.vaultService = vaultService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void getSecretValue(Secret.GetSecretValueRequest request, StreamObserver<Secret.GetSecretValueResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdmin();
            // URI.create throws IllegalArgumentException for a malformed URI string, so a bad
            // request fails before the vault is queried.
            Optional<String> secret = vaultService.getSecretValue(URI.create(request.getSecretUri()));
            Secret.GetSecretValueResponse.Builder builder = Secret.GetSecretValueResponse.newBuilder();
            // When no secret is found the result field is left unset, letting clients use
            // hasResult to tell a missing secret from an empty value.
            secret.map(StringValue::of).ifPresent(builder::setResult);
            return builder.build();
        });
    }

}
