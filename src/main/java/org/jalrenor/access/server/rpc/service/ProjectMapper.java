/*
 * Converts project data between the gRPC proto messages and the server's project model, in both
 * directions. It is a MapStruct interface whose implementation is generated and exposed as a
 * Spring bean. Inbound methods take an envNameMap and outbound ones take an envIdMap as MapStruct
 * context. Each environment string is looked up in that map and kept unchanged when absent, and
 * the same map is threaded through nested project, resource and environment conversions. Storage
 * quota fields are flattened onto the proto and regrouped into a StorageQuotaEntity on the way in.
 * Role messages are reduced to a single role string.
 */
package org.jalrenor.access.server.rpc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.AdminMembers;
import org.jalrenor.access.proto.generated.AdminPrivileges;
import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.proto.generated.EditProjectAttributesRequest;
import org.jalrenor.access.proto.generated.EnvironmentEntity;
import org.jalrenor.access.proto.generated.GetProjectsLimitResponse;
import org.jalrenor.access.proto.generated.GroupRequest;
import org.jalrenor.access.proto.generated.MoveProjectResourcesRequest;
import org.jalrenor.access.proto.generated.ProjectMembershipRole;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectResourcesEntity;
import org.jalrenor.access.proto.generated.ProjectUserContext;
import org.jalrenor.access.proto.generated.ShareProjectResourcesRequest;
import org.jalrenor.access.proto.generated.UserRequest;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.projects.MoveResourcesRequest;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectsLimit;
import org.jalrenor.access.server.service.projects.ShareResourcesRequest;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.ValueMapping;
import org.mapstruct.ValueMappings;

/**
 * ADDER_PREFERRED makes the generated code fill proto repeated fields through their add methods.
 * ALWAYS wraps each source property in a null check, so null values are skipped rather than set.
 * Target properties without a source are ignored without a warning.
 */
@Mapper(uses = {ProtoRoleMapper.class, RoleMapper.class},
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface ProjectMapper {

    // The quota is rebuilt from the flat quota fields of the ProjectModel through
    // toStorageQuotaEntity.
    @Mapping(target = "storageQuota", expression = "java(toStorageQuotaEntity(request))")
    ProjectEntity toEntity(ProjectModel request, @Context Map<String, String> envNameMap);

    // Collections are written through the mutable* targets, while the same-named plain targets are
    // ignored. When the entity has no storage quota, softLimit falls back to false and
    // storageQuotaBytes to -1. The email-notification flag goes through
    // mapStorageQuotaEmailNotification, so a missing quota or flag yields false.
    @Mapping(target = "mutableRoles", source = "roles")
    @Mapping(target = "roles", ignore = true)
    @Mapping(target = "mutableUsers", source = "users")
    @Mapping(target = "users", ignore = true)
    @Mapping(target = "mutableGroups", source = "groups")
    @Mapping(target = "groups", ignore = true)
    @Mapping(target = "mutableResources", source = "resources")
    @Mapping(target = "resources", ignore = true)
    @Mapping(target = "mutableEnvironments", source = "environments")
    @Mapping(target = "environments", ignore = true)
    @Mapping(target = "softLimit",
            source = "projectEntity.storageQuota.softLimit",
            defaultValue = "false")
    @Mapping(target = "storageQuotaBytes",
            source = "projectEntity.storageQuota.storageQuotaBytes",
            defaultValue = "-1L")
    @Mapping(target = "disableStorageQuotaEmailNotification",
            expression = "java(mapStorageQuotaEmailNotification(projectEntity.getStorageQuota()))")
    ProjectModel fromEntity(ProjectEntity projectEntity, @Context Map<String, String> envIdMap);

    // Custom data is left out here and copied by handleCustomData after the rest of the
    // environment is mapped.
    @Mapping(target = "customData", ignore = true)
    EnvironmentEntity fromEntity(org.jalrenor.access.server.model.project.EnvironmentEntity environmentEntity);

    // Bridges the proto's rolesList name to the entity's roles property.
    @Mapping(source = "rolesList", target = "roles")
    ProjectMembership toEntity(org.jalrenor.access.proto.generated.ProjectMembership membership);

    // Reverse of the mapping above: the entity's roles fill the proto's rolesList.
    @Mapping(source = "roles", target = "rolesList")
    org.jalrenor.access.proto.generated.ProjectMembership fromEntity(ProjectMembership entity);

    // Keys are kept, and each membership value goes through toEntity(ProjectMembership).
    Map<String, ProjectMembership> toEntity(Map<String, org.jalrenor.access.proto.generated.ProjectMembership> request);

    // Keys are kept, and each value goes through the resources toEntity with the same envNameMap.
    Map<String, org.jalrenor.access.server.model.project.ProjectResourcesEntity> toEntityMap(Map<String, ProjectResourcesEntity> request, @Context Map<String, String> envNameMap);

    // Keys are kept, and each environment value goes through the toEntity below, which derives its
    // id from envNameMap.
    Map<String, org.jalrenor.access.server.model.project.EnvironmentEntity> toEnvironmentEntityMap(Map<String, EnvironmentEntity> request, @Context Map<String, String> envNameMap);

    // The environment id comes from its name. With envNameMap {"dev" -> "e1"}, name "dev" gives id
    // "e1", while "qa", absent from the map, gives id "qa".
    @Mapping(target = "id", expression = "java(envNameMap.getOrDefault(request.getName(), request.getName()))")
    @Mapping(target = "customData", ignore = true)
    org.jalrenor.access.server.model.project.EnvironmentEntity toEntity(EnvironmentEntity request, @Context Map<String, String> envNameMap);

    // UNRECOGNIZED and UNSPECIFIED_STAGE_CATEGORY both fall back to PROMOTE; every other constant
    // is matched by name.
    @ValueMappings({
            @ValueMapping(source = "UNRECOGNIZED", target = "PROMOTE"),
            @ValueMapping(source = "UNSPECIFIED_STAGE_CATEGORY", target = "PROMOTE")
    })
    StageCategory mapStageCategory(org.jalrenor.access.proto.generated.StageCategory category);

    // The resource list is turned into a map keyed by resource name by toProjectResourcesMap.
    @Mapping(target = "resources", expression = "java(toProjectResourcesMap(request, envNameMap))")
    org.jalrenor.access.server.model.project.ProjectResourcesEntity toEntity(ProjectResourcesEntity request, @Context Map<String, String> envNameMap);

    // The request's projectName becomes displayName, and the quota is assembled from the request's
    // flat fields.
    @Mapping(target = "storageQuota", expression = "java(toStorageQuotaEntity(request))")
    @Mapping(target = "displayName", source = "projectName" )
    ProjectAttributes toEntity(EditProjectAttributesRequest request);

    // The proto field name differs from the entity's disableEmailNotification, so it is read
    // explicitly; the remaining quota fields are matched by name.
    @Mapping(target = "disableEmailNotification", expression = "java(request.getDisableStorageQuotaEmailNotification())")
    StorageQuotaEntity toStorageQuotaEntity(EditProjectAttributesRequest request);

    // Same regrouping as the request overload, applied to a full ProjectModel.
    @Mapping(target = "disableEmailNotification", expression = "java(request.getDisableStorageQuotaEmailNotification())")
    StorageQuotaEntity toStorageQuotaEntity(ProjectModel request);

    // Null-tolerant unboxing: returns the stored flag, or false when either the quota or its flag
    // is null.
    default boolean mapStorageQuotaEmailNotification(StorageQuotaEntity storageQuotaEntity) {
        if (storageQuotaEntity != null && storageQuotaEntity.getDisableEmailNotification() != null) {
            return storageQuotaEntity.getDisableEmailNotification();
        }
        return false;
    }

    // Collectors.toMap throws IllegalStateException when two resources share a resource name, so
    // names must be unique within one request.
    default Map<String, ProjectResourceEntity> toProjectResourcesMap(ProjectResourcesEntity request,
                                                                     @Context Map<String, String> envNameMap) {
        return request.getResourcesList().stream().collect(
                Collectors.toMap(org.jalrenor.access.proto.generated.ProjectResourceEntity::getResourceName,
                        res -> toEntity(res, envNameMap)));
    }

    // MapStruct calls this after filling the proto environment builder; a null custom data object
    // leaves the proto map empty.
    @AfterMapping
    default void handleCustomData(org.jalrenor.access.server.model.project.EnvironmentEntity environmentEntity,
                                  @MappingTarget EnvironmentEntity.Builder builder) {
        // Copies the stored custom data into the proto map as strings
        if (environmentEntity.getCustomData() != null) {
            builder.putAllCustomData(new HashMap<>(environmentEntity.getCustomData().toMapOfStrings()));
        }
    }

    // Written by hand so that each environment name is translated individually: with envNameMap
    // {"dev" -> "e1"}, environments ["dev", "qa"] become ["e1", "qa"]. Returns null for a null
    // request.
    default ProjectResourceEntity toEntity(
            org.jalrenor.access.proto.generated.ProjectResourceEntity request, @Context Map<String, String> envNameMap) {
        if (request == null) {
            return null;
        }

        ProjectResourceEntity.ProjectResourceEntityBuilder projectResourceEntity = ProjectResourceEntity.builder();

        List<String> environmentsList = new ArrayList<>(request.getEnvironmentsList());

        // The builder's environment method takes one value per call, so names are added one by one
        // after lookup.
        environmentsList.forEach(env -> projectResourceEntity.environment(envNameMap.getOrDefault(env, env)));

        // sharedWithProjects is copied into a new list rather than handing over the proto's list.
        projectResourceEntity.sharedWithProjects(new ArrayList<>(request.getSharedWithProjectsList()));
        projectResourceEntity.resourceName(request.getResourceName());
        projectResourceEntity.sharedWithAllProjects(request.getSharedWithAllProjects());
        projectResourceEntity.shareTarget(request.getShareTarget());
        projectResourceEntity.sharedReadOnly(request.getSharedReadOnly());

        return projectResourceEntity.build();
    }

    // Only the map values are used, since each resource carries its own name. Resources are added
    // in the map's iteration order, each translated with envIdMap.
    default ProjectResourcesEntity fromProjectResourcesMap(
            org.jalrenor.access.server.model.project.ProjectResourcesEntity entity, @Context Map<String, String> envIdMap) {
        ProjectResourcesEntity.Builder resourcesBuilder = ProjectResourcesEntity.newBuilder();
        entity.getResources().values().stream().map(res -> fromEntity(res, envIdMap)).forEach(resourcesBuilder::addResources);
        return resourcesBuilder.build();
    }

    // Reverse of toEntity: environment ids are looked up in envIdMap and kept as they are when
    // unmapped. Null lists and a null name are skipped because proto builders reject nulls, while
    // the three flags are always set.
    default org.jalrenor.access.proto.generated.ProjectResourceEntity fromEntity(
            ProjectResourceEntity projectResourceEntity, @Context Map<String, String> envIdMap) {
        if (projectResourceEntity == null) {
            return null;
        }

        org.jalrenor.access.proto.generated.ProjectResourceEntity.Builder
                resourceEntityBuilder = org.jalrenor.access.proto.generated.ProjectResourceEntity.newBuilder();

        if (projectResourceEntity.getSharedWithProjects() != null) {
            resourceEntityBuilder.addAllSharedWithProjects(projectResourceEntity.getSharedWithProjects());
        }

        if (projectResourceEntity.getEnvironments() != null) {
            projectResourceEntity.getEnvironments()
                    .forEach(env -> resourceEntityBuilder.addEnvironments(envIdMap.getOrDefault(env, env)));
        }
        if (projectResourceEntity.getResourceName() != null) {
            resourceEntityBuilder.setResourceName(projectResourceEntity.getResourceName());
        }

        resourceEntityBuilder.setSharedWithAllProjects(projectResourceEntity.isSharedWithAllProjects());
        resourceEntityBuilder.setShareTarget(projectResourceEntity.isShareTarget());
        resourceEntityBuilder.setSharedReadOnly(projectResourceEntity.isSharedReadOnly());

        return resourceEntityBuilder.build();
    }

    // The envNameMap context is passed on to any nested mapping method that declares it.
    MoveResourcesRequest toEntity(MoveProjectResourcesRequest request, @Context Map<String, String> envNameMap);

    // Same context handling as the move request above.
    ShareResourcesRequest toEntity(ShareProjectResourcesRequest request, @Context Map<String, String> envNameMap);

    // Only the list name differs: entityNames fills the proto's entityNamesList.
    @Mapping(source = "entityNames", target = "entityNamesList")
    AffectedProjectsResponse toAffected(ProjectCacheChange change);

    ProjectUserContext toProjectUserContext(org.jalrenor.access.server.service.projects.ProjectUserContext context);

    // The users and groups collections fill the proto's usersList and groupsList.
    @Mapping(source = "users", target = "usersList")
    @Mapping(source = "groups", target = "groupsList")
    AdminMembers toAdminMembers(org.jalrenor.access.server.service.projects.ProjectUserContext.AdminMembers members);

    // The entity properties projectAdmin and securityAdmin map to the proto's isProjectAdmin and
    // isSecurityAdmin fields.
    @Mapping(source = "projectAdmin", target = "isProjectAdmin")
    @Mapping(source = "securityAdmin", target = "isSecurityAdmin")
    AdminPrivileges toAdminPrivileges(org.jalrenor.access.server.service.projects.ProjectUserContext.AdminPrivileges privileges);

    GetProjectsLimitResponse fromEntity(ProjectsLimit limit);

    // The role message is reduced to a string by mapRole, and additionalGroupsList fills
    // additionalGroups.
    @Mapping(target = "role", expression = "java(mapRole(request))")
    @Mapping(target = "additionalGroups", source = "additionalGroupsList")
    UserRequestEntity toUserRequest(UserRequest request);

    @Mapping(target = "role", expression = "java(mapRole(request))")
    GroupRequestEntity toGroupRequest(GroupRequest request);

    // An unset role gives null, so the entity carries no role instead of a value resolved from the
    // proto's default message.
    default String mapRole(UserRequest request) {
        if (!request.hasRole()) {
            return null;
        }
        return resolveRole(request.getRole());
    }

    // Same rule as the UserRequest overload.
    default String mapRole(GroupRequest request) {
        if (!request.hasRole()) {
            return null;
        }
        return resolveRole(request.getRole());
    }

    // A non-blank custom role wins; otherwise the predefined role is looked up in
    // ProtoRoleMapper.predefinedRolesMap.
    private String resolveRole(ProjectMembershipRole role) {
        if (StringUtils.isNotBlank(role.getCustomRole())) {
            return role.getCustomRole();
        } else {
            return ProtoRoleMapper.predefinedRolesMap.get(role.getPredefinedRole());
        }
    }
}
