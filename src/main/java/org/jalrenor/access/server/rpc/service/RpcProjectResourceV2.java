/*
 * Serves project-related gRPC calls by reading projects, resources, environments, roles and user
 * or group memberships from the injected services and mapping them to generated protobuf messages.
 * Each handler puts its work in a lambda passed to GrpcResponseUtils.respond for a single message
 * or respondStream for a list. Inside that lambda the first step is an AuthorizationService
 * assertion. Environment id-to-name maps from EnvironmentMapping are fetched before mapping so
 * ProjectMapper and RoleMapper can translate environment ids. In getProjects, getSlimProject,
 * getProjectResources and getProjectEnvironments, a ProjectNotFoundException is caught and turned
 * into an empty result.
 */
package org.jalrenor.access.server.rpc.service;

import com.google.protobuf.ProtocolStringList;

import io.grpc.stub.StreamObserver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.proto.generated.EnvironmentEntity;
import org.jalrenor.access.proto.generated.GetProjectEnvironmentsRequest;
import org.jalrenor.access.proto.generated.GetProjectEnvironmentsResponse;
import org.jalrenor.access.proto.generated.GetProjectForResourceRequest;
import org.jalrenor.access.proto.generated.GetProjectForResourceResponse;
import org.jalrenor.access.proto.generated.GetProjectKeysByMembersRequest;
import org.jalrenor.access.proto.generated.GetProjectKeysToNamesRequest;
import org.jalrenor.access.proto.generated.GetProjectKeysToNamesResponse;
import org.jalrenor.access.proto.generated.GetProjectRequest;
import org.jalrenor.access.proto.generated.GetProjectResourcesRequest;
import org.jalrenor.access.proto.generated.GetProjectResourcesResponse;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndGroupsRequest;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndGroupsResponse;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndUserRequest;
import org.jalrenor.access.proto.generated.GetProjectsByGlobalRoleAndUserResponse;
import org.jalrenor.access.proto.generated.GetProjectsKeysRequest;
import org.jalrenor.access.proto.generated.GetProjectsKeysResponse;
import org.jalrenor.access.proto.generated.ProjectKeys;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectResourceEntity;
import org.jalrenor.access.proto.generated.ProjectResourceV2Grpc;
import org.jalrenor.access.proto.generated.ProjectRolesRequest;
import org.jalrenor.access.proto.generated.ProjectUserContext;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.ProjectGroupServiceV2;
import org.jalrenor.access.server.service.projects.ProjectResourceV2Service;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectUserServiceV2;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class RpcProjectResourceV2 extends ProjectResourceV2Grpc.ProjectResourceV2ImplBase {
    private final ProjectResourceV2Service projectResourceService;
    private final AuthorizationService authorizationService;
    private final EnvironmentMapping environmentMapping;
    private final EnvironmentServiceV2 environmentService;
    /**
     * Declared as the ProjectService interface, but the constructor's qualifier binds it to the
     * projectServiceV2Impl bean. getSlimProject and getProjectKeysToNames cast it to
     * ProjectServiceV2Impl, so a bean of another type would make those two calls throw
     * ClassCastException.
     */
    private final ProjectService projectService;
    private final ProjectUserServiceV2 projectUserService;
    private final ProjectGroupServiceV2 projectGroupService;
    /**
     * Converts project, resource, environment and slim-project entities to protobuf models; the
     * project and resource conversions also take an environment id-to-name map.
     */
    private final ProjectMapper mapper;

    public RpcProjectResourceV2(
            ProjectResourceV2Service projectResourceService,
            AuthorizationService authorizationService,
            EnvironmentMapping environmentMapping,
            EnvironmentServiceV2 environmentService,
            @Qualifier("projectServiceV2Impl") ProjectService projectService,
            ProjectUserServiceV2 projectUserService, ProjectGroupServiceV2 projectGroupService,
            ProjectMapper mapper
    ) {
        this.projectResourceService = projectResourceService;
        this.authorizationService = authorizationService;
        this.environmentMapping = environmentMapping;
        this.environmentService = environmentService;
        this.projectService = projectService;
        this.projectUserService = projectUserService;
        this.projectGroupService = projectGroupService;
        this.mapper = mapper;
    }

    @Override
    public void getProjects(GetProjectRequest request, StreamObserver<ProjectModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get projects: {}", request);
            try {
                // The default project's allowed environment map is fetched once per request.
                // getAllowedEnvIdMap then merges it into each non-default project's own map, so
                // there is no lookup per project.
                Map<String, String> globalEnvIdMap = environmentMapping.getAllowedEnvIdMap("default");
                // Protobuf returns an empty string for an unset string field, so an unset or blank
                // key selects every project from getAdministeredProjectsUnauth; otherwise only the
                // requested key is looked up.
                if (StringUtils.isBlank(request.getProjectKey())) {
                    return projectService.getAdministeredProjectsUnauth(true).stream()
                            .map(prj -> mapper.fromEntity(prj, getAllowedEnvIdMap(prj, globalEnvIdMap))).toList();
                }
                return projectService.getProject(request.getProjectKey(), true).stream()
                        .map(prj -> mapper.fromEntity(prj, getAllowedEnvIdMap(prj, globalEnvIdMap))).toList();
            } catch (ProjectNotFoundException e) {
                // A missing project yields an empty result instead of a failure; the exception is
                // only logged at debug level.
                log.debug("Project {} not found", request.getProjectKey(), e);
                return Collections.emptyList();
            }
        });
    }

    /**
     * Builds the map used to render a project's environments. It starts from the project's own
     * environments, keyed by id, and for every project except default adds all entries of the
     * global map. Example: a project with e1->dev and a global map of g1->prod yields {e1: dev,
     * g1: prod}, while the default project yields only its own entries.
     */
    private Map<String, String> getAllowedEnvIdMap(ProjectEntity prj, Map<String, String> globalEnvIdMap) {
        Map<String, String> projectEnvIdMap = prj.getEnvironments().entrySet()
                .stream().collect(Collectors.toMap(e -> e.getValue().getId(), e -> e.getValue().getName()));
        if (prj.getProjectKey().equals("default")) return projectEnvIdMap;
        // putAll overwrites existing keys, so if a global environment has the same id as a project
        // environment, the global name wins.
        projectEnvIdMap.putAll(globalEnvIdMap);
        return projectEnvIdMap;
    }

    @Override
    public void getSlimProject(GetProjectRequest request, StreamObserver<ProjectUserContext> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get slim project: {}", request);
            String projectKey = request.getProjectKey();
            try {
                // The cast reaches getProjectSlimEntity, which the ProjectService type does not
                // expose.
                org.jalrenor.access.server.service.projects.ProjectUserContext project = ((ProjectServiceV2Impl) projectService).getProjectSlimEntity(projectKey);
                // A null result and a missing project both answer with the default (empty)
                // ProjectUserContext message.
                return project == null ? ProjectUserContext.getDefaultInstance() : mapper.toProjectUserContext(project);
            } catch (ProjectNotFoundException e) {
                log.debug("Project {} not found", projectKey, e);
                return ProjectUserContext.getDefaultInstance();
            }
        });
    }

    @Override
    public void getAllProjectsKeys(GetProjectsKeysRequest request, StreamObserver<GetProjectsKeysResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            // All keys are fetched in one call, and each key becomes its own response message.
            List<String> projectKeys = projectService.getAllProjectKeys();
            log.trace("Get all projects keys: {}", projectKeys);
            return projectKeys.stream().map(projectKey ->
                            GetProjectsKeysResponse.newBuilder().setProjectKey(projectKey).build())
                    .toList();
        });
    }

    @Override
    public void getProjectResources(GetProjectResourcesRequest request, StreamObserver<GetProjectResourcesResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get resources: {}", request);
            String projectKey = request.getProjectKey();
            List<ProjectResourceEntity> resources;
            try {
                // The allowed environment map for projectKey is requested inside the map lambda,
                // so it is fetched once per resource rather than once per call.
                resources = projectResourceService.getResources(projectKey, request.getResourceType()).stream()
                        .map(res -> mapper.fromEntity(res, environmentMapping.getAllowedEnvIdMap(projectKey))).toList();
            } catch (ProjectNotFoundException e) {
                log.debug("Project {} not found", projectKey, e);
                resources = Collections.emptyList();
            }
            // Each response carries exactly one resource, so a project with three resources
            // produces three messages.
            return resources.stream()
                    .map(res -> GetProjectResourcesResponse.newBuilder().addResources(res).build())
                    .toList();
        });
    }

    @Override
    public void getProjectForResource(GetProjectForResourceRequest request, StreamObserver<GetProjectForResourceResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get project for resource: {}", request);
            List<String> resourceNames = request.getResourceNameList();
            // All requested names are resolved in one call, and names absent from the returned map
            // count as unassigned. If an unassigned name appears twice in the request, the toMap
            // below throws IllegalStateException because it rejects duplicate keys.
            Map<String, String> resourcesToProjects = projectResourceService.getProjectsForResources(request.getResourceType(), resourceNames);
            // Resources not assigned to any project are reported under the default project
            Map<String, String> unassignedResources = resourceNames.stream()
                    .filter(resourceName -> !resourcesToProjects.containsKey(resourceName))
                    .collect(Collectors.toMap(resourceName -> resourceName, resourceName -> "default"));
            // Unassigned names are emitted first, then assigned ones. Example: request [a, b] with
            // the map {a: p1} gives (b, default) and then (a, p1).
            return Stream.concat(unassignedResources.entrySet().stream(), resourcesToProjects.entrySet().stream())
                    .map(entry -> GetProjectForResourceResponse.newBuilder()
                            .setResourceName(entry.getKey())
                            .setProjectKey(entry.getValue())
                            .build())
                    .collect(Collectors.toList());
        });
    }

    @Override
    public void getProjectEnvironments(GetProjectEnvironmentsRequest request, StreamObserver<GetProjectEnvironmentsResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get project environments: {}", request);
            String projectKey = request.getProjectKey();
            List<EnvironmentEntity> environments;
            try {
                // includeGlobal only has an effect when includeCustomData is true; see
                // getEnvironments.
                environments = getEnvironments(projectKey, request.getIncludeCustomData(), request.getIncludeGlobal());
            } catch (ProjectNotFoundException e) {
                log.debug("Project {} not found", projectKey, e);
                environments = Collections.emptyList();
            }
            // Each response carries exactly one environment.
            return environments.stream()
                    .map(environmentEntity -> GetProjectEnvironmentsResponse.newBuilder().addEnvironments(environmentEntity).build())
                    .toList();
        });
    }

    /**
     * Picks between two EnvironmentServiceV2 queries. With custom data it passes includeGlobal
     * through; without it, it calls plain getEnvironments(projectKey) and ignores includeGlobal.
     * Both paths convert each entity with mapper.fromEntity.
     */
    private List<EnvironmentEntity> getEnvironments(String projectKey, boolean includeCustomData, boolean includeGlobal) {
        if (includeCustomData) {
            return environmentService.getEnvironmentsWithCustomData(projectKey, includeGlobal).stream().map(mapper::fromEntity).toList();
        }
        return environmentService.getEnvironments(projectKey).stream().map(mapper::fromEntity).toList();
    }

    @Override
    public void getProjectRoles(ProjectRolesRequest request, StreamObserver<RoleModel> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get project roles: {}", request);
            String projectKey = request.getProjectKey();
            // Only the requested project's allowed map is used here, not the merged map from
            // getProjects; RoleMapper uses it to translate environment ids in each role.
            Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
            return projectService.getProjectRoles(projectKey).getRoles().stream()
                    .map(role -> RoleMapper.roleEntityToRoleModel(role, envIdMap))
                    .toList();
        });
    }

    @Override
    public void getAllProjectsByGlobalRoleAndUser(GetProjectsByGlobalRoleAndUserRequest request, StreamObserver<GetProjectsByGlobalRoleAndUserResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get all projects manage by user: {}", request);
            List<String> projectKeys = projectUserService.getAllProjectsByGlobalRoleAndUser(request.getRoleName(), request.getUsername());
            log.debug("User {} manage projects: {}", request.getUsername(), projectKeys);
            // Each managed project key becomes its own response message.
            return projectKeys.stream().map(pk -> GetProjectsByGlobalRoleAndUserResponse.newBuilder().setProjectKey(pk).build()).toList();
        });
    }

    @Override
    public void getAllProjectsByGlobalRoleAndGroups(GetProjectsByGlobalRoleAndGroupsRequest request, StreamObserver<GetProjectsByGlobalRoleAndGroupsResponse> responseObserver) {
        GrpcResponseUtils.respondStream(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get all projects manage by groups: {}", request);
            ProtocolStringList groups = request.getGroupsList();
            Map<String, List<String>> groupToProjectKeys = projectGroupService.getAllProjectsByGlobalRoleGroups(request.getRoleName(), groups);
            log.debug("Groups manage projects: {}", groupToProjectKeys);
            // Groups missing from the service result get an empty project list, so every requested
            // group appears in the response. Example: groups [g1, g2] with the result {g1: [p1]}
            // yields (g2, []) and then (g1, [p1]). A missing group named twice in the request
            // makes toMap throw IllegalStateException.
            Map<String, List<String>> notProjectAdminGroups = groups.stream()
                    .filter(g -> !groupToProjectKeys.containsKey(g))
                    .collect(Collectors.toMap(Function.identity(), g -> Collections.emptyList()));
            return Stream.concat(notProjectAdminGroups.entrySet().stream(), groupToProjectKeys.entrySet().stream())
                    .map(entry -> GetProjectsByGlobalRoleAndGroupsResponse.newBuilder()
                            .setGroupName(entry.getKey())
                            .addAllProjectKeys(entry.getValue())
                            .build()
                    ).toList();
        });
    }

    @Override
    public void getProjectKeysToNames(GetProjectKeysToNamesRequest request, StreamObserver<GetProjectKeysToNamesResponse> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            authorizationService.assertServiceAdminOrImpersonationToken();
            log.trace("Get project keys to names");
            // Uses the same cast as getSlimProject, and the whole key-to-name map is returned in a
            // single message.
            Map<String, String> projectKeysToNames = ((ProjectServiceV2Impl) projectService).getProjectKeysToNames();
            return GetProjectKeysToNamesResponse.newBuilder().putAllProjects(projectKeysToNames).build();
        });
    }

    @Override
    public void getProjectKeysByMembers(GetProjectKeysByMembersRequest request, StreamObserver<ProjectKeys> responseObserver) {
        GrpcResponseUtils.respond(responseObserver, () -> {
            // This handler runs assertServiceAdmin, not the assertServiceAdminOrImpersonationToken
            // check the other handlers in this class use.
            authorizationService.assertServiceAdmin();
            log.trace("Get project keys by members: {}", request);
            // The user name and group list are resolved in one call, and all matching keys go back
            // in a single ProjectKeys message.
            return ProjectKeys.newBuilder()
                    .addAllProjectKeys(projectService.getProjectKeysByMembers(request.getUserName(), request.getGroupsList()))
                    .build();
        });
    }
}
