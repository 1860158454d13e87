/*
 * Serves the gRPC project API: creating, editing and deleting projects, managing their user and
 * group members, resources and roles, answering queries, and keeping change-subscription streams.
 * Each unary or list call wraps a lambda in GrpcResponseUtils.respond or respondStream, and that
 * lambda runs in a fixed order: authorization asserts first, then proto-to-entity mapping with a
 * per-project environment map, then the service calls. Every write reaches serviceV2. Unless
 * isV2Only is set, the write also goes to serviceV1, and for creates, edits and upserts the V1 and
 * V2 results are passed to a migration comparator. Reads use one service, picked by the
 * getEnabledService* selectors from per-entity V2 flags. Project and role reads are then stripped
 * of application, app trust policy, destination and ML content, depending on the calling client's
 * version and the configured minimum versions.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.common.collect.Sets;

import io.grpc.stub.StreamObserver;

import jakarta.ws.rs.NotAllowedException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.proto.generated.AffectedProjectsResponse;
import org.jalrenor.access.proto.generated.CreateProjectResponse;
import org.jalrenor.access.proto.generated.CreateProjectRoleResponse;
import org.jalrenor.access.proto.generated.DeleteProjectRequest;
import org.jalrenor.access.proto.generated.DeleteProjectResponse;
import org.jalrenor.access.proto.generated.DeleteProjectRoleRequest;
import org.jalrenor.access.proto.generated.DeleteProjectRoleResponse;
import org.jalrenor.access.proto.generated.EditProjectAttributesRequest;
import org.jalrenor.access.proto.generated.EditProjectResourcesRequest;
import org.jalrenor.access.proto.generated.EditProjectResourcesResponse;
import org.jalrenor.access.proto.generated.EditProjectResponse;
import org.jalrenor.access.proto.generated.EditProjectRoleResponse;
import org.jalrenor.access.proto.generated.GetProjectRolesRequest;
import org.jalrenor.access.proto.generated.GetProjectsLimitRequest;
import org.jalrenor.access.proto.generated.GetProjectsLimitResponse;
import org.jalrenor.access.proto.generated.GetProjectsRequest;
import org.jalrenor.access.proto.generated.GetUserContextProjectsRequest;
import org.jalrenor.access.proto.generated.GetUserContextProjectsResponse;
import org.jalrenor.access.proto.generated.GetUserContextResourcesRequest;
import org.jalrenor.access.proto.generated.IsMemberRequest;
import org.jalrenor.access.proto.generated.IsMemberResponse;
import org.jalrenor.access.proto.generated.MoveProjectResourceResponse;
import org.jalrenor.access.proto.generated.MoveProjectsResourcesRequest;
import org.jalrenor.access.proto.generated.OnProjectsAffectedRequest;
import org.jalrenor.access.proto.generated.PredefinedRole;
import org.jalrenor.access.proto.generated.ProjectMembersRemoveRequest;
import org.jalrenor.access.proto.generated.ProjectMembersRequest;
import org.jalrenor.access.proto.generated.ProjectMembersResponse;
import org.jalrenor.access.proto.generated.ProjectMembershipRole;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectResourceGrpc;
import org.jalrenor.access.proto.generated.ProjectRole;
import org.jalrenor.access.proto.generated.ProjectSortDirection;
import org.jalrenor.access.proto.generated.ProjectsModel;
import org.jalrenor.access.proto.generated.RemoveProjectResourcesRequest;
import org.jalrenor.access.proto.generated.RemoveProjectResourcesResponse;
import org.jalrenor.access.proto.generated.ResourceRequest;
import org.jalrenor.access.proto.generated.RolesModel;
import org.jalrenor.access.proto.generated.ShareProjectResourceResponse;
import org.jalrenor.access.proto.generated.ShareProjectsResourcesRequest;
import org.jalrenor.access.proto.generated.UserRequest;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectDestinationRolesRequiredVersions;
import org.jalrenor.access.server.config.immutable.ConfigClientProjectMlRoleActionsRequiredVersions;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.filter.roles.RolesActionsFilter;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.rpc.service.exception.mapper.GrpcExceptionMapperResolver;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.MembersMigrationComparator;
import org.jalrenor.access.server.service.projects.MoveResourcesRequest;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectRequestSortField;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceImpl;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectUserContext;
import org.jalrenor.access.server.service.projects.ProjectUserContextResources;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsMigrationComparator;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.service.projects.ShareResourcesRequest;
import org.jalrenor.access.server.service.projects.UserContextProjectsRequestModel;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RpcProjectResource extends ProjectResourceGrpc.ProjectResourceImplBase {
    /**
     * Page size used by validateAndBuildRequest when a user-context projects request has a limit
     * of 0.
     */
    public static final int DEFAULT_LIMIT = 50;

    /**
     * Declared as the ProjectService interface, while serviceV2 keeps its concrete type; the
     * selectors at the end of the class return either one as a ProjectService.
     */
    private final ProjectService serviceV1;

    private final ProjectServiceV2Impl serviceV2;
    /**
     * Receives the V1 and V2 results of the same project, resource or role write while both stores
     * are written, so the two stores can be checked against each other.
     */
    private final ProjectsMigrationComparator projectsMigrationComparator;
    private final ProjectMapper mapper;
    private final ProtoRoleMapper roleMapper;
    private final AuthorizationService authorizationService;
    /**
     * Holds the observers of the server-streaming onProjectsAffected subscription; the
     * bidirectional onProjectsUpdate stream is registered with bidiStreamManager instead.
     */
    private final ProjectsGrpcServerStreamManager streamManager;
    private final ProjectsGrpcBidiStreamManager bidiStreamManager;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final GrpcExceptionMapperResolver exceptionMapperResolver;
    private final EnvironmentMapping environmentMapping;
    private final MembersMigrationComparator membersMigrationComparator;
    private final AccessClientVersionProvider accessClientVersionProvider;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    /**
     * Holds the same type as projectV2EnabledEntitiesUtils, but it is injected separately. Member
     * and resource writes and the service selectors read this field, while project and role writes
     * read the other one.
     */
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final LegacyLicenseService licenseService;
    private final AccessInternalConfigurationService accessConfiguration;
    private final RolesActionsFilter rolesActionsFilter;
    /**
     * Message of the IllegalArgumentException thrown by both extractProjectKey overloads when
     * neither a key nor a name is set.
     */
    private static final String NO_PROJECT_IDENTIFIER_SUPPLIED = "No project identifier supplied";
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;


    public RpcProjectResource(ProjectService serviceV1,
            ProjectServiceV2Impl serviceV2,
            ProjectsMigrationComparator projectsMigrationComparator,
            ProjectMapper mapper,
            ProtoRoleMapper roleMapper,
            AuthorizationService authorizationService,
            ProjectsGrpcServerStreamManager streamManager,
            ProjectsGrpcBidiStreamManager bidiStreamManager,
            InternalConfigurationServicePool internalConfigurationServicePool,
            GrpcExceptionMapperResolver exceptionMapperResolver,
            EnvironmentMapping environmentMapping,
            MembersMigrationComparator membersMigrationComparator,
            AccessClientVersionProvider accessClientVersionProvider,
            ProjectAdminAuthenticator projectAdminAuthenticator,
            ProjectV2EnabledEntitiesUtils enabledEntities,
            LegacyLicenseService licenseService,
            AccessInternalConfigurationService accessConfiguration,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils
    ) {
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.projectsMigrationComparator = projectsMigrationComparator;
        this.mapper = mapper;
        this.roleMapper = roleMapper;
        this.authorizationService = authorizationService;
        this.streamManager = streamManager;
        this.bidiStreamManager = bidiStreamManager;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.exceptionMapperResolver = exceptionMapperResolver;
        this.environmentMapping = environmentMapping;
        this.membersMigrationComparator = membersMigrationComparator;
        this.accessClientVersionProvider = accessClientVersionProvider;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.enabledEntities = enabledEntities;
        this.licenseService = licenseService;
        this.accessConfiguration = accessConfiguration;
        // Built here from the injected client version provider and configuration pool rather than
        // injected. getProjects and getProjectRoles ask it whether to strip application, app trust
        // policy and ML content.
        this.rolesActionsFilter = new RolesActionsFilter(accessClientVersionProvider, internalConfigurationServicePool);
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    /**
     * Creates a new project. Requires admin credentials.
     *
     * @param responseObserver empty.
     */
    @Override
    public void createProject(ProjectModel request, StreamObserver<CreateProjectResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // Two checks must both pass: the caller must hold a service-admin or impersonation
            // token, and must also be an admin.
            authorizationService.assertServiceAdminOrImpersonationToken();
            authorizationService.assertAdmin();
            // On an edge node, any key other than "default" is rejected before anything is
            // validated or written.
            assertNotCustomProjectOnEdgeNode(request.getProjectKey());
            // Name uniqueness is checked against both services before either store is written, so
            // a clash in either one blocks the create.
            ProjectUtils.validateProjectNameNotExists(request.getProjectKey(), request.getName(), serviceV1, serviceV2);
            log.trace("Create: {}", request);
            // Map used by the mapper to translate the environment names in the request for this
            // project key.
            Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                    request.getProjectKey());
            ProjectEntity projectEntity = mapper.toEntity(request, envNameMap);
            // In V2-only mode the created entity is discarded. Otherwise the same entity is
            // created in V1 and then in V2, and the two results are compared; a failure in V1
            // stops the call before V2 is written.
            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.createProject(projectEntity);
            } else {
                ProjectEntity projectV1 = serviceV1.createProject(projectEntity);
                ProjectEntity projectV2 = serviceV2.createProject(projectEntity);
                projectsMigrationComparator.compareProjects(projectV1, projectV2);
            }
            return CreateProjectResponse.getDefaultInstance();
        });
    }

    /**
     * Retrieves projects by project key, name, user or resource. Without any of these, the administered projects are
     * returned.
     *
     * @param responseObserver List of projects.
     */
    @Override
    public void getProjects(GetProjectsRequest request, StreamObserver<ProjectsModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            // For requests selected by name, user or resource, the project key getter returns the
            // proto default (an empty string), and that value is what the project-admin check
            // receives.
            projectAdminAuthenticator.assertLoggedInProjectAdmin(request.getProjectKey());
            log.trace("List: {}", request);
            List<ProjectEntity> projectEntities = this.getProjectEntities(request);
            // Both minimum-version configs are read once per request, before the per-project
            // mapping, so every project in one response is filtered against the same settings.
            ConfigClientProjectDestinationRolesRequiredVersions minVerConfigDestination = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectDestinationRoles();
            ConfigClientProjectMlRoleActionsRequiredVersions minVerConfigMlRoleActions = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectMlRoleActions();
            return projectEntities.stream()
                    .map(projectEntity -> {
                        // Each filter below reassigns projectEntity, so the filters stack: a
                        // client that fails both the application check and the ML check gets a
                        // project with both removed.
                        if (rolesActionsFilter.shouldFilterOutApplication()) {
                            projectEntity = ProjectUtils.disableApplicationForProject(projectEntity);
                        }
                        if (rolesActionsFilter.shouldFilterOutAppTrustPolicy()) {
                            projectEntity = ProjectUtils.disableAppTrustPolicyForProject(projectEntity);
                        }
                        if (ProjectUtils.isFilterNeeded(minVerConfigDestination.getGo(), minVerConfigDestination.getJava(), minVerConfigDestination.getNodejs(), minVerConfigDestination.getExcludeForAllVersions(), accessClientVersionProvider)) {
                            projectEntity = ProjectUtils.disableDestinations(projectEntity);
                        }
                        if (rolesActionsFilter.shouldFilterMl(minVerConfigMlRoleActions)) {
                            projectEntity = ProjectUtils.disableMlForProject(projectEntity);
                        }
                        // Each project becomes its own ProjectsModel, with environment IDs
                        // resolved for that project's key.
                        return ProjectsModel.newBuilder()
                                .setProjects(mapper.fromEntity(projectEntity,
                                        environmentMapping.getAllowedEnvIdMap(projectEntity.getProjectKey())))
                                .build();
                    })
                    .toList();
        });
    }
    @Override
    public void getUserContextResources(GetUserContextResourcesRequest request, StreamObserver<ProjectsModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get user context resources");
            // The service comes from the global project flag, and the result holds one entry per
            // project in the caller's context.
            List<ProjectUserContextResources> userProjectContextResources = getEnabledService().getUserProjectContextResources();
            return userProjectContextResources.stream()
                    .map(projectUserContext -> ProjectsModel.newBuilder().setProjects(ProjectModel.newBuilder()
                            .setName(projectUserContext.getProjectKey())
                            .putAllResources(Optional.ofNullable(projectUserContext.getResources())
                                    .orElse(Collections.emptyMap())
                                    .entrySet()
                                    .stream()
                                    .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                                            mapper.fromProjectResourcesMap(entry.getValue(),
                                                    environmentMapping.getAllowedEnvIdMap(projectUserContext.getProjectKey())))))
                    ).build()).collect(Collectors.toList());
        });
    }

    @Override
    public StreamObserver<OnProjectsAffectedRequest> onProjectsUpdate(
            StreamObserver<AffectedProjectsResponse> responseObserver) {
        // The observer pairs each incoming request with its response through the message IDs. Its
        // timeout is the configured project bidi timeout, read once when the stream opens.
        var onProjectUpdateStreamObserver = new BidiServerStreamObserver<OnProjectsAffectedRequest, AffectedProjectsResponse>(
                responseObserver,
                this.exceptionMapperResolver,
                OnProjectsAffectedRequest::getMessageId,
                AffectedProjectsResponse::getMessageId,
                this.internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getProject()
                        .getBidiTimeoutMillis());
        // The observer is registered before it is returned, so the manager can push updates as
        // soon as the client starts the stream.
        this.bidiStreamManager.subscribe(onProjectUpdateStreamObserver);

        return onProjectUpdateStreamObserver;
    }

    /**
     * Switches on which oneof field the request set. The key, name and resource branches return at
     * most one project, and the default branch, which also covers an unset oneof, returns the
     * administered projects.
     */
    private List<ProjectEntity> getProjectEntities(GetProjectsRequest request) {
        switch (request.getGetProjectParamCase()) {
            case PROJECT_KEY -> {
                log.trace("Get project by key: {}", request.getProjectKey());
                // Only this branch passes the invalidateCache flag through; the name branch calls
                // a two-argument getProject.
                return getEnabledService().getProject(request.getProjectKey(),
                        request.getEnriched(), request.getInvalidateCache()).stream().toList();
            }
            case NAME -> {
                // Resolves the name to a key and then loads the project. An unknown name, or a key
                // with no project, gives an empty list instead of an error.
                return getEnabledService().convertNameToProjectKey(request.getName())
                        .flatMap(projectKey -> getEnabledService().getProject(projectKey, request.getEnriched()))
                        .map(List::of)
                        .orElse(Collections.emptyList());
            }
            case USER -> {
                UserRequest userRequest = request.getUser();
                // Only lookups for the project-admin predefined role are served; any other role in
                // the user request throws before the service is called.
                assertProjectAdminRequest(userRequest.getRole());
                return getEnabledService().getProjectAdminProjects(userRequest.getName(), userRequest.getGroupsApply(),
                        userRequest.getAdditionalGroupsList(), request.getEnriched());
            }
            case RESOURCE -> {
                ResourceRequest resource = request.getResource();
                return getEnabledService().getProjectForResource(resource.getResourceType(),
                        resource.getResourceName(), request.getEnriched()).map(List::of)
                        .orElse(Collections.emptyList());
            }
            default -> {
                return getEnabledService().getAdministeredProjectsUnauth(request.getEnriched());
            }
        }
    }

    /**
     * Adds/updates users of a project: adds a user, updates the roles a user has, or both. Requires permission to
     * manage the project members.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void upsertProjectUsers(
            ProjectMembersRequest request, StreamObserver<ProjectMembersResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            // The members are mapped before authorization because the authenticator checks the
            // concrete memberships being granted. Its last argument is false here and true in
            // upsertProjectGroups.
            Map<String, ProjectMembership> membershipMap = mapper.toEntity(request.getMembersMap());
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey, membershipMap, false);
            authorizationService.assertServiceAdminOrImpersonationToken();
            assertNotCustomProjectOnEdgeNode(projectKey);
            // When the configuration disallows anonymous members, a map containing the "anonymous"
            // key fails the whole upsert before any store is written.
            assertAnonymousUserAllowedInProject(membershipMap);
            log.trace("Upsert users: {}", request);
            // In dual-write mode, V1 and V2 each return their resulting member map and the two
            // maps are compared; in V2-only mode the V2 result is discarded.
            if (!enabledEntities.isV2Only()) {
                Map<String, ProjectMembership> membersV1 = serviceV1.upsertProjectUsers(projectKey, membershipMap);
                Map<String, ProjectMembership> membersV2 = serviceV2.upsertProjectUsers(projectKey, membershipMap);
                membersMigrationComparator.compareMembers(membersV1, membersV2);
            } else {
                serviceV2.upsertProjectUsers(projectKey, membershipMap);
            }
            return ProjectMembersResponse.getDefaultInstance();
        });
    }
    /**
     * Removes the given users from a project. Requires permission to manage the project members.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void removeProjectUsers(
            ProjectMembersRemoveRequest request, StreamObserver<ProjectMembersResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            authorizationService.assertServiceAdminOrImpersonationToken();
            assertNotCustomProjectOnEdgeNode(projectKey);
            log.trace("Remove users: {}", request);
            // A request with no members becomes an empty set, not null, so both services always
            // receive a set.
            Set<String> members = request.getMembersCount() > 0 ? Sets.newHashSet(
                    request.getMembersList()) : Collections.emptySet();
            if (!enabledEntities.isV2Only()) {
                // A NotFoundException from V1 is only logged, so the V2 removal still runs. Any
                // other V1 exception, and every V2 exception, fails the call.
                try {
                    serviceV1.removeProjectUsers(projectKey, members);
                } catch (NotFoundException ex) {
                    log.warn("Failed to remove project users from V1 for project '{}': {}", projectKey, ex.getMessage());
                }
            }
            serviceV2.removeProjectUsers(projectKey, members);
            return ProjectMembersResponse.getDefaultInstance();
        });
    }

    /**
     * Adds/updates groups of a project. Requires permission to manage the project members.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void upsertProjectGroups(
            ProjectMembersRequest request, StreamObserver<ProjectMembersResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            Map<String, ProjectMembership> membershipMap = mapper.toEntity(request.getMembersMap());
            // The true flag marks the map as group memberships for the permission check, unlike
            // the users path.
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey, membershipMap, true);
            authorizationService.assertServiceAdminOrImpersonationToken();
            assertNotCustomProjectOnEdgeNode(projectKey);
            log.trace("Upsert groups: {}", request);
            if (!enabledEntities.isV2Only()) {
                Map<String, ProjectMembership> membersV1 = serviceV1.upsertProjectGroups(projectKey, membershipMap);
                Map<String, ProjectMembership> membersV2 = serviceV2.upsertProjectGroups(projectKey, membershipMap);
                membersMigrationComparator.compareMembers(membersV1, membersV2);
            } else {
                serviceV2.upsertProjectGroups(projectKey, membershipMap);
            }
            return ProjectMembersResponse.getDefaultInstance();
        });
    }

    /**
     * Removes the given groups from the project. Requires permission to manage the project members.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void removeProjectGroups(
            ProjectMembersRemoveRequest request, StreamObserver<ProjectMembersResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            authorizationService.assertServiceAdminOrImpersonationToken();
            assertNotCustomProjectOnEdgeNode(projectKey);
            log.trace("Remove groups: {}", request);
            Set<String> members = request.getMembersCount() > 0 ? Sets.newHashSet(
                    request.getMembersList()) : Collections.emptySet();
            // As with users, a missing project or group in V1 is logged and tolerated, and V2
            // stays authoritative for whether the call fails.
            if (!enabledEntities.isV2Only()) {
                try {
                    serviceV1.removeProjectGroups(projectKey, members);
                } catch (NotFoundException ex) {
                    log.warn("Failed to remove project groups from V1 for project '{}': {}", projectKey, ex.getMessage());
                }
            }
            serviceV2.removeProjectGroups(projectKey, members);
            return ProjectMembersResponse.getDefaultInstance();
        });
    }

    /**
     * Edits project attributes. Requires admin credentials.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void editProjectAttributes(
            EditProjectAttributesRequest request, StreamObserver<EditProjectResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            authorizationService.assertAdmin();
            String projectKey = request.getProjectKey();
            assertNotCustomProjectOnEdgeNode(projectKey);
            log.trace("Edit: `{}`", request);
            mapper.toEntity(request);
            // In dual-write mode the attributes are applied to V1 first and then to V2, and both
            // returned projects go to the comparator.
            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.editProjectAttributes(projectKey, mapper.toEntity(request));
            } else {
                ProjectEntity projectEntityV1 = serviceV1.editProjectAttributes(projectKey, mapper.toEntity(request));
                ProjectEntity projectEntityV2 = serviceV2.editProjectAttributes(projectKey, mapper.toEntity(request));
                projectsMigrationComparator.compareProjects(projectEntityV1, projectEntityV2);
            }
            return EditProjectResponse.getDefaultInstance();
        });
    }
    /**
     * Deletes a project. Requires admin credentials.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void deleteProject(DeleteProjectRequest request,
            StreamObserver<DeleteProjectResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            log.trace("Remove: `{}`", request);
            authorizationService.assertServiceAdminOrImpersonationToken();
            authorizationService.assertAdmin();
            assertNotCustomProjectOnEdgeNode(request.getProjectKey());
            // V1 is deleted first, with no catch, so an exception from V1 leaves the V2 project in
            // place and fails the call.
            if (!projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV1.deleteProject(request.getProjectKey());
            }
            serviceV2.deleteProject(request.getProjectKey());
            return DeleteProjectResponse.getDefaultInstance();
        });
    }

    /**
     * Adds or updates the resources attached to a project. Requires permission to manage the project resources.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void upsertProjectResources(
            EditProjectResourcesRequest request, StreamObserver<EditProjectResourcesResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            authorizationService.assertServiceAdminOrImpersonationToken();
            projectAdminAuthenticator.assertLoggedInCanManageResource(projectKey);
            log.trace("Upsert resources: {}", request);
            Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                    projectKey);
            Map<String, ProjectResourcesEntity> resources = mapper.toEntityMap(
                    request.getResourcesMap(), envNameMap);
            // The flexible-prefix flag is passed unchanged to both services.
            boolean allowFlexiblePrefix = request.getAllowFlexiblePrefix();
            if (enabledEntities.isV2Only()) {
                serviceV2.upsertProjectResources(projectKey, resources, allowFlexiblePrefix);
            } else {
                Map<String, ProjectResourcesEntity> v1Resources = serviceV1.upsertProjectResources(projectKey, resources,
                        allowFlexiblePrefix);
                Map<String, ProjectResourcesEntity> v2Resources = serviceV2.upsertProjectResources(projectKey, resources,
                        allowFlexiblePrefix);
                projectsMigrationComparator.compareProjectResources(v1Resources, v2Resources, false);
                // The info log records the requested resources and the V1 result, not the V2
                // result.
                log.info("Upsert resources for project '{}': {} -> results: {}", projectKey, resources, v1Resources);
            }
            return EditProjectResourcesResponse.getDefaultInstance();
        });
    }

    /**
     * Removes resources linked to a project, given as a map of resource type to resources. Requires permission to
     * manage the project resources.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void removeProjectResources(RemoveProjectResourcesRequest request,
            StreamObserver<RemoveProjectResourcesResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            authorizationService.assertServiceAdminOrImpersonationToken();
            // A blank key is replaced by "default" for the permission check only; the environment
            // lookup and both service calls below get the raw key.
            String validProjectKey = StringUtils.defaultIfBlank(projectKey, "default");
            //check if logged in has access to resources
            projectAdminAuthenticator.assertLoggedInCanManageResource(validProjectKey);
            log.trace("Remove resources: {}", request);
            Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                    projectKey);
            Map<String, ProjectResourcesEntity> entityMap = mapper.toEntityMap(
                    request.getResourcesMap(), envNameMap);
            // As in the member removals, a NotFoundException in V1 is logged, and the V2 removal
            // still runs.
            if (!enabledEntities.isV2Only()) {
                try {
                    serviceV1.removeProjectResources(projectKey, entityMap);
                } catch (NotFoundException ex) {
                    log.warn("Failed to remove project resources from V1 for project '{}': {}", projectKey, ex.getMessage());
                }
            }
            serviceV2.removeProjectResources(projectKey, entityMap);
            return RemoveProjectResourcesResponse.getDefaultInstance();
        });
    }

    /**
     * Moves resources from one project to another.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void moveProjectResource(MoveProjectsResourcesRequest request,
            StreamObserver<MoveProjectResourceResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Move resources: {}", request);
            List<MoveResourcesRequest> moveResourcesRequests = request.getMoveProjectResourceRequestList()
                    .stream()
                    .map(req -> {
                        // The environment map merges the source project's entries and then the
                        // target's, so a name present in both resolves to the target's value. Each
                        // move request gets its own map.
                        HashMap<String, String> envNameMap = new HashMap<>(environmentMapping.getAllowedEnvNameMapForProjectKeys(
                                req.getSourceProject()));
                        envNameMap.putAll(environmentMapping.getAllowedEnvNameMapForProjectKeys(
                                req.getTargetProject()));
                        return mapper.toEntity(req, envNameMap);
                    })
                    .toList();
            moveResourcesRequests.forEach(moveResourcesRequest -> {
                if (StringUtils.isNotBlank(moveResourcesRequest.getSourceProject())) {
                    moveResourcesRequest.setSourceProject(moveResourcesRequest.getSourceProject());
                }
                if (StringUtils.isNotBlank(moveResourcesRequest.getTargetProject())) {
                    moveResourcesRequest.setTargetProject(moveResourcesRequest.getTargetProject());
                }
            });
            // The whole list goes to V1 and then to V2 in one call each. An exception in V1 means
            // V2 is not changed.
            if (!enabledEntities.isV2Only()) {
                serviceV1.moveProjectResource(moveResourcesRequests);
            }
            serviceV2.moveProjectResource(moveResourcesRequests);
            return MoveProjectResourceResponse.getDefaultInstance();
        });
    }

    /**
     * Checks if a user or a group is a member of a given project.
     *
     * @param responseObserver Whether it is a member.
     */
    @Override
    public void isProjectMember(
            IsMemberRequest request, StreamObserver<IsMemberResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Is project member: {}", request);
            String projectKey = extractProjectKey(request);
            // Checks user membership when the request carries a user and group membership
            // otherwise. The two branches use separate selectors, so users and groups can be read
            // from different stores.
            boolean isMember = request.hasUser() ?
                    getEnabledServiceForUsers().isProjectMember(projectKey, mapper.toUserRequest(request.getUser()))
                    :getEnabledServiceForGroups().isProjectGroupMember(projectKey, mapper.toGroupRequest(request.getGroup()));
            return IsMemberResponse.newBuilder().setIsMember(isMember).build();
        });
    }

    /**
     * Shares resources so they are administered by more than one project. Requires admin credentials.
     *
     * @param responseObserver Empty.
     */
    @Override
    public void shareProjectResource(ShareProjectsResourcesRequest request,
            StreamObserver<ShareProjectResourceResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            authorizationService.assertAdmin();
            log.trace("Share resources: {}", request);
            List<ShareResourcesRequest> shareServiceRequests = request.getShareProjectResourcesList().stream()
                    .map(req -> {
                        // Only the source project's environment names are used to map each share
                        // request.
                        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                                req.getSourceProject());
                        return mapper.toEntity(req, envNameMap);
                    })
                    .collect(Collectors.toList());
            if (!enabledEntities.isV2Only()) {
                serviceV1.shareProjectResources(shareServiceRequests);
            }
            serviceV2.shareProjectResources(shareServiceRequests);
            return ShareProjectResourceResponse.getDefaultInstance();
        });
    }

    @Override
    public void createProjectRole(ProjectRole request, StreamObserver<CreateProjectRoleResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            String projectKey = request.getProjectKey();
            // Creating a role requires the same manage-members permission as changing members.
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            log.trace("Create role: {}", request);
            Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                    projectKey);
            // Environment names in the role are translated with the project's environment map
            // before the role is written to either store.
            RoleEntity roleEntity = roleMapper.toAccessEntity(request.getRole(), envNameMap);
            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.insertProjectRole(request.getProjectKey(), roleEntity);
            } else {
                RoleEntity createdV1 = serviceV1.insertProjectRole(request.getProjectKey(), roleEntity);
                RoleEntity createdV2 = serviceV2.insertProjectRole(request.getProjectKey(), roleEntity);
                // In dual-write mode the roles created in V1 and V2 are compared; a V1 failure
                // stops the call before V2 is written.
                projectsMigrationComparator.compareRoles(createdV1, createdV2);
            }
            return CreateProjectRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void editProjectRole(ProjectRole request, StreamObserver<EditProjectRoleResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            authorizationService.assertServiceAdminOrImpersonationToken();
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            log.trace("Edit role: {}", request);
            Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(
                    projectKey);
            RoleEntity roleEntity = roleMapper.toAccessEntity(request.getRole(), envNameMap);
            if (projectV2EnabledEntitiesUtils.isV2Only()) {
                serviceV2.updateProjectRole(projectKey, roleEntity);
            } else {
                RoleEntity updatedV1 = serviceV1.updateProjectRole(projectKey, roleEntity);
                RoleEntity updatedV2 = serviceV2.updateProjectRole(projectKey, roleEntity);
                projectsMigrationComparator.compareRoles(updatedV1, updatedV2);
            }
            return EditProjectRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void deleteProjectRole(DeleteProjectRoleRequest request,
            StreamObserver<DeleteProjectRoleResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            String projectKey = request.getProjectKey();
            authorizationService.assertServiceAdminOrImpersonationToken();
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey);
            log.trace("Delete role: {}", request);
            if (!projectV2EnabledEntitiesUtils.isV2Only()) {
                try {
                    // A role missing in V1 is only logged. V2 removes it through removeRole, which
                    // is not the same method as the V1 removeProjectScopedRole.
                    serviceV1.removeProjectScopedRole(projectKey, request.getRoleName());
                } catch (NotFoundException ex) {
                    log.warn("Failed to delete project role '{}' from V1 for project '{}': {}", request.getRoleName(), projectKey, ex.getMessage());
                }
            }
            serviceV2.removeRole(projectKey, request.getRoleName());
            return DeleteProjectRoleResponse.getDefaultInstance();
        });
    }

    @Override
    public void getProjectRoles(GetProjectRolesRequest request, StreamObserver<RolesModel> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // The key is resolved before the auth checks; a name that cannot be resolved fails
            // inside mustConvertNameToProjectKey.
            String projectKey = extractProjectKey(request);
            authorizationService.assertServiceAdminOrImpersonationToken();
            projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
            log.trace("Get roles: {}", request);
            Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
            // The roles store is chosen per project key, unlike the other selectors, which use
            // global flags.
            RolesEntity projectRoles = getEnabledServiceForRoles(projectKey).getProjectRoles(projectKey);
            ConfigClientProjectDestinationRolesRequiredVersions minVerConfigDestination = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectDestinationRoles();
            ConfigClientProjectMlRoleActionsRequiredVersions minVerConfigMlRoleActions = internalConfigurationServicePool.getInternalConfigurationService().getConfiguration().getClientMinVersions().getProjectMlRoleActions();
            // The same version-based filters as getProjects, applied in the same order to the
            // project's role set, each reassigning projectRoles.
            if (rolesActionsFilter.shouldFilterOutApplication()) {
                projectRoles = ProjectUtils.disableApplication(projectRoles);
            }
            if (rolesActionsFilter.shouldFilterOutAppTrustPolicy()) {
                projectRoles = ProjectUtils.disableAppTrustPolicy(projectRoles);
            }
            if (ProjectUtils.isFilterNeeded(minVerConfigDestination.getGo(), minVerConfigDestination.getJava(), minVerConfigDestination.getNodejs(), minVerConfigDestination.getExcludeForAllVersions(), accessClientVersionProvider)) {
                projectRoles = ProjectUtils.disableDestinations(projectRoles);
            }
            if (rolesActionsFilter.shouldFilterMl(minVerConfigMlRoleActions)) {
                projectRoles = ProjectUtils.disableMl(projectRoles);
            }
            // Converts the filtered roles to the proto model, resolving environment IDs for this
            // project.
            return RoleMapper.toRolesModel(projectRoles, envIdMap);
        });
    }

    @Override
    public void getUserContextProjects(GetUserContextProjectsRequest request,
                                       StreamObserver<GetUserContextProjectsResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get user contexts");
            List<ProjectUserContext> userProjectContext;
            // A request left entirely at proto defaults uses the no-argument service call. Any
            // non-default field switches to the paged and filtered call with a built request
            // model.
            if (this.validateIsDefault(request)) {
                userProjectContext = getEnabledService().getUserProjectContext();
            } else {
                UserContextProjectsRequestModel requestModel = this.validateAndBuildRequest(request);
                userProjectContext = getEnabledService().getUserProjectContext(requestModel);
            }
            return userProjectContext.stream().map(projectUserContext ->
                    GetUserContextProjectsResponse.newBuilder()
                            .setProject(mapper.toProjectUserContext(projectUserContext))
                            .build()
            ).collect(Collectors.toList());
        });
    }

    /**
     * True only when every paging, filter and sort field is at its proto default. For example, a
     * request whose only setting is limit 10 returns false.
     */
    private boolean validateIsDefault(GetUserContextProjectsRequest request) {
        return request.getCursor().isEmpty() &&
                !request.getExcludeAdmins() &&
                request.getLimit() == 0 &&
                request.getDirectionValue() == 0 &&
                request.getFilter().isEmpty() &&
                request.getSortFieldValue() == 0;
    }

    private UserContextProjectsRequestModel validateAndBuildRequest(GetUserContextProjectsRequest request) {
        // An unrecognized sort value falls back to sorting by name, the same as NAME.
        ProjectRequestSortField sortBy = switch (request.getSortField()) {
            case CREATED -> ProjectRequestSortField.CREATED;
            case UNRECOGNIZED, NAME -> ProjectRequestSortField.NAME;
        };

        // Example: a request with only filter "abc" gives a limit of 50, sort by NAME and
        // ascending order. The descending flag is true only for DESC, and a limit of 0 becomes
        // DEFAULT_LIMIT.
        return new UserContextProjectsRequestModel(
                request.getCurrentProjectKey(),
                request.getFilter(),
                request.getCursor(),
                request.getLimit() == 0 ? DEFAULT_LIMIT : request.getLimit(),
                request.getDirection().equals(ProjectSortDirection.DESC),
                sortBy,
                request.getExcludeAdmins()
        );
    }

    private void assertProjectAdminRequest(ProjectMembershipRole role) {
        // Compares the role's predefined role with PROJECT_ADMIN; any other value throws
        // UnsupportedOperationException.
        if (!PredefinedRole.PROJECT_ADMIN.equals(role.getPredefinedRole())) {
            throw new UnsupportedOperationException("Not implemented yet.");
        }
    }

    /**
     * Subscribes to changes of projects.
     *
     * @param responseObserver Stream of affected projects.
     */
    @Override
    public void onProjectsAffected(OnProjectsAffectedRequest request,
            StreamObserver<AffectedProjectsResponse> responseObserver) {
        log.trace("Subscribe to changes");
        // The observer is handed to the stream manager and never completed here, so the stream
        // stays open and the manager sends changes through it.
        streamManager.subscribe(responseObserver);
    }

    @Override
    public void getProjectsLimit(GetProjectsLimitRequest request,
            StreamObserver<GetProjectsLimitResponse> responseObserver) {
        // The limits come from whichever service the global project flag selects and are mapped
        // straight to the response.
        GrpcResponseUtils.respond(responseObserver, () -> mapper.fromEntity(getEnabledService().getProjectsLimits()));
    }

    private String extractProjectKey(IsMemberRequest request) {
        // The project is named either by key or by name; a name is resolved through the enabled
        // service, and an unset identifier throws IllegalArgumentException.
        if (request.getProjectIdentifierCase() == IsMemberRequest.ProjectIdentifierCase.PROJECT_KEY) {
            return request.getProjectKey();
        } else if (request.getProjectIdentifierCase() == IsMemberRequest.ProjectIdentifierCase.PROJECT_NAME) {
            return getEnabledService().mustConvertNameToProjectKey(request.getProjectName());
        } else {
            throw new IllegalArgumentException(NO_PROJECT_IDENTIFIER_SUPPLIED);
        }
    }

    /**
     * Same resolution as the IsMemberRequest overload, applied to the roles request's own oneof.
     */
    private String extractProjectKey(GetProjectRolesRequest request) {
        if (request.getProjectIdentifierCase() == GetProjectRolesRequest.ProjectIdentifierCase.PROJECT_KEY) {
            return request.getProjectKey();
        } else if (request.getProjectIdentifierCase() == GetProjectRolesRequest.ProjectIdentifierCase.PROJECT_NAME) {
            return getEnabledService().mustConvertNameToProjectKey(request.getProjectName());
        } else {
            throw new IllegalArgumentException(NO_PROJECT_IDENTIFIER_SUPPLIED);
        }
    }

    /**
     * Picks V2 when roles are enabled in V2 for this project key, otherwise V1.
     */
    private ProjectService getEnabledServiceForRoles(String projectKey) {
        if (enabledEntities.isRolesV2Enabled(projectKey)) {
            return serviceV2;
        }
        return serviceV1;
    }

    private ProjectService getEnabledServiceForGroups() {
        if (enabledEntities.isGroupsV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    private ProjectService getEnabledServiceForUsers() {
        if (enabledEntities.isUsersV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    /**
     * Main read selector, used by project lookups, user contexts, name resolution and limits; it
     * depends only on the global project V2 flag.
     */
    private ProjectService getEnabledService() {
        if (enabledEntities.isProjectV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    private void assertNotCustomProjectOnEdgeNode(String projectKey) {
        // Example: on an edge node, key "default" passes and any other key throws
        // NotAllowedException. On other nodes every key passes.
        if (licenseService.isEdge() && !projectKey.equals("default")) {
            throw new NotAllowedException("Project modifications are not allowed on Artifactory edge nodes", "GET", ProjectServiceImpl.EMPTY_STRING_ARRAY);
        }
    }

    /**
     * Reads the allow-anonymous-in-projects flag from the configuration on every call, so a
     * configuration change applies to the next request.
     */
    public void assertAnonymousUserAllowedInProject(Map<String, ProjectMembership> members) {
        boolean allowAnonymousInProject = accessConfiguration.getConfiguration().getSecurity().getAllowAnonymousInProjects();
        // Only the exact membership key "anonymous" is rejected; other keys are not checked here.
        if (!allowAnonymousInProject && members.containsKey("anonymous")) {
            throw new IllegalArgumentException("Anonymous user is not allowed in project");
        }
    }
}
