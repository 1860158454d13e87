/*
 * Converts v2 permission model objects into the generated PermissionV2 proto messages used to
 * stream resource listings. The tree is walked top down: the permission, then each resource by
 * type, then each resource's actions per user and group and its target patterns. Null strings
 * become empty strings and null collections are skipped, which leaves proto defaults. Any other
 * failure anywhere in the tree is caught once, at the permission level, which returns null instead
 * of a message.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.proto.generated.ActionSetV2;
import org.jalrenor.access.proto.generated.ActionV2;
import org.jalrenor.access.proto.generated.ActionsV2;
import org.jalrenor.access.proto.generated.ListResourcesStreamResponse;
import org.jalrenor.access.proto.generated.PermissionV2;
import org.jalrenor.access.proto.generated.ResourceV2;
import org.jalrenor.access.proto.generated.TargetPatternsV2;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class PermissionsV2Mapper {
    private static final Logger log = LoggerFactory.getLogger(PermissionsV2Mapper.class);

    private PermissionsV2Mapper() {
    }

    /**
     * Returns null for a null permission or for one that failed conversion, so the caller must
     * check before sending on the stream.
     */
    static ListResourcesStreamResponse toListResourcesStreamResponse(Permission permission) {
        if (permission == null) {
            return null;
        }
        PermissionV2 grpcPermission = toGrpcPermissionV2(permission);
        if (grpcPermission == null) {
            return null;
        }
        return ListResourcesStreamResponse.newBuilder().setPermission(grpcPermission).build();
    }

    /**
     * The single catch covers all nested conversions, so one bad resource, null map entry or null
     * action drops the whole permission, not just that part. The warning carries the permission
     * name and the exception message.
     */
    private static PermissionV2 toGrpcPermissionV2(Permission permission) {
        try {
            PermissionV2.Builder builder = PermissionV2.newBuilder()
                    .setName(permission.getName())
                    .setImplicit(permission.isImplicit())
                    .setRealm(permission.getRealm() != null ? permission.getRealm() : "");
            if (permission.getResources() != null) {
                permission.getResources().forEach((resourceType, resource) ->
                        builder.putResources(resourceType, toGrpcResourceV2(resource)));
            }
            return builder.build();
        } catch (Exception e) {
            log.warn("Unable to convert permission {} to proto. Error: {}", permission.getName(), e.getMessage());
            log.debug("", e);
            return null;
        }
    }

    /**
     * Actions are set only when present, so a resource without actions carries the default empty
     * ActionsV2. Targets keep their names as map keys.
     */
    private static ResourceV2 toGrpcResourceV2(Resource resource) {
        ResourceV2.Builder builder = ResourceV2.newBuilder()
                .setResourceType(resource.getResourceType() != null ? resource.getResourceType() : "");
        if (resource.getActions() != null) {
            builder.setActions(toGrpcActionsV2(resource.getActions()));
        }
        if (resource.getTargets() != null) {
            resource.getTargets().forEach((targetName, targetPatterns) -> 
                    builder.putTargets(targetName, toGrpcTargetPatternsV2(targetPatterns)));
        }
        return builder.build();
    }

    private static ActionsV2 toGrpcActionsV2(Actions actions) {
        ActionsV2.Builder builder = ActionsV2.newBuilder();
        if (actions.getUsers() != null) {
            actions.getUsers().forEach((username, actionSet) -> 
                    builder.putUsers(username, toGrpcActionSetV2(actionSet)));
        }
        if (actions.getGroups() != null) {
            actions.getGroups().forEach((groupName, actionSet) -> 
                    builder.putGroups(groupName, toGrpcActionSetV2(actionSet)));
        }
        return builder.build();
    }

    /**
     * A null set yields an empty ActionSetV2 rather than a failure.
     */
    private static ActionSetV2 toGrpcActionSetV2(Set<Action> actions) {
        ActionSetV2.Builder builder = ActionSetV2.newBuilder();
        if (actions != null) {
            actions.stream()
                    .map(PermissionsV2Mapper::toGrpcActionV2)
                    .forEach(builder::addActions);
        }
        return builder.build();
    }

    /**
     * The switch expression has no default, so it must cover all seven constants; adding a
     * constant to Action breaks compilation until a case is added here. A null action throws, and
     * toGrpcPermissionV2 catches it.
     */
    private static ActionV2 toGrpcActionV2(Action action) {
        return switch (action) {
            case READ -> ActionV2.READ;
            case WRITE -> ActionV2.WRITE;
            case DELETE -> ActionV2.DELETE;
            case MANAGE -> ActionV2.MANAGE;
            case ANNOTATE -> ActionV2.ANNOTATE;
            case EXECUTE -> ActionV2.EXECUTE;
            case SCAN -> ActionV2.SCAN;
        };
    }

    /**
     * Each of the four lists is copied only when non-null; a null list leaves that field empty.
     */
    private static TargetPatternsV2 toGrpcTargetPatternsV2(TargetPatterns patterns) {
        TargetPatternsV2.Builder builder = TargetPatternsV2.newBuilder();
        if (patterns.getIncludePatterns() != null) {
            builder.addAllIncludePatterns(patterns.getIncludePatterns());
        }
        if (patterns.getExcludePatterns() != null) {
            builder.addAllExcludePatterns(patterns.getExcludePatterns());
        }
        if (patterns.getIncludeAttributes() != null) {
            builder.addAllIncludeAttributes(patterns.getIncludeAttributes());
        }
        if (patterns.getExcludeAttributes() != null) {
            builder.addAllExcludeAttributes(patterns.getExcludeAttributes());
        }
        return builder.build();
    }
}
