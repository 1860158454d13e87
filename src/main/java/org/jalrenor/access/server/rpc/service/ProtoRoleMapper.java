/*
 * Converts protobuf role messages into access-server role entities and back, through a MapStruct
 * interface whose implementation is generated and registered as a Spring bean. Role types and
 * actions map by enum value, and each listed environment becomes its own EnvironmentRoleEntity,
 * resolved through a caller-supplied environment name map passed as context. Predefined roles
 * resolve to display names through a fixed table.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.proto.generated.PredefinedRole;
import org.jalrenor.access.proto.generated.RoleAction;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

@Mapper(uses = {ProtoMapper.class}, componentModel = "spring")
public interface ProtoRoleMapper {
    // Interface fields are implicitly static and final; the Map.of table is immutable, and any
    // PredefinedRole constant not listed here has no display name.
    Map<PredefinedRole, String> predefinedRolesMap = Map.of(
            PredefinedRole.PROJECT_ADMIN, "Project Admin",
            PredefinedRole.RELEASE_MANAGER, "Release Manager",
            PredefinedRole.SECURITY_MANAGER, "Security Manager",
            PredefinedRole.DEVELOPER, "Developer",
            PredefinedRole.CONTRIBUTOR, "Contributor",
            PredefinedRole.VIEWER, "Viewer",
            PredefinedRole.APPLICATION_ADMIN, "AppTrust Manager",
            PredefinedRole.APPTRUST_MANAGER, "AppTrust Manager"
    );

    // Fields not named here are copied by matching names, with ProtoMapper supplying extra
    // conversions; the environment map rides along as context rather than as a mapping source.
    @Mappings({@Mapping(
            target  = "type",
            expression = "java(toAccessRoleType(roleModel.getType()))"),
            @Mapping(
                    target = "environmentActions",
                    expression = "java(toEnvironmentEntities(roleModel, envNameMap))"),
    })
    RoleEntity toAccessEntity(RoleModel roleModel, @Context Map<String, String> envNameMap);

    @ValueMappings({
        // The protobuf placeholder constants become null instead of failing, so an unset type
        // leaves the entity type null.
        @ValueMapping(source = "UNRECOGNIZED", target = "<NULL>"),
        @ValueMapping(source = "UNSPECIFIED_TYPE", target = "<NULL>")
    })
    RoleType toAccessRoleType(org.jalrenor.access.proto.generated.RoleType roleType);

    List<RoleActions> toAccessRoleAction(List<RoleAction> roleActions);

    @ValueMappings({
        @ValueMapping(source = "UNRECOGNIZED", target = "<NULL>"),
        @ValueMapping(source = "UNSPECIFIED_ACTION", target = "<NULL>")
    })
    RoleActions roleActionToRoleActions(RoleAction roleAction);
    // The reverse conversions declare no value mappings, so constants are matched by identical
    // names.
    RoleAction roleActionsToRoleAction(RoleActions roleActions);
    org.jalrenor.access.proto.generated.RoleType roleTypeToRoleType(RoleType roleType);
    // Actions are converted once, and the same bit set and mask are shared by every environment
    // entry. Ids come from envNameMap, falling back to the raw name: with {PROD=env-1},
    // environments [PROD, QA] give ids env-1 and QA.
    default List<EnvironmentRoleEntity> toEnvironmentEntities(RoleModel roleModel, @Context Map<String, String> envNameMap){
        List<RoleActions> roleActions = toAccessRoleAction(roleModel.getActionsList());
        var bitSetActions = EnvironmentRoleEntity.bitSetFromRoleActionsList(roleActions);
        var mask = EnvironmentRoleEntity.fromRoleActionsList(roleActions);
        // A role without explicit environments applies to DEV
        List<String> environments = !CollectionUtils.isNotEmpty(roleModel.getEnvironmentsList()) ? List.of("DEV") : roleModel.getEnvironmentsList();
        return environments.stream().map(env -> EnvironmentRoleEntity.builder()
                        .id(envNameMap.getOrDefault(env, env))
                        .bitSetActions(bitSetActions)
                        .mask(mask)
                        .build())
                .toList();
    }

    default String convertPredefinedRole(PredefinedRole predefinedRole){
        // Returns null for constants missing from the table.
        return predefinedRolesMap.get(predefinedRole);
    }

}
