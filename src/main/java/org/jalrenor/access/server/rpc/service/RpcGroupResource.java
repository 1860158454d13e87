/*
 * Serves the group gRPC operations: a paged search by name pattern, a lookup of admin group names,
 * and a mapping from external IDs to group names. Each handler logs the request at debug level. It
 * then hands GrpcResponseUtils.respond a supplier that queries GroupsService and builds the
 * protobuf response, so the service call runs inside that supplier. Search results pass through
 * toProtoGroups and toProtoGroup, which attach the extended data only when the request asks for
 * it.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.proto.generated.ExtendedGroupData;
import org.jalrenor.access.proto.generated.GetAdminGroupsRequest;
import org.jalrenor.access.proto.generated.GetAdminGroupsResponse;
import org.jalrenor.access.proto.generated.GetGroupNameByExternalIdsRequest;
import org.jalrenor.access.proto.generated.GetGroupNameByExternalIdsResponse;
import org.jalrenor.access.proto.generated.Group;
import org.jalrenor.access.proto.generated.GroupResourceGrpc;
import org.jalrenor.access.proto.generated.GroupSortDirection;
import org.jalrenor.access.proto.generated.SearchGroupsRequest;
import org.jalrenor.access.proto.generated.SearchGroupsResponse;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RpcGroupResource extends GroupResourceGrpc.GroupResourceImplBase {

    /**
     * The single backing service, injected through the constructor and used by every handler.
     */
    private final GroupsService service;

    public RpcGroupResource(GroupsService service) {
        this.service = service;
    }

    @Override
    public void searchGroupsByPattern(SearchGroupsRequest request, StreamObserver<SearchGroupsResponse> responseObserver) {
        log.debug("searchGroupsByPattern request with data {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Sorting is descending only when the request direction equals DESC; any other
            // direction value yields false, so an ASC request sorts ascending.
            GroupsWithPermissions groups = service.findByNamePattern(
                    request.getFilter(),
                    Optional.of(request.getDirection()).map(GroupSortDirection.DESC::equals).orElse(false),
                    request.getCursor(),
                    request.getLimit(),
                    request.getIncludeExtendedData());

            // The same includeExtendedData flag goes to both the service query and the mapping, so
            // the mapping adds extended data exactly when the query was asked for it.
            List<Group> resultGroups = toProtoGroups(groups.getGroups(), request.getIncludeExtendedData());
            SearchGroupsResponse.Builder builder = SearchGroupsResponse.newBuilder();
            // The cursor comes from the service result, not the request, so the client can pass it
            // back to fetch the next page.
            return builder.setCursor(groups.getCursor())
                    .addAllGroups(resultGroups)
                    .build();
        });
    }

    private List<Group> toProtoGroups(List<GroupWithPermissions> groups, boolean includeExtendedData) {
        // Stream.toList keeps the service's ordering and returns an unmodifiable list, which
        // addAllGroups then copies into the builder.
        return groups.stream().map(group -> toProtoGroup(group, includeExtendedData)).toList();
    }

    private Group toProtoGroup(GroupWithPermissions group, boolean includeExtendedData) {
        // The name is always set; permissions and the admin, auto-join and external flags are
        // added only when extended data is requested.
        Group.Builder groupBuilder = Group.newBuilder().setName(group.getName());
        if (includeExtendedData) {
            groupBuilder.setExtendedGroupData(ExtendedGroupData.newBuilder()
                    .setAdminPrivileges(group.isAdminPrivileges())
                    .setAutoJoin(group.isAutoJoin())
                    .setExternal(group.isExternal())
                    .addAllPermissions(group.getPermissions())
                    .build());
        }
        return groupBuilder.build();
    }

    @Override
    public void getAdminGroups(GetAdminGroupsRequest request, StreamObserver<GetAdminGroupsResponse> responseObserver) {
        log.debug("getAdminGroups request with data {}", request);
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Admin groups are those whose custom data holds the built-in admin property with the
            // string value "true".
            Set<String> adminGroups = service.findGroupsNameByCustomData(Map.of(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true"), true);
            return GetAdminGroupsResponse.newBuilder().addAllAdminGroups(adminGroups).build();
        });
    }

    @Override
    public void getGroupNameByExternalIds(GetGroupNameByExternalIdsRequest request, StreamObserver<GetGroupNameByExternalIdsResponse> responseObserver) {
        log.debug("getGroupNameByExternalIds request with IDs {}", request.getExternalIdsList().stream().toList());
        GrpcResponseUtils.respond(responseObserver, () -> {
            // The repeated IDs field is copied into a new ArrayList before it is handed to the
            // service.
            Map<String, String> groups = service.findGroupNameByExternalIds(new ArrayList<>(request.getExternalIdsList()));
            // When no names are found, the response is returned with an empty names map.
            if (groups.isEmpty()) {
                return GetGroupNameByExternalIdsResponse.newBuilder().build();
            }
            // Every entry of the service's map is copied into the response's names map.
            return GetGroupNameByExternalIdsResponse.newBuilder().putAllNames(groups).build();
        });
    }
}
