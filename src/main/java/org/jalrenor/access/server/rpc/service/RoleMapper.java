/*
 * Builds proto RolesModel and RoleModel messages from role entities using static methods only.
 * Each role gets its name, an optional description, its environment ids (translated through the
 * caller's envIdMap) and its type. Its actions come from two sources in a fixed order: first the
 * action flags of an environment entry, then a fixed set of project-level actions read from the
 * role's own bit set. Enum conversion is done by a ProtoRoleMapper instance obtained once from
 * MapStruct's Mappers factory and shared by all calls.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.proto.generated.RolesModel;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.projects.RoleActions;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.mapstruct.Context;
import org.mapstruct.factory.Mappers;

@Slf4j
public final class RoleMapper {

    private RoleMapper(){}

    private static final ProtoRoleMapper PROTO_ROLE_MAPPER = Mappers.getMapper(ProtoRoleMapper.class);

    /**
     * Null role entries are skipped. The remaining roles keep their order in the output.
     */
    static RolesModel toRolesModel(RolesEntity rolesEntity, @Context Map<String, String> envIdMap) {
        var roleModelList = rolesEntity.getRoles().stream()
                .filter(Objects::nonNull)
                .map(role -> roleEntityToRoleModel(role, envIdMap))
                .toList();
        return RolesModel.newBuilder().addAllRoles(roleModelList).build();
    }

    static RoleModel roleEntityToRoleModel(RoleEntity roleEntity, @Context Map<String, String> envIdMap) {
        var roleModel = RoleModel.newBuilder();
        roleModel.setName(roleEntity.getName());
        // The description is set only when present, since protobuf builder setters reject null.
        Optional.ofNullable(roleEntity.getDescription()).ifPresent(roleModel::setDescription);
        // Environment actions are added before the project admin actions, so the actions list
        // starts with the environment-derived ones.
        setEnvironmentActions(roleEntity, roleModel, envIdMap);
        setProjectAdminManageAction(roleModel, roleEntity);
        roleModel.setType(PROTO_ROLE_MAPPER.roleTypeToRoleType(roleEntity.getType()));
        return roleModel.build();
    }

    private static void setEnvironmentActions(RoleEntity roleEntity, RoleModel.Builder roleModel,  @Context Map<String, String> envIdMap) {
        // A null or empty environment list adds no environments and no environment actions.
        List<EnvironmentRoleEntity> environmentRoleEntities = Optional.ofNullable(roleEntity.getEnvironmentActions())
                .filter(CollectionUtils::isNotEmpty)
                .orElse(Collections.emptyList());

        environmentRoleEntities.forEach(environmentRoleEntity -> {
            // Each id is replaced by its envIdMap value when one exists and is kept otherwise. For
            // example, with map {e1→DEV}, ids e1 and e2 yield DEV and e2.
            roleModel.addEnvironments(envIdMap.getOrDefault(environmentRoleEntity.getId(), environmentRoleEntity.getId()));
            // Actions come from the first environment entry that contributes at least one action.
            // An entry with no flags set leaves the count at 0, so the next entry is tried.
            if(roleModel.getActionsCount() == 0) {
                setActions(roleModel, environmentRoleEntity);
            }
        });
    }

    /**
     * Walks every RoleActions constant in declaration order and adds each one the entry has set.
     */
    private static void setActions(RoleModel.Builder roleModel, EnvironmentRoleEntity roleEntity) {
        Arrays.stream(RoleActions.values())
                .forEach(action -> {
                    if (roleEntity.isActionSet(action)) {
                        roleModel.addActions(PROTO_ROLE_MAPPER.roleActionsToRoleAction(action));
                    }
                });
    }

    private static void setProjectAdminManageAction(RoleModel.Builder roleModel, RoleEntity roleEntity) {
        // These ten actions are checked against the role-level bit set, not against any
        // environment entry.
        List.of(
                        RoleActions.MANAGE_MEMBERS,
                        RoleActions.MANAGE_RESOURCES,
                        RoleActions.TRIGGER_SECURITY,
                        RoleActions.MANAGE_REMOTE_REPOSITORY_RESOURCE,
                        RoleActions.CREATE_REMOTE_REPO,
                        RoleActions.DELETE_REMOTE_REPO,
                        RoleActions.CREATE_LOCAL_REPO,
                        RoleActions.DELETE_LOCAL_REPO,
                        RoleActions.CREATE_VIRTUAL_REPO,
                        RoleActions.DELETE_VIRTUAL_REPO)
                .forEach(action ->  setActionIfNeeded(roleModel, action, roleEntity.getBitSetActions()));
    }

    private static void setActionIfNeeded(RoleModel.Builder roleModel, RoleActions action, BitSet bitSetActions) {
        // The action's bit position is cast to int to index the BitSet. A set bit adds the
        // converted action.
        if(bitSetActions.get((int) action.getBitPosition())) {
            roleModel.addActions(PROTO_ROLE_MAPPER.roleActionsToRoleAction(action));
        }
    }

}
