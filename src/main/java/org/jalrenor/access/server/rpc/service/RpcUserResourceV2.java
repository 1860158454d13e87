/*
 * Serves a single-user lookup over gRPC, open only to service administrators, that returns a
 * user's username, status name and group names.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.List;

import org.jalrenor.access.proto.generated.GetUserRequest;
import org.jalrenor.access.proto.generated.GetUserResponse;
import org.jalrenor.access.proto.generated.UserResourceV2Grpc;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcUserResourceV2 extends UserResourceV2Grpc.UserResourceV2ImplBase {
    private static final Logger log = LoggerFactory.getLogger(RpcUserResourceV2.class);

    private final UsersService usersService;
    private final AuthorizationService authorizationService;

    @Autowired
    public RpcUserResourceV2(UsersService usersService, AuthorizationService authorizationService) {
        this.usersService = usersService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void getUserByUsername(GetUserRequest request, StreamObserver<GetUserResponse> responseObserver) {
        log.debug("getUserByUsername request with username {}", request.getUsername());
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Authorization is checked first, so a caller lacking service-admin rights is refused
            // before the username is validated or any lookup runs.
            authorizationService.assertServiceAdmin();
            // Validation runs before findByUsername, so a malformed name is rejected without a
            // lookup.
            UsersServiceImpl.assertValidUsername(request.getUsername());
            User user = usersService.findByUsername(request.getUsername());
            // Group names keep the order returned by getGroups; only the names are sent, no other
            // group fields.
            List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
            // Status goes out as its name string rather than as the enum.
            return GetUserResponse.newBuilder()
                    .setUsername(user.getUsername())
                    .setStatus(user.getStatus().getName())
                    .addAllGroups(groupNames)
                    .build();
        });
    }
}
