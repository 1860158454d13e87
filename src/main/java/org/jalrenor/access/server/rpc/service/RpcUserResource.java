/*
 * Exposes user operations over gRPC. Each handler logs the call, then hands a lambda to
 * GrpcResponseUtils.respond, and that lambda calls UsersService and builds the protobuf reply.
 * Searches that ask for extended data call AuthorizationService first. The write-style calls
 * (custom data create, update and removal, invitation, registration) return empty responses, so
 * the client learns only of success or an error. Search results are turned from domain User
 * objects into protobuf users by the private toProtoUser helpers, which add group, admin, login,
 * status, email and realm details only when asked.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.proto.generated.ExtendedUserData;
import org.jalrenor.access.proto.generated.GetAdminUsersRequest;
import org.jalrenor.access.proto.generated.GetAdminUsersResponse;
import org.jalrenor.access.proto.generated.GetUserCustomDataRequest;
import org.jalrenor.access.proto.generated.GetUserCustomDataResponse;
import org.jalrenor.access.proto.generated.InvitationRequest;
import org.jalrenor.access.proto.generated.InvitationResponse;
import org.jalrenor.access.proto.generated.RegistrationRequest;
import org.jalrenor.access.proto.generated.RegistrationResponse;
import org.jalrenor.access.proto.generated.RemoveUserCustomData;
import org.jalrenor.access.proto.generated.RemoveUserCustomDataResponse;
import org.jalrenor.access.proto.generated.SearchUsersByPatternRequest;
import org.jalrenor.access.proto.generated.SearchUsersByPatternResponse;
import org.jalrenor.access.proto.generated.SortDirection;
import org.jalrenor.access.proto.generated.UserCustomData;
import org.jalrenor.access.proto.generated.UserCustomDataResponse;
import org.jalrenor.access.proto.generated.UserResourceGrpc;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.user.UserRegistrationSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.service.user.UsersSortType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcUserResource extends UserResourceGrpc.UserResourceImplBase {
    /**
     * Key looked up in a user's custom data map to derive the admin flag in extended search
     * results; the stored value is read as a boolean string.
     */
    public static final String ARTIFACTORY_ADMIN_CUSTOM_DATA = "artifactory_admin";

    private static final Logger log = LoggerFactory.getLogger(RpcUserResource.class);

    private final UsersService usersService;
    private final AuthorizationService authorizationService;

    @Autowired
    public RpcUserResource(UsersService usersService, AuthorizationService authorizationService) {
        this.usersService = usersService;
        this.authorizationService = authorizationService;
    }

    /**
     * Passes the sensitive and cluster-local flags straight through; whether the key is created or
     * overwritten is decided inside UsersService.
     */
    @Override
    public void createOrUpdateCustomData(UserCustomData request, StreamObserver<UserCustomDataResponse> responseObserver) {
        log.debug("createOrUpdateCustomData for user {}", request.getUsername());
        GrpcResponseUtils.respond(responseObserver, () -> {
            usersService.createOrUpdateCustomData(request.getUsername(), request.getKey(), request.getValue(),
                    request.getSensitive(), request.getClusterLocal());
            return UserCustomDataResponse.newBuilder().build();
        });
    }

    @Override
    public void getCustomData(GetUserCustomDataRequest request, StreamObserver<GetUserCustomDataResponse> responseObserver) {
        // Only the username is logged, not the key, so the debug output names whose data was read
        // but not which entry.
        log.debug("getCustomData for user {}", request.getUsername());
        GrpcResponseUtils.respond(responseObserver, () -> {
            String value = usersService.getUserCustomData(request.getUsername(), request.getKey());
            return GetUserCustomDataResponse.newBuilder().setValue(value).build();
        });
    }

    @Override
    public void removeCustomData(RemoveUserCustomData request, StreamObserver<RemoveUserCustomDataResponse> responseObserver) {
        log.debug("removeCustomData for user {}", request.getUsername());
        GrpcResponseUtils.respond(responseObserver, () -> {
            usersService.removeUserCustomData(request.getUsername(), request.getKey());
            return RemoveUserCustomDataResponse.newBuilder().build();
        });
    }

    @Override
    public void searchUsersByPattern(SearchUsersByPatternRequest request, StreamObserver<SearchUsersByPatternResponse> responseObserver) {
        log.debug("searchUsersByPattern request with data {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Extended data carries groups, email and admin status, so the admin check runs before
            // any lookup; plain username searches skip it.
            if (request.getIncludeExtendedData()) {
                authorizationService.assertAdmin();
            }
            // Any direction other than DESC sorts ascending; the sort column name goes through
            // UsersSortType.fromName, while cursor and limit select the page.
            List<User> users = usersService.searchUsersByPattern(request.getFilter(), request.getCursor(), request.getLimit(),
                    request.getDirection().equals(SortDirection.DESC), UsersSortType.fromName(request.getSortColumn()));
            // No match yields a reply with no users and the cursor left at its protobuf default,
            // so the client gets nothing to continue from.
            if (users.isEmpty()) {
                return SearchUsersByPatternResponse.newBuilder().build();
            }
            // The last user's username becomes the next cursor: a page of alice, bob, carol
            // returns cursor carol, which the client sends back to continue after it.
            return SearchUsersByPatternResponse.newBuilder()
                    .addAllUsers(toProtoUser(users, request.getIncludeExtendedData()))
                    .setCursor(users.get(users.size() - 1).getUsername()).build();
        });
    }

    /**
     * Returns the names from findAdminNames unchanged, in the order the service gives them.
     */
    @Override
    public void getAdminUsers(GetAdminUsersRequest request, StreamObserver<GetAdminUsersResponse> responseObserver) {
        log.debug("getAdminUsers request with data {}", request);

        GrpcResponseUtils.respond(responseObserver, () -> GetAdminUsersResponse.newBuilder()
                .addAllAdminUsers(usersService.findAdminNames())
                .build());
    }

    /**
     * Invites by email alone, passing empty strings for the two remaining invite arguments; marked
     * for removal.
     */
    @Override
    @Deprecated(forRemoval = true)
    public void invite(InvitationRequest request, StreamObserver<InvitationResponse> responseObserver) {
        log.debug("invite request with data {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            usersService.invite(request.getInvitedEmail(), "", "");
            return InvitationResponse.newBuilder().build();
        });
    }

    @Override
    public void register(RegistrationRequest request, StreamObserver<RegistrationResponse> responseObserver) {
        // Only the SSO flag is logged, so the registration token and password stay out of the log.
        log.debug("register request isSSO = {}", request.getIsSso());
        GrpcResponseUtils.respond(responseObserver, () -> {
            // The spec is built from just the three request fields: token, SSO flag and password.
            usersService.registration(UserRegistrationSpec.builder()
                    .registrationToken(request.getRegistrationToken())
                    .isSSO(request.getIsSso()).password(request.getPassword()).build());
            return RegistrationResponse.newBuilder().build();
        });
    }

    /**
     * Keeps the search order, so the last element still matches the cursor set by
     * searchUsersByPattern; Stream.toList yields an unmodifiable list.
     */
    private List<org.jalrenor.access.proto.generated.User> toProtoUser(List<User> users, boolean isExtended) {
        return users.stream().map(user -> toProtoUser(user, isExtended)).toList();
    }

    /**
     * Username is always set; the extended block is attached only when the caller asked for it,
     * which in searchUsersByPattern also means the admin check passed.
     */
    private org.jalrenor.access.proto.generated.User toProtoUser(User user, boolean isExtended) {
        org.jalrenor.access.proto.generated.User.Builder builder = org.jalrenor.access.proto.generated.User.newBuilder()
                .setUsername(user.getUsername());
        if (isExtended) {
            builder.setExtendedUserData(toProtoUserExtendedData(user));
        }
        return builder.build();
    }

    private ExtendedUserData toProtoUserExtendedData(User user) {
        List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
        // A missing artifactory_admin entry gives false; otherwise Boolean.parseBoolean decides,
        // so "TRUE" gives true while "yes" or "1" give false.
        ExtendedUserData.Builder builder = ExtendedUserData.newBuilder()
                .setAdmin(Optional.ofNullable(user.getCustomData().get(ARTIFACTORY_ADMIN_CUSTOM_DATA))
                        .map(cd -> Boolean.parseBoolean(cd.getValue())).orElse(false))
                .addAllGroups(groupNames)
                .setLastLoggedInMillis(user.getLastLoginTime())
                .setStatus(user.getStatus().getName());
        // Protobuf string setters reject null, so email and realm are set only when present and
        // otherwise stay at their empty defaults.
        if (user.getEmail() != null) {
            builder = builder.setEmail(user.getEmail());
        }
        if (user.getRealm() != null) {
            builder = builder.setRealm(user.getRealm().getName());
        }
        return builder.build();
    }
}
