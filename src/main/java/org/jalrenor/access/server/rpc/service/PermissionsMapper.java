/*
 * Converts between the server's permission model and the generated gRPC permission messages, in
 * both directions. Going out, toGrpcPermissions turns each model permission into a proto
 * permission; a failed conversion becomes null and is filtered out of list responses. A search
 * response instead folds a whole set of permissions into one result with deduplicated user and
 * group names. Coming in, create and upsert requests become PermissionSpec objects through
 * getPermissionSpec, which groups actions by principal name. Enum values go through one shared
 * MapStruct mapper and single actions through PermissionActionMapper, and the class keeps no
 * mutable state.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.proto.generated.CreatePermissionRequest;
import org.jalrenor.access.proto.generated.CreatePermissionsRequest;
import org.jalrenor.access.proto.generated.CreatePermissionsResponse;
import org.jalrenor.access.proto.generated.IdAndResourceType;
import org.jalrenor.access.proto.generated.ListPermissionsResponse;
import org.jalrenor.access.proto.generated.ListPermissionsStreamResponse;
import org.jalrenor.access.proto.generated.PermissionAction;
import org.jalrenor.access.proto.generated.ResourceType;
import org.jalrenor.access.proto.generated.SearchPermissionsResponse;
import org.jalrenor.access.proto.generated.SearchPermissionsResult;
import org.jalrenor.access.proto.generated.UpsertPermissionRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionsRequest;
import org.jalrenor.access.proto.generated.UpsertPermissionsResponse;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.service.permission.PermissionActionsSpec;
import org.jalrenor.access.server.service.permission.PermissionSpec;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with a private constructor, so it serves only as a holder of static methods and is
 * never instantiated.
 */
abstract class PermissionsMapper {
    private static final Logger log = LoggerFactory.getLogger(PermissionsMapper.class);
    /**
     * MapStruct-generated implementation, fetched once and shared by every method for its resource
     * type and action enum conversions.
     */
    private static final GrpcPermissionsEnumsMapper GRPC_PERMISSIONS_ENUMS_MAPPER = Mappers.getMapper(GrpcPermissionsEnumsMapper.class);

    private PermissionsMapper() {
    }

    /**
     * addPermission always adds exactly one SearchPermissionsResult built from the whole set, so a
     * non-empty set gives a response with one entry. An empty set fails inside
     * mapToSearchPermissionResult when it reads the first element. Unless skipped, the continue
     * state is that single entry's display name.
     */
    static SearchPermissionsResponse toSearchPermissionResponse(Set<Permission> permissions, boolean skipContinueState) {
        SearchPermissionsResponse.Builder builder = SearchPermissionsResponse.newBuilder();
        addPermission(builder, permissions);
        int permissionsCount = builder.getPermissionsCount();
        if (permissionsCount > 0 && !skipContinueState) {
            builder.setContinueState(builder.getPermissionsList().get(permissionsCount - 1).getDisplayName());
        }
        return builder.build();
    }

    /**
     * Permissions that toGrpcPermissions cannot convert come back as null and are dropped, so the
     * response may hold fewer entries than the input collection.
     */
    static ListPermissionsResponse toListPermissionsResponse(Collection<Permission> permissionsByListParam) {
        List<org.jalrenor.access.proto.generated.Permission> permissions = permissionsByListParam.stream()
                .map(PermissionsMapper::toGrpcPermissions).filter(Objects::nonNull).collect(Collectors.toList());
        return ListPermissionsResponse.newBuilder().addAllPermissions(permissions).build();
    }

    /**
     * Returns null both for a null permission and for one that fails conversion, so streaming
     * callers must check for null before sending.
     */
    static ListPermissionsStreamResponse toListPermissionsStreamResponse(Permission permission) {
        if (permission == null) {
            return null;
        }
        org.jalrenor.access.proto.generated.Permission grpcPermission = toGrpcPermissions(permission);
        if (grpcPermission == null) {
            return null;
        }
        return ListPermissionsStreamResponse.newBuilder().setPermission(grpcPermission).build();
    }

    /**
     * Upsert and create requests carry the same fields, so both overloads send each entry through
     * getPermissionSpec with the same access server id. The order of the request list is kept.
     */
    static List<PermissionSpec> toPermissionSpecsList(UpsertPermissionsRequest request, ServiceId accessServerId) {
        return request.getPermissionsList().stream()
                .map(permission -> toPermissionSpec(permission, accessServerId))
                .collect(Collectors.toList());
    }

    static List<PermissionSpec> toPermissionSpecsList(CreatePermissionsRequest request, ServiceId accessServerId) {
        return request.getPermissionsList().stream()
                .map(permission -> toPermissionSpec(permission, accessServerId))
                .collect(Collectors.toList());
    }

    static UpsertPermissionsResponse toUpsertPermissionsResponse(List<Permission> permissions) {
        return UpsertPermissionsResponse.newBuilder()
                .addAllPermissions(permissions.stream().map(PermissionsMapper::toGrpcPermissions).filter(Objects::nonNull).collect(Collectors.toList()))
                .build();
    }

    static CreatePermissionsResponse toCreatePermissionsResponse(List<Permission> permissions) {
        return CreatePermissionsResponse.newBuilder()
                .addAllPermissions(permissions.stream().map(PermissionsMapper::toGrpcPermissions).filter(Objects::nonNull).collect(Collectors.toList()))
                .build();
    }

    private static PermissionSpec toPermissionSpec(UpsertPermissionRequest permission, ServiceId accessServerId) {
        return getPermissionSpec(accessServerId, permission.getResourceType(), permission.getCustomData(),
                permission.getDisplayName(), permission.getUserActionsList(), permission.getGroupActionsList());
    }

    private static PermissionSpec toPermissionSpec(CreatePermissionRequest permission, ServiceId accessServerId) {
        return getPermissionSpec(accessServerId, permission.getResourceType(), permission.getCustomData(),
                permission.getDisplayName(), permission.getUserActionsList(), permission.getGroupActionsList());
    }

    /**
     * Uses the access server's formatted name as the service id and gives the spec fresh maps,
     * which the per-principal helpers then fill. Actions are keyed by principal name and merged
     * when a name repeats. For example, user entries {name "u1", [READ]} and {name "u1", [WRITE]}
     * give userActions {"u1": [READ, WRITE]}. Repeated actions are not deduplicated, because the
     * values are lists.
     */
    @Nonnull
    public static PermissionSpec getPermissionSpec(ServiceId accessServerId, ResourceType resourceType,
                                                   String customData, String displayName,
                                                   List<PermissionAction> userActionsList,
                                                   List<PermissionAction> groupActionsList) {
        PermissionSpec.PermissionSpecBuilder spec = PermissionSpec.builder();
        spec.resourceType(GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceType(resourceType));
        spec.customData(customData);
        spec.serviceId(accessServerId.getFormattedName());
        spec.displayName(displayName);
        PermissionActionsSpec actionsSpec = new PermissionActionsSpec();
        // Both maps must exist before the forEach calls below, because the helpers reach them
        // through getUserActions and getGroupActions and add into them.
        actionsSpec.userActions(Maps.newHashMap());
        actionsSpec.groupActions(Maps.newHashMap());
        userActionsList.forEach(permissionAction -> mapToUserActions(permissionAction, actionsSpec));
        groupActionsList.forEach(permissionAction -> mapToGroupActions(permissionAction, actionsSpec));
        spec.actions(actionsSpec);
        return spec.build();
    }

    /**
     * A null custom data becomes the empty string because protobuf setters reject null. Any
     * exception while building is logged with the permission's resource type and turned into null.
     * List callers filter that null out; stream callers pass it on.
     */
    private static org.jalrenor.access.proto.generated.Permission toGrpcPermissions(Permission permission) {
        try {
            org.jalrenor.access.proto.generated.Permission.Builder builder = org.jalrenor.access.proto.generated.Permission.newBuilder()
                    .setResourceType(GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceType(permission.getResourceType()))
                    .setCustomData(permission.getCustomData() == null ? "" : permission.getCustomData())
                    .setId(permission.getName())
                    .setDisplayName(permission.getDisplayName())
                    .setImplicit(permission.isImplicit());
            // Each model action adds its own entry, so unlike getPermissionSpec this does not
            // group by principal. A user holding READ and WRITE appears as two PermissionAction
            // entries of one action each.
            permission.getActions().forEach(action -> addActionToGrpcPermission(builder, action));
            return builder.build();
        } catch (Exception e) {
            log.warn("Unable to parse resource type {}. ignoring", permission.getResourceType().name());
            log.debug("", e);
            return null;
        }
    }

    /**
     * Any principal type other than USER is treated as a group. If mapping the action raises
     * IllegalArgumentException, only this action is skipped and the rest of the permission is
     * still built.
     */
    private static void addActionToGrpcPermission(org.jalrenor.access.proto.generated.Permission.Builder builder, org.jalrenor.access.server.model.PermissionAction action) {
        try {
            if (action.getPrincipalType().equals(PermissionPrincipalType.USER)) {
                builder.addUserActions(PermissionAction.newBuilder()
                        .setName(action.getPrincipal())
                        .addActions(PermissionActionMapper.toAction(action.getAction()))
                        .build());
            } else {
                builder.addGroupActions(PermissionAction.newBuilder()
                        .setName(action.getPrincipal())
                        .addActions(PermissionActionMapper.toAction(action.getAction()))
                        .build());
            }
        } catch (IllegalArgumentException e) {
            log.warn("Unable to parse action {}. ignoring", action.getAction());
            log.debug("", e);
        }
    }

    /**
     * Collects every principal name across all permissions, split into users and groups. The sets
     * drop duplicates, so a user who appears on several permissions is listed once.
     */
    private static void addPermission(SearchPermissionsResponse.Builder builder, Set<Permission> permissionsSet) {
        Set<String> userNames = Sets.newHashSet();
        Set<String> groupNames = Sets.newHashSet();
        permissionsSet.stream().map(Permission::getActions).flatMap(Collection::stream).forEach(action -> addEntity(userNames, groupNames, action));
        builder.addPermissions(mapToSearchPermissionResult(permissionsSet, userNames, groupNames));
    }

    /**
     * The display name comes from whichever permission the set's iterator yields first. Each
     * permission then adds its id and resource type through addPermissionTypes.
     */
    private static SearchPermissionsResult mapToSearchPermissionResult(Set<Permission> permissionEntry, Set<String> userNames, Set<String> groupNames) {
        SearchPermissionsResult.Builder searchEntryBuilder = SearchPermissionsResult.newBuilder()
                .setDisplayName(permissionEntry.iterator().next().getDisplayName())
                .addAllGroups(groupNames)
                .addAllUsers(userNames);
        permissionEntry.forEach(permission -> addPermissionTypes(searchEntryBuilder, permission));
        return searchEntryBuilder.build();
    }

    private static void addPermissionTypes(SearchPermissionsResult.Builder searchEntryBuilder, Permission permission) {
        searchEntryBuilder.addIdAndTypes(IdAndResourceType.newBuilder()
                .setId(permission.getName())
                .setResourceType(GRPC_PERMISSIONS_ENUMS_MAPPER.toResourceType(permission.getResourceType()))
                .build());
    }

    /**
     * Any principal type other than USER lands in the group names, the same split
     * addActionToGrpcPermission uses.
     */
    private static void addEntity(Set<String> userNames, Set<String> groupNames, org.jalrenor.access.server.model.PermissionAction action) {
        if (action.getPrincipalType().equals(PermissionPrincipalType.USER)) {
            userNames.add(action.getPrincipal());
        } else {
            groupNames.add(action.getPrincipal());
        }
    }


    /**
     * Appends the mapped form of each listed action to the list for this principal name. The list
     * is created on first use, so entries that share a name merge; mapToUserActions does the same
     * for users.
     */
    private static void mapToGroupActions(PermissionAction permissionAction, PermissionActionsSpec actionsSpec) {
        permissionAction.getActionsList().forEach(action -> actionsSpec.getGroupActions()
                .computeIfAbsent(permissionAction.getName(), k -> Lists.newArrayList())
                .add(GRPC_PERMISSIONS_ENUMS_MAPPER.toAction(action)));
    }

    private static void mapToUserActions(PermissionAction permissionAction, PermissionActionsSpec actionsSpec) {
        permissionAction.getActionsList().forEach(action -> actionsSpec.getUserActions()
                .computeIfAbsent(permissionAction.getName(), k -> Lists.newArrayList())
                .add(GRPC_PERMISSIONS_ENUMS_MAPPER.toAction(action)));
    }

}
