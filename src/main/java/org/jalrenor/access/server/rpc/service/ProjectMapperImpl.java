/*
 * Converts project data between the protobuf messages of the RPC layer and the server's project
 * domain objects, in both directions. Inbound methods read a message and fill an entity builder.
 * Outbound methods read an entity and fill a protobuf builder. Map-valued fields go through
 * helpers that copy keys in order into a LinkedHashMap and convert each value with the
 * single-object method of the same direction. Inbound conversions thread an environment-name map
 * down to roles, resources and environments so environment names can be resolved to ids. Outbound
 * ones thread an id map instead. The class holds no state of its own beyond the injected role
 * mapper.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.ProtocolStringList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.access.proto.generated.AdminMembers;
import org.jalrenor.access.proto.generated.AdminPrivileges;
import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.proto.generated.ConfigChangeType;
import org.jalrenor.access.proto.generated.EditProjectAttributesRequest;
import org.jalrenor.access.proto.generated.GetProjectsLimitResponse;
import org.jalrenor.access.proto.generated.GroupRequest;
import org.jalrenor.access.proto.generated.MoveProjectResourcesRequest;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectUpdateType;
import org.jalrenor.access.proto.generated.ProjectUserContext;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.proto.generated.ShareProjectResourcesRequest;
import org.jalrenor.access.proto.generated.StorageQuota;
import org.jalrenor.access.proto.generated.UserRequest;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.GroupRequestEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.service.projects.MoveResourcesRequest;
import org.jalrenor.access.server.service.projects.ProjectCacheChange;
import org.jalrenor.access.server.service.projects.ProjectCacheChangeType;
import org.jalrenor.access.server.service.projects.ProjectEntityType;
import org.jalrenor.access.server.service.projects.ProjectsLimit;
import org.jalrenor.access.server.service.projects.ShareResourcesRequest;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so one instance is injected wherever ProjectMapper is needed.
 * Each call builds its own builders and maps and writes nothing back to fields, so calls do not
 * share state.
 */
@Component
public class ProjectMapperImpl implements ProjectMapper {

    /**
     * Used only for the message-to-entity direction of role maps. The opposite direction calls the
     * static RoleMapper.roleEntityToRoleModel, so a change to role mapping has to be made on both
     * paths.
     */
    @Autowired
    private ProtoRoleMapper protoRoleMapper;

    /**
     * Builds a ProjectEntity from a ProjectModel. Each nested map is produced by a helper that
     * returns null only when its input map is null; in that case the builder field is simply not
     * set and keeps the builder's default. The ten admin permission flags are copied one for one.
     * The storage quota is always set for a non-null request, because
     * toStorageQuotaEntity(ProjectModel) returns null only for a null model.
     */
    @Override
    public ProjectEntity toEntity(ProjectModel request, Map<String, String> envNameMap) {
        if ( request == null ) {
            return null;
        }

        ProjectEntity.ProjectEntityBuilder projectEntity = ProjectEntity.builder();

        if ( request.getName() != null ) {
            projectEntity.name( request.getName() );
        }
        if ( request.getDescription() != null ) {
            projectEntity.description( request.getDescription() );
        }
        // Each role value passes through protoRoleMapper.toAccessEntity with envNameMap, so
        // environment names inside roles can be resolved the same way as project environments.
        Map<? extends String, ? extends RoleEntity> roleEntities = stringRoleModelMapToStringRoleEntityMap( request.getRoles(),envNameMap );
        if ( roleEntities != null ) {
            projectEntity.roles( roleEntities );
        }
        // Users and groups use the same membership conversion. Each member key keeps its role
        // names as a list, and a null membership value stays null in the result.
        Map<? extends String, ? extends ProjectMembership> userEntities = toEntity( request.getUsers() );
        if ( userEntities != null ) {
            projectEntity.users( userEntities );
        }
        Map<? extends String, ? extends ProjectMembership> groupEntities = toEntity( request.getGroups() );
        if ( groupEntities != null ) {
            projectEntity.groups( groupEntities );
        }
        // Resources are converted per key by toEntity(ProjectResourcesEntity, envNameMap), the
        // same path used by the move and share request conversions.
        Map<? extends String, ? extends ProjectResourcesEntity> resourceEntities = toEntityMap( request.getResources(),envNameMap );
        if ( resourceEntities != null ) {
            projectEntity.resources( resourceEntities );
        }
        // Each environment's id is taken from envNameMap by name, falling back to the name itself;
        // see toEntity(EnvironmentEntity, Map).
        Map<? extends String, ? extends EnvironmentEntity> environmentEntities = toEnvironmentEntityMap(request.getEnvironments(),envNameMap);
        if (environmentEntities != null ){
            projectEntity.environments(environmentEntities);
        }
        projectEntity.projectAdminCanManageMembers( request.getProjectAdminCanManageMembers() );
        projectEntity.projectAdminCanManageResources( request.getProjectAdminCanManageResources() );
        projectEntity.projectAdminCanIndexResources( request.getProjectAdminCanIndexResources() );
        projectEntity.projectAdminCanManageRemoteRepository( request.getProjectAdminCanManageRemoteRepository() );
        projectEntity.projectAdminCanCreateRemoteRepository( request.getProjectAdminCanCreateRemoteRepository() );
        projectEntity.projectAdminCanDeleteRemoteRepository( request.getProjectAdminCanDeleteRemoteRepository() );
        projectEntity.projectAdminCanCreateLocalRepository( request.getProjectAdminCanCreateLocalRepository() );
        projectEntity.projectAdminCanDeleteLocalRepository( request.getProjectAdminCanDeleteLocalRepository() );
        projectEntity.projectAdminCanCreateVirtualRepository( request.getProjectAdminCanCreateVirtualRepository() );
        projectEntity.projectAdminCanDeleteVirtualRepository( request.getProjectAdminCanDeleteVirtualRepository() );
        if ( request.getProjectKey() != null ) {
            projectEntity.projectKey( request.getProjectKey() );
        }

        projectEntity.storageQuota( toStorageQuotaEntity( request ) );

        return projectEntity.build();
    }

    /**
     * Builds a ProjectModel from a ProjectEntity. Nested maps are added with putAll into the
     * builder's mutable maps, so keys keep the entity map's iteration order. Storage quota fields
     * get explicit fallbacks when the entity has no quota object. Name, description and project
     * key are set only when non-null, so a null leaves the message default in place.
     */
    @Override
    public ProjectModel fromEntity(ProjectEntity projectEntity, Map<String, String> envIdMap) {
        if ( projectEntity == null ) {
            return null;
        }

        ProjectModel.Builder projectModel = ProjectModel.newBuilder();

        if (projectModel.getMutableRoles() != null) {
            // Role values are converted by the static RoleMapper with envIdMap, not by the
            // injected protoRoleMapper used inbound.
            Map<String, RoleModel> roleModels = stringRoleEntityMapToStringRoleModelMap(projectEntity.getRoles(),envIdMap);
            if ( roleModels != null ) projectModel.getMutableRoles().putAll(roleModels);
        }
        if (projectModel.getMutableUsers() != null) {
            Map<String, org.jalrenor.access.proto.generated.ProjectMembership> userMemberships = stringProjectMembershipMapToStringProjectMembershipMap(projectEntity.getUsers(),envIdMap);
            if ( userMemberships != null ) projectModel.getMutableUsers().putAll(userMemberships);
        }
        if (projectModel.getMutableGroups() != null) {
            Map<String, org.jalrenor.access.proto.generated.ProjectMembership> groupMemberships = stringProjectMembershipMapToStringProjectMembershipMap(projectEntity.getGroups(),envIdMap);
            if ( groupMemberships != null ) projectModel.getMutableGroups().putAll(groupMemberships);
        }
        if (projectModel.getMutableResources() != null) {
            Map<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity> resourceEntities = stringProjectResourcesEntityMapToStringProjectResourcesEntityMap(projectEntity.getResources(),envIdMap);
            if ( resourceEntities != null ) projectModel.getMutableResources().putAll(resourceEntities);
        }
        if (projectModel.getMutableEnvironments() != null) {
            Map<String, org.jalrenor.access.proto.generated.EnvironmentEntity> environmentEntities = stringEnvironmentEntityMapToStringEnvironmentEntityMap(projectEntity.getEnvironments(), envIdMap);
            if (environmentEntities != null) projectModel.getMutableEnvironments().putAll(environmentEntities);
        }
        // When the entity has no storage quota, the helper returns null and softLimit is written
        // as false. For example, an entity with storageQuota null yields softLimit=false and
        // storageQuotaBytes=-1, while a quota of softLimit=true, 500 bytes is copied as is.
        Boolean softLimit = projectEntityStorageQuotaSoftLimit( projectEntity );
        if ( softLimit != null ) {
            projectModel.setSoftLimit( softLimit );
        }
        else {
            projectModel.setSoftLimit( false );
        }
        Long storageQuotaBytes = projectEntityStorageQuotaStorageQuotaBytes( projectEntity );
        if ( storageQuotaBytes != null ) {
            projectModel.setStorageQuotaBytes( storageQuotaBytes );
        }
        else {
            // -1 is written when no quota bytes are available, unlike
            // storageQuotaEntityToStorageQuota, which leaves the field at the protobuf default of
            // 0 in that case.
            projectModel.setStorageQuotaBytes( -1L );
        }
        if ( projectEntity.getName() != null ) {
            projectModel.setName( projectEntity.getName() );
        }
        if ( projectEntity.getDescription() != null ) {
            projectModel.setDescription( projectEntity.getDescription() );
        }
        projectModel.setProjectAdminCanManageMembers( projectEntity.isProjectAdminCanManageMembers() );
        projectModel.setProjectAdminCanManageResources( projectEntity.isProjectAdminCanManageResources() );
        if ( projectEntity.getProjectKey() != null ) {
            projectModel.setProjectKey( projectEntity.getProjectKey() );
        }
        projectModel.setProjectAdminCanIndexResources( projectEntity.isProjectAdminCanIndexResources() );
        projectModel.setProjectAdminCanManageRemoteRepository( projectEntity.isProjectAdminCanManageRemoteRepository() );
        projectModel.setProjectAdminCanCreateRemoteRepository( projectEntity.isProjectAdminCanCreateRemoteRepository() );
        projectModel.setProjectAdminCanDeleteRemoteRepository( projectEntity.isProjectAdminCanDeleteRemoteRepository() );
        projectModel.setProjectAdminCanCreateLocalRepository( projectEntity.isProjectAdminCanCreateLocalRepository() );
        projectModel.setProjectAdminCanDeleteLocalRepository( projectEntity.isProjectAdminCanDeleteLocalRepository() );
        projectModel.setProjectAdminCanCreateVirtualRepository( projectEntity.isProjectAdminCanCreateVirtualRepository() );
        projectModel.setProjectAdminCanDeleteVirtualRepository( projectEntity.isProjectAdminCanDeleteVirtualRepository() );
        // The email-notification flag comes from mapStorageQuotaEmailNotification, which is called
        // even when getStorageQuota() is null, so it must handle a null quota itself.
        projectModel.setDisableStorageQuotaEmailNotification( mapStorageQuotaEmailNotification( projectEntity.getStorageQuota() ) );

        return projectModel.build();
    }

    /**
     * Builds the protobuf environment from the domain environment: name if present, order always,
     * and category through the enum switch, which throws IllegalArgumentException for an unlisted
     * constant. handleCustomData writes further fields into the same builder, so it must run
     * before build() for them to appear in the result.
     */
    @Override
    public org.jalrenor.access.proto.generated.EnvironmentEntity fromEntity(EnvironmentEntity environmentEntity) {
        if (environmentEntity == null) {
            return null;
        }

        org.jalrenor.access.proto.generated.EnvironmentEntity.Builder environmentEntityBuilder = org.jalrenor.access.proto.generated.EnvironmentEntity.newBuilder();

        if (environmentEntity.getName() != null) {
            environmentEntityBuilder.setName(environmentEntity.getName());
        }
        environmentEntityBuilder.setOrder(environmentEntity.getOrder());
        if (environmentEntity.getCategory() != null) {
            environmentEntityBuilder.setCategory(stageCategoryToStageCategory(environmentEntity.getCategory()));
        }
        handleCustomData(environmentEntity, environmentEntityBuilder);
        return environmentEntityBuilder.build();
    }

    /**
     * Copies the message's role names into a new ArrayList, so the entity holds its own list,
     * separate from the message's string list.
     */
    @Override
    public ProjectMembership toEntity(org.jalrenor.access.proto.generated.ProjectMembership request) {
        if ( request == null ) {
            return null;
        }

        ProjectMembership.ProjectMembershipBuilder projectMembership = ProjectMembership.builder();

        ProtocolStringList mutableRoles = request.getRolesList();
        if ( mutableRoles != null ) {
            projectMembership.roles( new ArrayList<String>( mutableRoles ) );
        }

        return projectMembership.build();
    }

    /**
     * Adds roles one by one in the entity list's order. A null role list produces a membership
     * with no roles rather than a null message.
     */
    @Override
    public org.jalrenor.access.proto.generated.ProjectMembership fromEntity(ProjectMembership projectMembershipEntity) {
        if ( projectMembershipEntity == null ) {
            return null;
        }

        org.jalrenor.access.proto.generated.ProjectMembership.Builder projectMembership = org.jalrenor.access.proto.generated.ProjectMembership.newBuilder();

        if ( projectMembershipEntity.getRoles() != null ) {
            for ( String role : projectMembershipEntity.getRoles() ) {
                projectMembership.addRoles( role );
            }
        }

        return projectMembership.build();
    }

    /**
     * Converts a keyed map of memberships, keeping key order. A null map yields null, while an
     * empty map yields an empty LinkedHashMap.
     */
    @Override
    public Map<String, ProjectMembership> toEntity(Map<String, org.jalrenor.access.proto.generated.ProjectMembership> membersMap) {
        if ( membersMap == null ) {
            return null;
        }

        // The capacity is sized so the entries fit under the default 0.75 load factor without a
        // resize, and is never below 16. For example, 24 entries give 24/.75 = 32, plus 1 = 33; 5
        // entries give 6 + 1 = 7, raised to 16.
        Map<String, ProjectMembership> map = new LinkedHashMap<String, ProjectMembership>( Math.max( (int) ( membersMap.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, org.jalrenor.access.proto.generated.ProjectMembership> entry : membersMap.entrySet() ) {
            String key = entry.getKey();
            ProjectMembership value = toEntity( entry.getValue() );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Converts each resources value with toEntity(ProjectResourcesEntity, envNameMap). It is
     * shared by the project, move and share conversions, so changing it affects all three.
     */
    @Override
    public Map<String, ProjectResourcesEntity> toEntityMap(Map<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity> resourcesEntityMap, Map<String, String> envNameMap) {
        if ( resourcesEntityMap == null ) {
            return null;
        }

        Map<String, ProjectResourcesEntity> map = new LinkedHashMap<String, ProjectResourcesEntity>( Math.max( (int) ( resourcesEntityMap.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity> entry : resourcesEntityMap.entrySet() ) {
            String key = entry.getKey();
            ProjectResourcesEntity value = toEntity( entry.getValue(),envNameMap );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Converts each environment value with toEntity(EnvironmentEntity, envNameMap), keeping keys
     * and their order. The entry key is not used to derive the environment id; only the message's
     * name is.
     */
    @Override
    public Map<String, EnvironmentEntity> toEnvironmentEntityMap(Map<String, org.jalrenor.access.proto.generated.EnvironmentEntity> environmentEntityMap, Map<String, String> envNameMap) {
        if ( environmentEntityMap == null ) {
            return null;
        }

        Map<String, EnvironmentEntity> map = new LinkedHashMap<String, EnvironmentEntity>( Math.max( (int) ( environmentEntityMap.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, org.jalrenor.access.proto.generated.EnvironmentEntity> entry : environmentEntityMap.entrySet() ) {
            String key = entry.getKey();
            EnvironmentEntity value = toEntity( entry.getValue(),envNameMap );
            map.put( key, value );
        }

        return map;
    }

    /**
     * Builds a domain environment from the message. The id is looked up in envNameMap by
     * environment name, so envNameMap must not be null here, or getOrDefault throws a
     * NullPointerException.
     */
    @Override
    public EnvironmentEntity toEntity(org.jalrenor.access.proto.generated.EnvironmentEntity request, Map<String, String> envNameMap) {
        if (request == null) {
            return null;
        }

        EnvironmentEntity.EnvironmentEntityBuilder environmentEntity = EnvironmentEntity.builder();

        if (request.getName() != null) {
            environmentEntity.name(request.getName());
        }
        environmentEntity.order(request.getOrder());
        if (request.getCategory() != null) {
            environmentEntity.category(mapStageCategory(request.getCategory()));
        }
        // A name missing from the map becomes the id unchanged. With envNameMap {"DEV":"e1"}, name
        // "DEV" gets id "e1", and name "QA" gets id "QA".
        environmentEntity.id(envNameMap.getOrDefault(request.getName(), request.getName()));
        return environmentEntity.build();
    }

    /**
     * Maps the protobuf stage category to the domain one. Three inputs collapse to PROMOTE, so
     * converting back with stageCategoryToStageCategory cannot restore an unspecified or unknown
     * value.
     */
    @Override
    public StageCategory mapStageCategory(org.jalrenor.access.proto.generated.StageCategory category) {
        if (category == null) {
            return null;
        }

        StageCategory stageCategory;
        switch (category) {
            // An unset category reads as the zero constant UNSPECIFIED_STAGE_CATEGORY and is
            // stored as PROMOTE.
            case UNSPECIFIED_STAGE_CATEGORY:
                stageCategory = StageCategory.PROMOTE;
                break;
            case NONE:
                stageCategory = StageCategory.NONE;
                break;
            case CODE:
                stageCategory = StageCategory.CODE;
                break;
            case PROMOTE:
                stageCategory = StageCategory.PROMOTE;
                break;
            case RELEASE:
                stageCategory = StageCategory.RELEASE;
                break;
            // UNRECOGNIZED is what protobuf reports for a numeric value this enum does not define;
            // it is also stored as PROMOTE instead of failing.
            case UNRECOGNIZED:
                stageCategory = StageCategory.PROMOTE;
                break;
            // Reached only for a constant not listed above, for example one added to the protobuf
            // enum later.
            default:
                throw new IllegalArgumentException(String.format("Unexpected enum constant: %s", category));
        }
        return stageCategory;
    }

    /**
     * All resource content is built by toProjectResourcesMap from the whole message plus
     * envNameMap. Its result is passed to the builder without the null check the other map fields
     * get.
     */
    @Override
    public ProjectResourcesEntity toEntity(org.jalrenor.access.proto.generated.ProjectResourcesEntity request, Map<String, String> envNameMap) {
        if ( request == null ) {
            return null;
        }

        ProjectResourcesEntity.ProjectResourcesEntityBuilder projectResourcesEntity = ProjectResourcesEntity.builder();

        projectResourcesEntity.resources( toProjectResourcesMap( request, envNameMap ) );

        return projectResourcesEntity.build();
    }

    /**
     * Builds the attributes used to edit a project. The request's project name becomes
     * displayName, the ten admin flags are copied directly, and a storage quota is always attached
     * for a non-null request.
     */
    @Override
    public ProjectAttributes toEntity(EditProjectAttributesRequest request) {
        if ( request == null ) {
            return null;
        }

        ProjectAttributes.ProjectAttributesBuilder projectAttributes = ProjectAttributes.builder();

        if ( request.getProjectName() != null ) {
            projectAttributes.displayName( request.getProjectName() );
        }
        if ( request.getDescription() != null ) {
            projectAttributes.description( request.getDescription() );
        }
        projectAttributes.projectAdminCanManageMembers( request.getProjectAdminCanManageMembers() );
        projectAttributes.projectAdminCanManageResources( request.getProjectAdminCanManageResources() );
        projectAttributes.projectAdminCanIndexResources( request.getProjectAdminCanIndexResources() );
        projectAttributes.projectAdminCanManageRemoteRepository( request.getProjectAdminCanManageRemoteRepository() );
        projectAttributes.projectAdminCanCreateRemoteRepository( request.getProjectAdminCanCreateRemoteRepository() );
        projectAttributes.projectAdminCanDeleteRemoteRepository( request.getProjectAdminCanDeleteRemoteRepository() );
        projectAttributes.projectAdminCanCreateLocalRepository( request.getProjectAdminCanCreateLocalRepository() );
        projectAttributes.projectAdminCanDeleteLocalRepository( request.getProjectAdminCanDeleteLocalRepository() );
        projectAttributes.projectAdminCanCreateVirtualRepository( request.getProjectAdminCanCreateVirtualRepository() );
        projectAttributes.projectAdminCanDeleteVirtualRepository( request.getProjectAdminCanDeleteVirtualRepository() );

        projectAttributes.storageQuota( toStorageQuotaEntity( request ) );

        return projectAttributes.build();
    }

    /**
     * Copies the three quota fields from the edit request without translating them, so a byte
     * count arrives exactly as sent, with no -1 substitution.
     */
    @Override
    public StorageQuotaEntity toStorageQuotaEntity(EditProjectAttributesRequest request) {
        if ( request == null ) {
            return null;
        }

        StorageQuotaEntity.StorageQuotaEntityBuilder storageQuotaEntity = StorageQuotaEntity.builder();

        storageQuotaEntity.storageQuotaBytes( request.getStorageQuotaBytes() );
        storageQuotaEntity.softLimit( request.getSoftLimit() );
        storageQuotaEntity.disableEmailNotification( request.getDisableStorageQuotaEmailNotification() );

        return storageQuotaEntity.build();
    }

    /**
     * Same three-field copy as for the edit request, used by toEntity(ProjectModel) to set the
     * project's quota.
     */
    @Override
    public StorageQuotaEntity toStorageQuotaEntity(ProjectModel request) {
        if ( request == null ) {
            return null;
        }

        StorageQuotaEntity.StorageQuotaEntityBuilder storageQuotaEntity = StorageQuotaEntity.builder();

        storageQuotaEntity.storageQuotaBytes( request.getStorageQuotaBytes() );
        storageQuotaEntity.softLimit( request.getSoftLimit() );
        storageQuotaEntity.disableEmailNotification( request.getDisableStorageQuotaEmailNotification() );

        return storageQuotaEntity.build();
    }

    /**
     * Builds the move request: source and target project keys, plus the resources map converted
     * through toEntityMap with envNameMap.
     */
    @Override
    public MoveResourcesRequest toEntity(MoveProjectResourcesRequest request, Map<String, String> envNameMap) {
        if ( request == null ) {
            return null;
        }

        MoveResourcesRequest.MoveResourcesRequestBuilder moveResourcesRequest = MoveResourcesRequest.builder();

        if ( request.getSourceProject() != null ) {
            moveResourcesRequest.sourceProject( request.getSourceProject() );
        }
        if ( request.getTargetProject() != null ) {
            moveResourcesRequest.targetProject( request.getTargetProject() );
        }
        Map<? extends String, ? extends ProjectResourcesEntity> map = toEntityMap( request.getResources(),envNameMap );
        if ( map != null ) {
            moveResourcesRequest.resources( map );
        }

        return moveResourcesRequest.build();
    }

    /**
     * Builds the share request. Only the source project and the resources map are read from the
     * message.
     */
    @Override
    public ShareResourcesRequest toEntity(ShareProjectResourcesRequest request, Map<String, String> envNameMap) {
        if ( request == null ) {
            return null;
        }

        ShareResourcesRequest.ShareResourcesRequestBuilder shareResourcesRequest = ShareResourcesRequest.builder();

        if ( request.getSourceProject() != null ) {
            shareResourcesRequest.sourceProject( request.getSourceProject() );
        }
        Map<? extends String, ? extends ProjectResourcesEntity> map = toEntityMap( request.getResources(),envNameMap );
        if ( map != null ) {
            shareResourcesRequest.resources( map );
        }

        return shareResourcesRequest.build();
    }

    /**
     * Builds the change notification sent to clients. Entity names are added in list order. The
     * change type and entity type pass through enum switches that throw IllegalArgumentException
     * for any constant they do not list, so a new domain constant needs a matching case.
     */
    @Override
    public AffectedProjectsResponse toAffected(ProjectCacheChange projectCacheChange) {
        if ( projectCacheChange == null ) {
            return null;
        }

        AffectedProjectsResponse.Builder affectedProjectsResponse = AffectedProjectsResponse.newBuilder();

        if ( projectCacheChange.getEntityNames() != null ) {
            for ( String entityName : projectCacheChange.getEntityNames() ) {
                affectedProjectsResponse.addEntityNames( entityName );
            }
        }
        if ( projectCacheChange.getProjectKey() != null ) {
            affectedProjectsResponse.setProjectKey( projectCacheChange.getProjectKey() );
        }
        if ( projectCacheChange.getType() != null ) {
            affectedProjectsResponse.setType( projectCacheChangeTypeToConfigChangeType( projectCacheChange.getType() ) );
        }
        if ( projectCacheChange.getEntityType() != null ) {
            affectedProjectsResponse.setEntityType( projectEntityTypeToProjectUpdateType( projectCacheChange.getEntityType() ) );
        }
        if ( projectCacheChange.getMessageId() != null ) {
            affectedProjectsResponse.setMessageId( projectCacheChange.getMessageId() );
        }
        return affectedProjectsResponse.build();
    }

    /**
     * Builds the per-user project view. Admin members, storage quota and admin privileges are
     * converted by their own methods, and each is set only when the domain object is present.
     */
    @Override
    public ProjectUserContext toProjectUserContext(org.jalrenor.access.server.service.projects.ProjectUserContext projectUserContext) {
        if ( projectUserContext == null ) {
            return null;
        }

        ProjectUserContext.Builder projectUserContextBuilder = ProjectUserContext.newBuilder();

        if ( projectUserContext.getName() != null ) {
            projectUserContextBuilder.setName( projectUserContext.getName() );
        }
        if ( projectUserContext.getDescription() != null ) {
            projectUserContextBuilder.setDescription( projectUserContext.getDescription() );
        }
        if ( projectUserContext.getProjectKey() != null ) {
            projectUserContextBuilder.setProjectKey( projectUserContext.getProjectKey() );
        }
        if ( projectUserContext.getAdminMembers() != null ) {
            projectUserContextBuilder.setAdminMembers( toAdminMembers( projectUserContext.getAdminMembers() ) );
        }
        if ( projectUserContext.getStorageQuota() != null ) {
            projectUserContextBuilder.setStorageQuota( storageQuotaEntityToStorageQuota( projectUserContext.getStorageQuota() ) );
        }
        if ( projectUserContext.getAdminPrivileges() != null ) {
            projectUserContextBuilder.setAdminPrivileges( toAdminPrivileges( projectUserContext.getAdminPrivileges() ) );
        }
        if ( projectUserContext.getCreated() != null ) {
            projectUserContextBuilder.setCreated( projectUserContext.getCreated() );
        }
        // The total is narrowed with intValue(), so the message carries it as a 32-bit int.
        if ( projectUserContext.getTotal() != null ) {
            projectUserContextBuilder.setTotal( projectUserContext.getTotal().intValue() );
        }

        return projectUserContextBuilder.build();
    }

    /**
     * Copies admin user and group names in list order. A null list leaves the corresponding
     * repeated field empty.
     */
    @Override
    public AdminMembers toAdminMembers(org.jalrenor.access.server.service.projects.ProjectUserContext.AdminMembers adminMembers) {
        if ( adminMembers == null ) {
            return null;
        }

        AdminMembers.Builder adminMembersBuilder = AdminMembers.newBuilder();

        if ( adminMembers.getUsers() != null ) {
            for ( String user : adminMembers.getUsers() ) {
                adminMembersBuilder.addUsers( user );
            }
        }
        if ( adminMembers.getGroups() != null ) {
            for ( String group : adminMembers.getGroups() ) {
                adminMembersBuilder.addGroups( group );
            }
        }

        return adminMembersBuilder.build();
    }

    /**
     * Copies the twelve privilege flags one for one. The domain isX getters map to setIsX or setX
     * on the message.
     */
    @Override
    public AdminPrivileges toAdminPrivileges(org.jalrenor.access.server.service.projects.ProjectUserContext.AdminPrivileges adminPrivileges) {
        if ( adminPrivileges == null ) {
            return null;
        }

        AdminPrivileges.Builder adminPrivilegesBuilder = AdminPrivileges.newBuilder();

        adminPrivilegesBuilder.setIsProjectAdmin( adminPrivileges.isProjectAdmin() );
        adminPrivilegesBuilder.setIsSecurityAdmin( adminPrivileges.isSecurityAdmin() );
        adminPrivilegesBuilder.setCanManageMembers( adminPrivileges.isCanManageMembers() );
        adminPrivilegesBuilder.setCanManageResources( adminPrivileges.isCanManageResources() );
        adminPrivilegesBuilder.setCanIndexResources( adminPrivileges.isCanIndexResources() );
        adminPrivilegesBuilder.setCanManageRemoteRepository( adminPrivileges.isCanManageRemoteRepository() );
        adminPrivilegesBuilder.setCanCreateRemoteRepository( adminPrivileges.isCanCreateRemoteRepository() );
        adminPrivilegesBuilder.setCanDeleteRemoteRepository( adminPrivileges.isCanDeleteRemoteRepository() );
        adminPrivilegesBuilder.setCanCreateLocalRepository( adminPrivileges.isCanCreateLocalRepository() );
        adminPrivilegesBuilder.setCanDeleteLocalRepository( adminPrivileges.isCanDeleteLocalRepository() );
        adminPrivilegesBuilder.setCanCreateVirtualRepository( adminPrivileges.isCanCreateVirtualRepository() );
        adminPrivilegesBuilder.setCanDeleteVirtualRepository( adminPrivileges.isCanDeleteVirtualRepository() );

        return adminPrivilegesBuilder.build();
    }

    /**
     * Copies the limit, the current project count and the exceeded flag. The exceeded flag is
     * taken from the domain object, not recomputed from the other two values.
     */
    @Override
    public GetProjectsLimitResponse fromEntity(ProjectsLimit projectsLimits) {
        if ( projectsLimits == null ) {
            return null;
        }

        GetProjectsLimitResponse.Builder getProjectsLimitResponse = GetProjectsLimitResponse.newBuilder();

        getProjectsLimitResponse.setLimit( projectsLimits.getLimit() );
        getProjectsLimitResponse.setNumberOfProjects( projectsLimits.getNumberOfProjects() );
        getProjectsLimitResponse.setLimitExceed( projectsLimits.isLimitExceed() );

        return getProjectsLimitResponse.build();
    }

    /**
     * Builds a user request entity. Additional groups are copied into a new ArrayList. The role is
     * worked out by mapRole from the whole request, not from a single field read here.
     */
    @Override
    public UserRequestEntity toUserRequest(UserRequest request) {
        if ( request == null ) {
            return null;
        }

        UserRequestEntity.UserRequestEntityBuilder userRequestEntity = UserRequestEntity.builder();

        ProtocolStringList mutableAdditionalGroups = request.getAdditionalGroupsList();
        if ( mutableAdditionalGroups != null ) {
            userRequestEntity.additionalGroups( new ArrayList<String>( mutableAdditionalGroups ) );
        }
        if ( request.getName() != null ) {
            userRequestEntity.name( request.getName() );
        }
        userRequestEntity.groupsApply( request.getGroupsApply() );
        userRequestEntity.role( mapRole( request ) );

        return userRequestEntity.build();
    }

    /**
     * Builds a group request entity from the name and a role derived by mapRole from the whole
     * request.
     */
    @Override
    public GroupRequestEntity toGroupRequest(GroupRequest request) {
        if ( request == null ) {
            return null;
        }

        GroupRequestEntity.GroupRequestEntityBuilder groupRequestEntity = GroupRequestEntity.builder();

        if ( request.getName() != null ) {
            groupRequestEntity.name( request.getName() );
        }
        groupRequestEntity.role( mapRole( request ) );

        return groupRequestEntity.build();
    }

    /**
     * Message-to-entity role map helper. Keys and order are kept, and every value goes through
     * protoRoleMapper with envNameMap.
     */
    protected Map<String, RoleEntity> stringRoleModelMapToStringRoleEntityMap(Map<String, RoleModel> map, Map<String, String> envNameMap) {
        if ( map == null ) {
            return null;
        }

        Map<String, RoleEntity> result = new LinkedHashMap<String, RoleEntity>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, RoleModel> entry : map.entrySet() ) {
            String key = entry.getKey();
            RoleEntity value = protoRoleMapper.toAccessEntity( entry.getValue(),envNameMap );
            result.put( key, value );
        }

        return result;
    }

    /**
     * Entity-to-message role map helper. Each value goes through the static
     * RoleMapper.roleEntityToRoleModel with envIdMap.
     */
    protected Map<String, RoleModel> stringRoleEntityMapToStringRoleModelMap(Map<String, RoleEntity> map,Map<String, String> envIdMap) {
        if ( map == null ) {
            return null;
        }

        Map<String, RoleModel> result = new LinkedHashMap<String, RoleModel>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, RoleEntity> entry : map.entrySet() ) {
            String key = entry.getKey();
            RoleModel value = RoleMapper.roleEntityToRoleModel(entry.getValue(),envIdMap);
            result.put( key, value );
        }

        return result;
    }

    /**
     * Entity-to-message membership map helper. Each value is converted by
     * fromEntity(ProjectMembership), so a null value stays null in the result.
     */
    protected Map<String, org.jalrenor.access.proto.generated.ProjectMembership> stringProjectMembershipMapToStringProjectMembershipMap(Map<String, ProjectMembership> map, Map<String, String> envIdMap) {
        if ( map == null ) {
            return null;
        }

        Map<String, org.jalrenor.access.proto.generated.ProjectMembership> result = new LinkedHashMap<String, org.jalrenor.access.proto.generated.ProjectMembership>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, ProjectMembership> entry : map.entrySet() ) {
            String key = entry.getKey();
            org.jalrenor.access.proto.generated.ProjectMembership value = fromEntity( entry.getValue() );
            result.put( key, value );
        }

        return result;
    }

    /**
     * Entity-to-message resources map helper. Each value is converted by fromProjectResourcesMap
     * with envIdMap.
     */
    protected Map<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity> stringProjectResourcesEntityMapToStringProjectResourcesEntityMap(Map<String, ProjectResourcesEntity> map, Map<String, String> envIdMap) {
        if ( map == null ) {
            return null;
        }

        Map<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity> result = new LinkedHashMap<String, org.jalrenor.access.proto.generated.ProjectResourcesEntity>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, ProjectResourcesEntity> entry : map.entrySet() ) {
            String key = entry.getKey();
            org.jalrenor.access.proto.generated.ProjectResourcesEntity value = fromProjectResourcesMap( entry.getValue(), envIdMap );
            result.put( key, value );
        }

        return result;
    }

    /**
     * Entity-to-message environment map helper. Each value goes through
     * fromEntity(EnvironmentEntity), which includes the handleCustomData step.
     */
    protected Map<String, org.jalrenor.access.proto.generated.EnvironmentEntity> stringEnvironmentEntityMapToStringEnvironmentEntityMap(Map<String, EnvironmentEntity> map, Map<String, String> envIdMap) {
        if ( map == null ) {
            return null;
        }

        Map<String, org.jalrenor.access.proto.generated.EnvironmentEntity> result = new LinkedHashMap<String, org.jalrenor.access.proto.generated.EnvironmentEntity>( Math.max( (int) ( map.size() / .75f ) + 1, 16 ) );

        for ( Map.Entry<String, EnvironmentEntity> entry : map.entrySet() ) {
            String key = entry.getKey();
            org.jalrenor.access.proto.generated.EnvironmentEntity value = fromEntity( entry.getValue() );
            result.put( key, value );
        }

        return result;
    }

    /**
     * Returns null when the project has no storage quota object, which fromEntity(ProjectEntity)
     * turns into false.
     */
    private Boolean projectEntityStorageQuotaSoftLimit(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getSoftLimit();
    }

    /**
     * Returns null when the project has no storage quota object, which fromEntity(ProjectEntity)
     * turns into -1.
     */
    private Long projectEntityStorageQuotaStorageQuotaBytes(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getStorageQuotaBytes();
    }

    /**
     * Maps the domain stage category back to protobuf. It has cases only for NONE, CODE, PROMOTE
     * and RELEASE, so it never produces UNSPECIFIED_STAGE_CATEGORY.
     */
    protected org.jalrenor.access.proto.generated.StageCategory stageCategoryToStageCategory(StageCategory stageCategory) {
        if (stageCategory == null) {
            return null;
        }

        org.jalrenor.access.proto.generated.StageCategory protoStageCategory;
        switch (stageCategory) {
            case NONE:
                protoStageCategory = org.jalrenor.access.proto.generated.StageCategory.NONE;
                break;
            case CODE:
                protoStageCategory = org.jalrenor.access.proto.generated.StageCategory.CODE;
                break;
            case PROMOTE:
                protoStageCategory = org.jalrenor.access.proto.generated.StageCategory.PROMOTE;
                break;
            case RELEASE:
                protoStageCategory = org.jalrenor.access.proto.generated.StageCategory.RELEASE;
                break;
            default:
                throw new IllegalArgumentException(String.format("Unexpected enum constant: %s", stageCategory));
        }
        return protoStageCategory;
    }

    /**
     * Maps the cache change kind one to one: KEEP_ALIVE, UPSERT and REMOVE keep their names.
     */
    protected ConfigChangeType projectCacheChangeTypeToConfigChangeType(ProjectCacheChangeType projectCacheChangeType) {
        if ( projectCacheChangeType == null ) {
            return null;
        }

        ConfigChangeType configChangeType;
        switch (projectCacheChangeType) {
            case KEEP_ALIVE:
                configChangeType = ConfigChangeType.KEEP_ALIVE;
                break;
            case UPSERT:
                configChangeType = ConfigChangeType.UPSERT;
                break;
            case REMOVE:
                configChangeType = ConfigChangeType.REMOVE;
                break;
            default:
                throw new IllegalArgumentException( String.format("Unexpected enum constant: %s", projectCacheChangeType ) );
        }
        return configChangeType;
    }

    /**
     * Maps the changed entity kind one to one for the nine listed constants. Any other constant
     * throws, which aborts the whole toAffected conversion.
     */
    protected ProjectUpdateType projectEntityTypeToProjectUpdateType(ProjectEntityType projectEntityType) {
        if ( projectEntityType == null ) {
            return null;
        }

        ProjectUpdateType projectUpdateType;
        switch (projectEntityType) {
            case PROJECT:
                projectUpdateType = ProjectUpdateType.PROJECT;
                break;
            case RESOURCE:
                projectUpdateType = ProjectUpdateType.RESOURCE;
                break;
            case SHARED_RESOURCE:
                projectUpdateType = ProjectUpdateType.SHARED_RESOURCE;
                break;
            case SHARE_WITH_ALL_RESOURCE:
                projectUpdateType = ProjectUpdateType.SHARE_WITH_ALL_RESOURCE;
                break;
            case GROUP:
                projectUpdateType = ProjectUpdateType.GROUP;
                break;
            case USER:
                projectUpdateType = ProjectUpdateType.USER;
                break;
            case ROLE:
                projectUpdateType = ProjectUpdateType.ROLE;
                break;
            case ENVIRONMENT:
                projectUpdateType = ProjectUpdateType.ENVIRONMENT;
                break;
            case ADMIN:
                projectUpdateType = ProjectUpdateType.ADMIN;
                break;
            default:
                throw new IllegalArgumentException( String.format("Unexpected enum constant: %s", projectEntityType ) );
        }
        return projectUpdateType;
    }

    /**
     * Outbound quota message used by toProjectUserContext. Each field is set only when the entity
     * value is non-null, so an absent byte count or flag reads as 0 or false on the message.
     */
    protected StorageQuota storageQuotaEntityToStorageQuota(StorageQuotaEntity storageQuotaEntity) {
        if ( storageQuotaEntity == null ) {
            return null;
        }

        StorageQuota.Builder storageQuota = StorageQuota.newBuilder();

        if ( storageQuotaEntity.getStorageQuotaBytes() != null ) {
            storageQuota.setStorageQuotaBytes( storageQuotaEntity.getStorageQuotaBytes() );
        }
        if ( storageQuotaEntity.getSoftLimit() != null ) {
            storageQuota.setSoftLimit( storageQuotaEntity.getSoftLimit() );
        }
        if ( storageQuotaEntity.getDisableEmailNotification() != null ) {
            storageQuota.setDisableEmailNotification( storageQuotaEntity.getDisableEmailNotification() );
        }

        return storageQuota.build();
    }
}
