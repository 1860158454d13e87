/*
 * Tests global roles, project create/edit/delete, membership rules, project roles, per-user
 * context views and the projects limit through blocking gRPC stubs on one server started for the
 * class. The admin stubs do the setup. actingFor issues a token for a named user, so permission
 * outcomes can be checked from that user's side. codeOf from RunningServer gives the status code
 * of a call that is expected to fail. All tests share one store, so each test uses its own project
 * keys.
 */
package org.jalrenor.access.server;

import static org.jalrenor.access.server.RunningServer.codeOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.proto.generated.DeleteProjectRequest;
import org.jalrenor.access.proto.generated.DeleteProjectRoleRequest;
import org.jalrenor.access.proto.generated.DeleteRoleRequest;
import org.jalrenor.access.proto.generated.EditProjectAttributesRequest;
import org.jalrenor.access.proto.generated.EnvironmentEntity;
import org.jalrenor.access.proto.generated.GetProjectRolesRequest;
import org.jalrenor.access.proto.generated.GetProjectsLimitRequest;
import org.jalrenor.access.proto.generated.GetProjectsRequest;
import org.jalrenor.access.proto.generated.GetRolesRequest;
import org.jalrenor.access.proto.generated.GetUserContextProjectsRequest;
import org.jalrenor.access.proto.generated.GetUserContextResourcesRequest;
import org.jalrenor.access.proto.generated.IsMemberRequest;
import org.jalrenor.access.proto.generated.ProjectMembersRemoveRequest;
import org.jalrenor.access.proto.generated.ProjectMembersRequest;
import org.jalrenor.access.proto.generated.ProjectMembership;
import org.jalrenor.access.proto.generated.ProjectModel;
import org.jalrenor.access.proto.generated.ProjectResourceGrpc;
import org.jalrenor.access.proto.generated.ProjectResourceGrpc.ProjectResourceBlockingStub;
import org.jalrenor.access.proto.generated.ProjectRole;
import org.jalrenor.access.proto.generated.ProjectUserContext;
import org.jalrenor.access.proto.generated.RoleAction;
import org.jalrenor.access.proto.generated.RoleModel;
import org.jalrenor.access.proto.generated.RoleResourceGrpc;
import org.jalrenor.access.proto.generated.RoleResourceGrpc.RoleResourceBlockingStub;
import org.jalrenor.access.proto.generated.RoleType;
import org.jalrenor.access.proto.generated.UserRequest;
import org.jalrenor.access.server.service.token.TokenService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectsAndRolesTest {

    private static RunningServer server;
    private static ProjectResourceBlockingStub projects;
    private static RoleResourceBlockingStub roles;

    @BeforeAll
    static void start() {
        server = RunningServer.start();
        projects = server.adminStub(ProjectResourceGrpc::newBlockingStub);
        roles = server.adminStub(RoleResourceGrpc::newBlockingStub);
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.close();
    }

    /**
     * Every project built here has a description, a 1024-byte quota, the
     * project-admin-can-manage-members flag set and a DEV environment; the membership test has the
     * Project Admin ann add a member to such a project.
     */
    private static ProjectModel project(String key) {
        return ProjectModel.newBuilder().setProjectKey(key).setName("Project " + key).setDescription("about " + key)
                .setProjectAdminCanManageMembers(true).setStorageQuotaBytes(1024)
                .putEnvironments("DEV", EnvironmentEntity.newBuilder().setName("DEV").build())
                .build();
    }

    /**
     * Flattens the streamed responses into the project models they carry; an empty stream gives an
     * empty list.
     */
    private static List<ProjectModel> getProjects(ProjectResourceBlockingStub stub, GetProjectsRequest request) {
        List<ProjectModel> found = new ArrayList<>();
        stub.getProjects(request).forEachRemaining(model -> found.add(model.getProjects()));
        return found;
    }

    /**
     * A token that acts for the user, as an impersonation token does.
     */
    private static ProjectResourceBlockingStub actingFor(String username) {
        // Issues the token directly from the server's TokenService bean for the user subject under
        // the ("access", "test") service id, then builds a stub that sends it.
        String token = server.bean(TokenService.class).issueAccessToken(
                new SubjectFQN(new ServiceId("access", "test"), SubjectFQN.USERS, username), "impersonation", "*", null);
        return server.stub(ProjectResourceGrpc::newBlockingStub, token);
    }

    @Test
    void globalRolesAreCreatedEditedListedAndDeleted() {
        // CUSTOM_GLOBAL marks the role as global; the typeless role below shows that leaving the
        // type unset is refused.
        RoleModel role = RoleModel.newBuilder().setName("Auditor").setDescription("reads").setType(RoleType.CUSTOM_GLOBAL)
                .addActions(RoleAction.READ_REPOSITORY).build();
        roles.createRole(role);
        roles.editRole(role.toBuilder().setDescription("reads everything").build());
        RoleModel stored = roles.getRoles(GetRolesRequest.getDefaultInstance()).getRolesList().stream()
                .filter(r -> r.getName().equals("Auditor")).findFirst().orElseThrow();
        assertEquals("reads everything", stored.getDescription());
        assertTrue(stored.getActionsList().contains(RoleAction.READ_REPOSITORY));
        // Creating the same name a second time is refused with ALREADY_EXISTS.
        assertEquals(Status.Code.ALREADY_EXISTS, codeOf(() -> roles.createRole(role)));
        roles.deleteRole(DeleteRoleRequest.newBuilder().setName("Auditor").build());
        // A second delete of the same name reports NOT_FOUND.
        assertEquals(Status.Code.NOT_FOUND, codeOf(() -> roles.deleteRole(DeleteRoleRequest.newBuilder().setName("Auditor").build())));
    }

    @Test
    void aRoleWithoutATypeIsRefused() {
        RoleModel typeless = RoleModel.newBuilder().setName("typeless").addActions(RoleAction.READ_REPOSITORY).build();
        // The refused create must also leave nothing behind, as the next assertion checks.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> roles.createRole(typeless)));
        assertTrue(roles.getRoles(GetRolesRequest.getDefaultInstance()).getRolesList().stream()
                .noneMatch(r -> r.getName().equals("typeless")));
    }

    @Test
    void projectsAreCreatedEditedListedAndDeleted() {
        projects.createProject(project("p1"));
        // A duplicate key is refused with ALREADY_EXISTS.
        assertEquals(Status.Code.ALREADY_EXISTS, codeOf(() -> projects.createProject(project("p1"))));
        projects.editProjectAttributes(EditProjectAttributesRequest.newBuilder().setProjectKey("p1")
                .setProjectName("Renamed").setDescription("new").setStorageQuotaBytes(2048).build());
        ProjectModel stored = getProjects(projects, GetProjectsRequest.newBuilder().setProjectKey("p1").build()).get(0);
        assertEquals("Renamed", stored.getName());
        assertEquals(2048, stored.getStorageQuotaBytes());
        assertTrue(getProjects(projects, GetProjectsRequest.getDefaultInstance()).stream().anyMatch(p -> p.getProjectKey().equals("p1")));
        projects.deleteProject(DeleteProjectRequest.newBuilder().setProjectKey("p1").build());
        // Asking for a deleted key yields an empty stream, not an error, while deleting it again
        // is NOT_FOUND.
        assertEquals(List.of(), getProjects(projects, GetProjectsRequest.newBuilder().setProjectKey("p1").build()));
        assertEquals(Status.Code.NOT_FOUND, codeOf(() -> projects.deleteProject(DeleteProjectRequest.newBuilder().setProjectKey("p1").build())));
    }

    @Test
    void membersAndTheProjectAdminRule() {
        projects.createProject(project("m1"));
        projects.createProject(project("m2"));
        projects.upsertProjectUsers(ProjectMembersRequest.newBuilder().setProjectKey("m1")
                .putMembers("ann", ProjectMembership.newBuilder().addRoles("Project Admin").build())
                .putMembers("ben", ProjectMembership.newBuilder().addRoles("Developer").build()).build());
        projects.upsertProjectGroups(ProjectMembersRequest.newBuilder().setProjectKey("m1")
                .putMembers("devs", ProjectMembership.newBuilder().addRoles("Developer").build()).build());
        assertTrue(projects.isProjectMember(IsMemberRequest.newBuilder().setProjectKey("m1")
                .setUser(UserRequest.newBuilder().setName("ben")).build()).getIsMember());
        // The project is looked up by name here. cat is not a direct member, but with groupsApply
        // set, the additional group devs grants membership.
        assertTrue(projects.isProjectMember(IsMemberRequest.newBuilder().setProjectName("Project m1")
                .setUser(UserRequest.newBuilder().setName("cat").setGroupsApply(true).addAdditionalGroups("devs")).build()).getIsMember());
        projects.removeProjectUsers(ProjectMembersRemoveRequest.newBuilder().setProjectKey("m1").addMembers("ben").build());
        assertFalse(projects.isProjectMember(IsMemberRequest.newBuilder().setProjectKey("m1")
                .setUser(UserRequest.newBuilder().setName("ben")).build()).getIsMember());
        projects.removeProjectGroups(ProjectMembersRemoveRequest.newBuilder().setProjectKey("m1").addMembers("devs").build());
        // The member name "anonymous" is refused with INVALID_ARGUMENT.
        assertEquals(Status.Code.INVALID_ARGUMENT, codeOf(() -> projects.upsertProjectUsers(ProjectMembersRequest.newBuilder()
                .setProjectKey("m1").putMembers("anonymous", ProjectMembership.newBuilder().addRoles("Viewer").build()).build())));

        ProjectResourceBlockingStub ann = actingFor("ann");
        // ann holds Project Admin on m1, so acting as ann she can read m1 and add dan.
        assertEquals(1, getProjects(ann, GetProjectsRequest.newBuilder().setProjectKey("m1").build()).size());
        ann.upsertProjectUsers(ProjectMembersRequest.newBuilder().setProjectKey("m1")
                .putMembers("dan", ProjectMembership.newBuilder().addRoles("Viewer").build()).build());
        // ann is not a member of m2, so reading it is PERMISSION_DENIED.
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> getProjects(ann, GetProjectsRequest.newBuilder().setProjectKey("m2").build())));
        // ben, acting for himself, can neither create m3 nor delete m2; the admin stub then
        // confirms that m2 still exists.
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> actingFor("ben").createProject(project("m3"))));
        assertEquals(Status.Code.PERMISSION_DENIED, codeOf(() -> actingFor("ben").deleteProject(
                DeleteProjectRequest.newBuilder().setProjectKey("m2").build())));
        assertEquals(1, getProjects(projects, GetProjectsRequest.newBuilder().setProjectKey("m2").build()).size());
    }

    @Test
    void projectRolesWithEnvironments() {
        projects.createProject(project("r1"));
        RoleModel role = RoleModel.newBuilder().setName("Deployer").setType(RoleType.CUSTOM).addEnvironments("DEV")
                .addActions(RoleAction.DEPLOY_CACHE_REPOSITORY).build();
        projects.createProjectRole(ProjectRole.newBuilder().setProjectKey("r1").setRole(role).build());
        // The edit sends the same role with only a description added; the stored role keeps its
        // DEV environment.
        projects.editProjectRole(ProjectRole.newBuilder().setProjectKey("r1").setRole(role.toBuilder().setDescription("deploys")).build());
        RoleModel stored = projects.getProjectRoles(GetProjectRolesRequest.newBuilder().setProjectKey("r1").build()).getRolesList()
                .stream().filter(r -> r.getName().equals("Deployer")).findFirst().orElseThrow();
        assertEquals("deploys", stored.getDescription());
        assertEquals(List.of("DEV"), stored.getEnvironmentsList());
        projects.deleteProjectRole(DeleteProjectRoleRequest.newBuilder().setProjectKey("r1").setRoleName("Deployer").build());
        assertTrue(projects.getProjectRoles(GetProjectRolesRequest.newBuilder().setProjectKey("r1").build()).getRolesList()
                .stream().noneMatch(r -> r.getName().equals("Deployer")));
    }

    @Test
    void aUserSeesTheContextOfItsProjects() {
        projects.createProject(project("c1"));
        projects.createProject(project("c2"));
        projects.upsertProjectUsers(ProjectMembersRequest.newBuilder().setProjectKey("c1")
                .putMembers("eve", ProjectMembership.newBuilder().addRoles("Project Admin").build()).build());
        List<ProjectUserContext> contexts = new ArrayList<>();
        // eve is a member of c1 only, so although c2 exists she sees exactly one context, with
        // Project Admin rights and herself as the sole admin user.
        actingFor("eve").getUserContextProjects(GetUserContextProjectsRequest.getDefaultInstance())
                .forEachRemaining(response -> contexts.add(response.getProject()));
        assertEquals(List.of("c1"), contexts.stream().map(ProjectUserContext::getProjectKey).toList());
        assertTrue(contexts.get(0).getAdminPrivileges().getIsProjectAdmin());
        assertEquals(List.of("eve"), contexts.get(0).getAdminMembers().getUsersList());
        List<String> resourceProjects = new ArrayList<>();
        actingFor("eve").getUserContextResources(GetUserContextResourcesRequest.getDefaultInstance())
                .forEachRemaining(model -> resourceProjects.add(model.getProjects().getName()));
        assertEquals(List.of("c1"), resourceProjects);
        List<String> page = new ArrayList<>();
        // The filter "Project c" matches the names of c1 and c2 only. Sorting by creation time
        // with a limit of 1 keeps just the first one, c1, which was created before c2.
        projects.getUserContextProjects(GetUserContextProjectsRequest.newBuilder().setFilter("Project c").setLimit(1)
                .setSortField(GetUserContextProjectsRequest.SortField.CREATED).build())
                .forEachRemaining(response -> page.add(response.getProject().getProjectKey()));
        assertEquals(List.of("c1"), page);
    }

    @Test
    void theProjectsLimitIsTheLicencesOssAnswer() {
        var limit = projects.getProjectsLimit(GetProjectsLimitRequest.getDefaultInstance());
        assertEquals(0, limit.getLimit());
        // With the limit at 0, limitExceed is expected to be true exactly when at least one
        // project exists.
        assertEquals(limit.getNumberOfProjects() > 0, limit.getLimitExceed());
    }
}
