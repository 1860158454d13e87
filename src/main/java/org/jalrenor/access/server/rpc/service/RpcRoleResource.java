/*
 * Handles create, edit, delete and list calls for roles kept in two stores: a V1 RolesService and
 * RolesServiceV2Impl. When ProjectV2EnabledEntitiesUtils.isV2Only() is true, writes go to V2
 * alone. Otherwise each write goes to V1 first and then to V2 with the same entity, and
 * ProjectsMigrationComparator compares the two results. Reads pick one store through
 * getEnabledService, then disable role actions based on the calling client's version and the
 * minimum versions in the internal configuration. Environment names and ids are translated through
 * the default project's maps.
 */
package org.jalrenor.access.server.rpc.service;

import io.grpc.stub.StreamObserver;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.proto.generated.CreateRoleResponse;
import org.jalrenor.access.proto.generated.DeleteRoleRequest;
import org.jalrenor.access.proto.generated.DeleteRoleResponse;
import org.jalrenor.access.proto.generated.EditRoleResponse;
import org.jalrenor.access.proto.generated.GetRolesRequest;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.proto.generated.RoleResourceGrpc;
import org.jalrenor.access.proto.generated.RolesModel;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectDestinationRolesRequiredVersions;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectMlRoleActionsRequiredVersions;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.filter.roles.RolesActionsFilter;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsMigrationComparator;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.service.projects.RolesService;
import org.jalrenor.access.server.service.projects.RolesServiceV2Impl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcRoleResource extends RoleResourceGrpc.RoleResourceImplBase {
    private final RolesService serviceV1;
    private final RolesServiceV2Impl serviceV2;
    private final ProtoRoleMapper protoRoleMapper;
    private final AuthorizationService authorizationService;
    private final EnvironmentMapping environmentMapping;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final ProjectsMigrationComparator comparator;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final AccessClientVersionProvider accessClientVersionProvider;
    private final RolesActionsFilter rolesActionsFilter;
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;


    @Autowired
    public RpcRoleResource(ProtoRoleMapper protoRoleMapper,
                           AuthorizationService authorizationService,
                           EnvironmentMapping environmentMapping,
                           ProjectAdminAuthenticator projectAdminAuthenticator,
                           RolesService serviceV1,
                           RolesServiceV2Impl serviceV2,
                           ProjectsMigrationComparator comparator,
                           InternalConfigurationServicePool internalConfigurationServicePool,
                           AccessClientVersionProvider accessClientVersionProvider,
                           ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.protoRoleMapper = protoRoleMapper;
        this.authorizationService = authorizationService;
        this.environmentMapping = environmentMapping;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.comparator = comparator;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.accessClientVersionProvider = accessClientVersionProvider;
        // The filter is built here from two injected dependencies rather than injected itself, so
        // it uses the same version provider and configuration pool that getRoles reads.
        this.rolesActionsFilter = new RolesActionsFilter(accessClientVersionProvider, internalConfigurationServicePool);
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    /**
     * Reads go to V2 only when the default project has V2 entities enabled. This flag is checked
     * separately from isV2Only, which governs the write handlers.
     */
    private RolesService getEnabledService() {
        if (serviceV2.isEntityV2Enabled("default")) {
            return serviceV2;
        }
        return serviceV1;
    }

    @Override
    public void createRole(RoleModel request, StreamObserver<CreateRoleResponse> responseObserver) {
        // The authorization check and the environment-name lookup run before the lambda is handed
        // to GrpcResponseUtils.respond, not inside it as in the project handlers.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Environment names in the incoming role are resolved against the default project's
        // allowed name map.
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys("default");
        GrpcResponseUtils.respond(responseObserver, () -> {
            RoleEntity roleEntity = protoRoleMapper.toAccessEntity(request, envNameMap);

            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.createRole(roleEntity);
            } else {
                // V1 is written first, so if that call throws, neither the V2 write nor the
                // comparison runs. Both stores receive the same roleEntity instance.
                RoleEntity createdV1 = serviceV1.createRole(roleEntity);
                RoleEntity createdV2 = serviceV2.createRole(roleEntity); // Shadow
                comparator.compareRoles(createdV1, createdV2);
            }
            return CreateRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void editRole(RoleModel request, StreamObserver<EditRoleResponse> responseObserver) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys("default");
        GrpcResponseUtils.respond(responseObserver, () -> {
            RoleEntity roleEntity = protoRoleMapper.toAccessEntity(request, envNameMap);

            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.editRole(roleEntity);
            } else {
                // Uses the same order as createRole: the V1 update, then the V2 update with the
                // same entity, then the comparison of both results.
                RoleEntity updatedV1 = serviceV1.editRole(roleEntity);
                RoleEntity updatedV2 = serviceV2.editRole(roleEntity); // Shadow
                comparator.compareRoles(updatedV1, updatedV2);
            }

            return EditRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void deleteRole(DeleteRoleRequest request, StreamObserver<DeleteRoleResponse> responseObserver) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        GrpcResponseUtils.respond(responseObserver, () -> {

            // In dual mode the V1 delete is tried first. A NotFoundException there is only logged,
            // so a role that exists only in V2 is still deleted.
            if (!projectV2EnabledEntitiesUtils.isV2Only()) {
                try {
                    serviceV1.deleteRole(request.getName());
                } catch (NotFoundException e) {
                    log.debug("Failed to delete role '{}' from V1: {}", request.getName(), e.getMessage());
                }
            }

            // The V2 delete runs in both modes, and its exceptions are not caught here.
            serviceV2.deleteRole(request.getName());

            return DeleteRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void getRoles(GetRolesRequest request, StreamObserver<RolesModel> responseObserver) {
        // Listing uses ProjectAdminAuthenticator.assertAnyProjectAdmin rather than the
        // AuthorizationService check used by the write handlers.
        projectAdminAuthenticator.assertAnyProjectAdmin();
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap("default");

        RolesEntity roles = getEnabledService().getRoles();

        // Both minimum-version settings are read from the current internal configuration on every
        // call.
        ConfigClientProjectDestinationRolesRequiredVersions minVerConfigDestination = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectDestinationRoles();
        ConfigClientProjectMlRoleActionsRequiredVersions minVerConfigMlRoleActions = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectMlRoleActions();
        // Each check below replaces roles with the result of the previous step, so the filters
        // stack. Example: a client that fails both the destination and ML checks gets roles with
        // both groups of actions disabled.
        if (rolesActionsFilter.shouldFilterOutAppTrustPolicy()) {
            roles = ProjectUtils.disableAppTrustPolicy(roles);
        }
        if (rolesActionsFilter.shouldFilterOutApplication()) {
            roles = ProjectUtils.disableApplication(roles);
        }
        // Destination actions are disabled when isFilterNeeded returns true. It is given the Go,
        // Java and Node.js minimum versions, the exclude-for-all-versions setting and the client
        // version provider.
        if (ProjectUtils.isFilterNeeded(minVerConfigDestination.getGo(), minVerConfigDestination.getJava(),
                minVerConfigDestination.getNodejs(), minVerConfigDestination.getExcludeForAllVersions(),
                accessClientVersionProvider)) {
            roles = ProjectUtils.disableDestinations(roles);
        }
        if (rolesActionsFilter.shouldFilterMl(minVerConfigMlRoleActions)) {
            roles = ProjectUtils.disableMl(roles);
        }

        // roles is reassigned above, so it is not effectively final; this copy is what lets the
        // lambda capture the filtered result.
        RolesEntity filteredRoles = roles;

        GrpcResponseUtils.respond(responseObserver, () -> RoleMapper.toRolesModel(filteredRoles, envIdMap));
    }

}
