/*
 * Serves permission lookups and changes over gRPC, all backed by LegacyPermissionsService. Unary
 * and streamed list requests resolve their filter through the two getPermissionsByListStreamParam
 * overloads, and PermissionsMapper turns the results into responses. Upserts are first checked to
 * share a single display name, then tagged with this access server's id and run through
 * GrpcResponseUtils.withRetry. Subscriptions to permission changes go to the stream manager. The
 * search and create endpoints throw a "deprecated API" error on every call.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.proto.generated.AffectedEntitiesResponse;
import org.jalrenor.access.proto.generated.CreatePermissionsRequest;
import org.jalrenor.access.proto.generated.CreatePermissionsResponse;
import org.jalrenor.access.proto.generated.DeletePermissionsRequest;
import org.jalrenor.access.proto.generated.DeletePermissionsResponse;
import org.jalrenor.access.proto.generated.DisplayNameAndResourceType;
import org.jalrenor.access.proto.generated.ListPermissionsRequest;
import org.jalrenor.access.proto.generated.ListPermissionsResponse;
import org.jalrenor.access.proto.generated.ListPermissionsStreamRequest;
import org.jalrenor.access.proto.generated.ListPermissionsStreamResponse;
import org.jalrenor.access.proto.generated.OnPermissionsAffectedRequest;
import org.jalrenor.access.proto.generated.PermissionResourceGrpc;
import org.jalrenor.access.proto.generated.PermissionsIds;
import org.jalrenor.access.proto.generated.ResourceType;
import org.jalrenor.access.proto.generated.SearchPermissionsRequest;
import org.jalrenor.access.proto.generated.SearchPermissionsResponse;
import org.jalrenor.access.proto.generated.UpsertPermissionRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionsRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionsResponse;
import org.jalrenor.access.proto.generated.UsersGroupsNames;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.permission.LegacyPermissionsService;
import org.jalrenor.access.server.service.permission.PermissionSpec;
import org.jalrenor.common.ArgUtils;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RpcPermissionResource extends PermissionResourceGrpc.PermissionResourceImplBase {

    private static final Logger log = LoggerFactory.getLogger(RpcPermissionResource.class);
    /**
     * Converts proto ResourceType values into the resource type arguments that the legacy
     * service's lookup methods take.
     */
    private static final GrpcPermissionsEnumsMapper GRPC_PERMISSIONS_ENUMS_MAPPER =
            Mappers.getMapper(GrpcPermissionsEnumsMapper.class);
    private final LegacyPermissionsService legacyPermissionsService;
    private final AccessNodeIdProvider accessNodeIdProvider;
    /**
     * Holds subscribers to permission-change notifications; this class only registers them and
     * never publishes.
     */
    private final PermissionsGrpcServerStreamManager streamManager;
    /**
     * Message of the IllegalArgumentException thrown by the search and create endpoints.
     */
    private static final String DEPRECATED_API = "deprecated API";

    @Autowired
    public RpcPermissionResource(LegacyPermissionsService legacyPermissionsService,
                                 AccessNodeIdProvider accessNodeIdProvider,
                                 PermissionsGrpcServerStreamManager streamManager) {
        this.legacyPermissionsService = legacyPermissionsService;
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.streamManager = streamManager;
    }

    @Override
    public void onPermissionsAffected(OnPermissionsAffectedRequest request,
                                      StreamObserver<AffectedEntitiesResponse> responseObserver) {
        // The observer goes to the stream manager without onCompleted, so the call stays open for
        // pushed AffectedEntitiesResponse messages. The request content is not used.
        streamManager.subscribe(responseObserver);
    }

    @Deprecated(forRemoval = true)
    @Override
    public void searchPermissions(SearchPermissionsRequest request,
                                  StreamObserver<SearchPermissionsResponse> responseObserver) {
        log.debug("Search permissions {}", request);
        // The lambda throws unconditionally, so the client only ever gets the failure path of
        // GrpcResponseUtils.respond, never a result.
        GrpcResponseUtils.respond(responseObserver, () -> {
            throw new IllegalArgumentException(DEPRECATED_API);
        });
    }

    @Override
    public void listPermissions(ListPermissionsRequest request,
                                StreamObserver<ListPermissionsResponse> responseObserver) {
        log.debug("List permissions {}", request);
        // Uses the request-based overload, which tries its filters in priority order, and packs
        // the whole collection into one response.
        GrpcResponseUtils.respond(responseObserver,
                () -> PermissionsMapper.toListPermissionsResponse(getPermissionsByListStreamParam(request)));
    }

    @Override
    public void listPermissionsStream(ListPermissionsStreamRequest request,
                                      StreamObserver<ListPermissionsStreamResponse> responseObserver) {
        log.debug("List permissions stream {}", request);
        // Each Permission becomes its own stream message; the built list is handed as a supplier
        // to respondStream, which sends it.
        GrpcResponseUtils.respondStream(responseObserver, () -> getPermissionsByListStreamParam(request).stream()
                .map(PermissionsMapper::toListPermissionsStreamResponse)
                .toList());
    }

    @Deprecated(forRemoval = true)
    @Override
    public void createPermissions(CreatePermissionsRequest request,
                                  StreamObserver<CreatePermissionsResponse> responseObserver) {
        log.debug("Create permissions {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            throw new IllegalArgumentException(DEPRECATED_API);
        });
    }

    @Override
    public void upsertPermissions(UpsertPermissionsRequest request,
                                              StreamObserver<UpsertPermissionsResponse> responseObserver) {
        log.debug("Upsert permissions {}", request);
        // Validation, the server id lookup and the upsert all sit inside the retried lambda (3 is
        // passed as the retry argument), so every attempt recomputes from the request.
        GrpcResponseUtils.withRetry(log, responseObserver, 3, () -> {
            // Entries with display names "a","a" reduce to ["a"] and pass. Names "a","b" give size
            // 2 and fail. An empty permissions list gives size 0 and also fails, so an empty
            // request never reaches the service.
            List<String> displayNames = request.getPermissionsList().stream()
                    .map(UpsertPermissionRequest::getDisplayName)
                    .distinct()
                    .toList();
            ArgUtils.requireSatisfies(displayNames,
                    names -> names.size() == 1,
                    "Upserting is only supported for the same display name");
            String displayName = displayNames.get(0);

            // Each spec carries this node's access server id alongside the request data.
            List<PermissionSpec> specs =
                    PermissionsMapper.toPermissionSpecsList(request,
                            accessNodeIdProvider.getAccessServerId());
            return PermissionsMapper.toUpsertPermissionsResponse(
                    legacyPermissionsService.upsertPermission(displayName, specs));
        });
    }

    @Deprecated(forRemoval = true)
    // Users and groups names are checked first, then permission ids, then display name and resource types
    private Collection<Permission> getPermissionsByListStreamParam(ListPermissionsRequest request) {
        UsersGroupsNames usersGroupsNames = request.getUsersGroupsNames();
        // Either list being non-empty selects this branch, and both lists are passed along even
        // when one of them is empty.
        if (usersGroupsNames.getUserNamesCount() > 0 || usersGroupsNames.getGroupNamesCount() > 0) {
            return legacyPermissionsService.findLegacyPermissionsByUserNamesOrGroupNames(
                    usersGroupsNames.getUserNamesList(), usersGroupsNames.getGroupNamesList());
        } else {
            PermissionsIds permissionsIds = request.getPermissionsIds();
            if (!permissionsIds.getPermissionIdsList().isEmpty()) {
                return legacyPermissionsService.findPermissionsByNames(request.getPermissionsIds()
                        .getPermissionIdsList());
            } else {
                DisplayNameAndResourceType displayNameAndResourceType =
                        request.getDisplayNameAndResourceType();
                // Copying into a HashSet drops duplicate resource types before they are mapped.
                Set<ResourceType> resourceTypes = new HashSet<>(displayNameAndResourceType.getResourceTypeList());
                return legacyPermissionsService.findManageablePermissionsByDisplayName(
                        displayNameAndResourceType.getDisplayName(),
                        GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceTypes(resourceTypes));
            }
        }
    }


    private Collection<Permission> getPermissionsByListStreamParam(ListPermissionsStreamRequest request) {
        // Here the oneof case alone picks the filter, so exactly one branch applies. Lookup by
        // resource type is only reachable through this overload.
        return switch (request.getListPermissionsParametersCase()) {
            case PERMISSIONS_IDS ->
                    legacyPermissionsService.findPermissionsByNames(
                            request.getPermissionsIds().getPermissionIdsList());
            case USERS_GROUPS_NAMES -> legacyPermissionsService.findLegacyPermissionsByUserNamesOrGroupNames(
                    request.getUsersGroupsNames().getUserNamesList(),
                    request.getUsersGroupsNames().getGroupNamesList());
            case DISPLAY_NAME_AND_RESOURCE_TYPE ->
                    legacyPermissionsService.findManageablePermissionsByDisplayName(request.getDisplayNameAndResourceType()
                            .getDisplayName(), GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceTypes(new HashSet<>(request
                            .getDisplayNameAndResourceType().getResourceTypeList())));
            case RESOURCE_TYPE ->
                    legacyPermissionsService.findPermissionsByResourceType(GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceType(request
                            .getResourceType()));
            // Also covers the unset case, so a stream request without a filter fails instead of
            // returning every permission.
            default ->
                    throw new IllegalArgumentException("Couldn't get permissions, find by parameter was not provided");
        };
    }

    @Override
    public void deletePermissions(DeletePermissionsRequest request,
                                  StreamObserver<DeletePermissionsResponse> responseObserver) {
        log.debug("deletePermissions request with data {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            // The request's permission ids are passed to deletion as names; an empty response
            // built afterwards signals success.
            legacyPermissionsService.deletePermissionsByNames(request.getPermissionIdsList());
            return DeletePermissionsResponse.newBuilder().build();
        });
    }
}
